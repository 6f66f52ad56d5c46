// Stand-in for the host platform: one operation of an operation column cell.
package kd.bos.form.operatecol;

import kd.bos.dataentity.entity.LocaleString;

public class OperationColItem {
    private LocaleString operationName;
    private boolean locked;

    public void setOperationName(LocaleString operationName) {
        this.operationName = operationName;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public String toString() {
        return operationName + (locked ? " (locked)" : "");
    }
}
