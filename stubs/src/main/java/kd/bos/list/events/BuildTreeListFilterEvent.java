// Stand-in for the host platform: a tree list builds the list filter of the clicked node.
package kd.bos.list.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BuildTreeListFilterEvent {
    private final List<QFilter> qFilters = new ArrayList<>();

    public void addQFilter(QFilter filter) {
        qFilters.add(filter);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    private boolean cancel;

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
