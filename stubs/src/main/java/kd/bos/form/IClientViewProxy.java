// Stand-in for the host platform: client actions a view sends (kept so a run can read them).
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

public class IClientViewProxy {
    private final List<Object[]> actions = new ArrayList<>();

    public void addAction(String name, Object param) {
        actions.add(new Object[] {name, param});
    }

    public List<Object[]> getActions() {
        return actions;
    }
}
