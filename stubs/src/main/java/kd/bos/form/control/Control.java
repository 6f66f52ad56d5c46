// Stand-in for the host platform: a control of a view, looked up by key; its state is kept on the view,
// its listeners on the control (registered again on each request).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

public class Control {
    protected String key;
    protected FormView view;
    private final List<AbstractFormPlugin> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setView(IFormView view) {
        this.view = (FormView) view;
    }

    public void addClickListener(AbstractFormPlugin listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    public List<AbstractFormPlugin> getClickListeners() {
        return clickListeners;
    }

    /** State of this control kept on the view (texts, colours, items, selections ...). */
    protected Map<String, Object> state() {
        return view.getControlState(key);
    }
}
