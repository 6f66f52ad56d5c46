// Stand-in for the host platform: a single-value property.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
    public DynamicSimpleProperty(String name, String fieldType) {
        super(name, fieldType);
    }
}
