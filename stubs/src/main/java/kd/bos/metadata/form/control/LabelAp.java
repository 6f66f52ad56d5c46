// Stand-in for the host platform: design-time label added at run time.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;

public class LabelAp extends ControlAp {
    public LabelAp() {
        super("label");
    }

    public void setName(LocaleString name) {
        props.put("text", String.valueOf(name));
    }

    public void setFontSize(int fontSize) {
        props.put("fontSize", fontSize);
    }

    public void setClickable(boolean clickable) {
        props.put("clickable", clickable);
    }

    public void setLabelStyle(String labelStyle) {
        props.put("labelStyle", labelStyle);
    }

    public void setTextAlign(String textAlign) {
        props.put("textAlign", textAlign);
    }

    public void setForeColor(String foreColor) {
        props.put("fc", foreColor);
    }

    public void setBackColor(String backColor) {
        props.put("bc", backColor);
    }

    public void setStyle(Style style) {
        props.put("style", style);
    }
}
