// Stand-in for the host platform: a label; text and tips are kept on the view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.Tips;

public class Label extends Control {
    public void setText(String text) {
        state().put("text", text);
    }

    @SuppressWarnings("unchecked")
    public void addTips(Tips tips) {
        ((List<Tips>) state().computeIfAbsent("tipsList", k -> new ArrayList<Tips>())).add(tips);
    }
}
