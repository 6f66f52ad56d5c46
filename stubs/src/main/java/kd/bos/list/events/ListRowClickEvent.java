// Stand-in for the host platform: click on a list row.
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowClickEvent extends EventObject {
    private final Object primaryKeyValue;

    public ListRowClickEvent(Object source, Object primaryKeyValue) {
        super(source);
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }
}
