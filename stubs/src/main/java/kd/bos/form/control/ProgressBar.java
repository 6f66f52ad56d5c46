// Stand-in for the host platform: a progress bar; its percent is kept on the view.
package kd.bos.form.control;

public class ProgressBar extends Control {
    public void setPercent(int percent) {
        state().put("percent", percent);
    }
}
