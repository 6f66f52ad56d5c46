// Stand-in for the host platform: design-time description of a control added at run time; createControl()
// gives the map the client gets (key, type, properties, child items).
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp {
    protected final Map<String, Object> props = new LinkedHashMap<>();
    private final List<ControlAp> items = new ArrayList<>();

    protected ControlAp(String type) {
        props.put("type", type);
    }

    public void setKey(String key) {
        props.put("key", key);
    }

    public void setWidth(LocaleString width) {
        props.put("width", String.valueOf(width));
    }

    public void setHeight(LocaleString height) {
        props.put("height", String.valueOf(height));
    }

    public void setGrow(int grow) {
        props.put("grow", grow);
    }

    public void setShrink(int shrink) {
        props.put("shrink", shrink);
    }

    public List<ControlAp> getItems() {
        return items;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>(props);
        if (!items.isEmpty()) {
            control.put("items", items.stream().map(ControlAp::createControl).toList());
        }
        return control;
    }
}
