// Stand-in for the host platform: a basedata property; holds the referenced row, its id sits in <name>_id.
// With an entry set it references a row of that entry of the base entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class BasedataProp extends DynamicSimpleProperty {
    private final String baseEntityId;
    private final String entry;

    public BasedataProp(String name, String baseEntityId, String entry) {
        super(name, "basedata");
        this.baseEntityId = baseEntityId;
        this.entry = entry;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public String getEntry() {
        return entry;
    }
}
