// Stand-in for the host platform: design-time flex panel added at run time.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {
    public FlexPanelAp() {
        super("flexpanel");
    }

    public void setDirection(String direction) {
        props.put("direction", direction);
    }
}
