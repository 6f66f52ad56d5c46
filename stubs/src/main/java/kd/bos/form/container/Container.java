// Stand-in for the host platform: a panel; controls added at run time become known to the view by key.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {
    @SuppressWarnings("unchecked")
    public void addControls(List<Map<String, Object>> items) {
        ((List<Map<String, Object>>) state().computeIfAbsent("items", k -> new ArrayList<>())).addAll(items);
        items.forEach(view::addRuntimeControl);
    }

    public void setBackgroundImg(String url) {
        state().put("backgroundImg", url);
    }
}
