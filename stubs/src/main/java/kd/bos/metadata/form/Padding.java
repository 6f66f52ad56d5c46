// Stand-in for the host platform: padding of a design-time control.
package kd.bos.metadata.form;

public class Padding {
    private String top;

    public void setTop(String top) {
        this.top = top;
    }

    @Override
    public String toString() {
        return "top " + top;
    }
}
