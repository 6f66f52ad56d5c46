// Stand-in for the host platform: writes data rows of a type straight into the in-memory store; rows of
// another type fail the write.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;

public class BusinessDataWriter {

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        DynamicObject[] rows = new DynamicObject[dataEntities.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = (DynamicObject) dataEntities[i];
            if (!type.getName().equals(rows[i].getDataEntityType().getName())) {
                throw new IllegalArgumentException(rows[i].getDataEntityType().getName() + " rows cannot be written as " + type.getName());
            }
        }
        return DataStore.save(rows);
    }
}
