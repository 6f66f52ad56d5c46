// Stand-in for the host platform: the type of a DynamicObject, its properties by name and its primary key.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicObjectType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private String pkName;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    public void setPrimaryKey(String pkName) {
        this.pkName = pkName;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }

    public ISimpleProperty getPrimaryKey() {
        return pkName == null ? null : (ISimpleProperty) properties.get(pkName);
    }
}
