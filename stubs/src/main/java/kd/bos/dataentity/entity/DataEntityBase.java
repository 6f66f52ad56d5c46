// Stand-in for the host platform: base of data entities.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public abstract class DataEntityBase {
    private final DataEntityState state = new DataEntityState();

    public abstract Object getPkValue();

    public abstract DynamicObjectType getDataEntityType();

    public DataEntityState getDataEntityState() {
        return state;
    }
}
