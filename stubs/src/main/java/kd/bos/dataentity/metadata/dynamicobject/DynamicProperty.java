// Stand-in for the host platform: a property of a DynamicObjectType with its metadata field type
// (text, localetext, boolean, integer, long, decimal, date, combo, basedata, mulbasedata, entry, largetext, ...).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String fieldType;

    public DynamicProperty(String name, String fieldType) {
        this.name = name;
        this.fieldType = fieldType;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getFieldType() {
        return fieldType;
    }
}
