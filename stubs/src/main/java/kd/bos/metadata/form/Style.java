// Stand-in for the host platform: style of a design-time control.
package kd.bos.metadata.form;

public class Style {
    private Padding padding;

    public void setPadding(Padding padding) {
        this.padding = padding;
    }

    @Override
    public String toString() {
        return "padding:" + padding;
    }
}
