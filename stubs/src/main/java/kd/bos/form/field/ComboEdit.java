// Stand-in for the host platform: edit control of a combo field; items set at run time are kept on the view.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        state().put("comboItems", items);
    }
}
