// Stand-in for the host platform: an image control; its url is kept on the view.
package kd.bos.form.control;

public class Image extends Control {
    public void setUrl(String url) {
        state().put("url", url);
    }
}
