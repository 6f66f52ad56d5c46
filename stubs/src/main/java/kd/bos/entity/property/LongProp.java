// Stand-in for the host platform: a long property (long primary keys are LongProp).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class LongProp extends DynamicSimpleProperty {
    public LongProp(String name) {
        super(name, "long");
    }
}
