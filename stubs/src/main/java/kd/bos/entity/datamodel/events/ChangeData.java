// Stand-in for the host platform: one changed value of a propertyChanged event.
package kd.bos.entity.datamodel.events;

public class ChangeData {
    private final int row;
    private final Object oldValue;
    private final Object newValue;

    public ChangeData(int row, Object oldValue, Object newValue) {
        this.row = row;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public int getRowIndex() {
        return row;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
