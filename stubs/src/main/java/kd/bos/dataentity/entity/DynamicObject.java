// Stand-in for the host platform: a data row of a DynamicObjectType. Values are kept by property name and
// converted to the field's type on set; a basedata field keeps its id in <name>_id and resolves the
// referenced row from the in-memory store on first read.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.DataStore;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty c) {
                values.put(p.getName(), newCollection(c));
            } else if (!(p instanceof BasedataProp)) {
                values.put(p.getName(), convert(p.getFieldType(), null));
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return type.getPrimaryKey() == null ? null : values.get(type.getPrimaryKey().getName());
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p instanceof BasedataProp b) {
            Object v = values.get(name);
            Object id = values.get(name + "_id");
            if (v == null && !isEmptyId(id)) {
                v = DataStore.findRef(b, id);
                values.put(name, v);
            }
            return v;
        }
        if (p != null || values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            Object v = get(head);
            if (v instanceof DynamicObject d) {
                return d.get(rest);
            }
            return v == null && "id".equals(rest) && type.getProperty(head + "_id") != null ? values.get(head + "_id") : null;
        }
        throw new IllegalArgumentException("No property " + name + " in " + type.getName());
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("No property " + name + " in " + type.getName());
        }
        if (p instanceof BasedataProp) {
            DynamicProperty idProp = type.getProperty(name + "_id");
            values.put(name, value instanceof DynamicObject ? value : null);
            values.put(name + "_id", convert(idProp.getFieldType(), value));
        } else if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            values.put(name.substring(0, name.length() - 3), null);
            values.put(name, convert(p.getFieldType(), value));
        } else if (p instanceof DynamicCollectionProperty c) {
            DynamicObjectCollection rows = newCollection(c);
            Collection<?> items = value instanceof Object[] a ? List.of(a) : value instanceof Collection<?> l ? l : List.of();
            for (Object item : items) {
                if (item instanceof DynamicObject d) {
                    rows.add(d);
                } else if (c instanceof MulBasedataProp) {
                    rows.addNew().set("fbasedataid_id", item);
                }
            }
            values.put(name, rows);
        } else {
            values.put(name, convert(p.getFieldType(), value));
        }
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString l) {
            return l.getLocaleValue();
        }
        return v instanceof DynamicObject d ? String.valueOf(d.getPkValue()) : v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = convert("long", get(name));
        return v == null ? 0L : (Long) v;
    }

    public int getInt(String name) {
        Object v = convert("integer", get(name));
        return v == null ? 0 : (Integer) v;
    }

    public boolean getBoolean(String name) {
        return (Boolean) convert("boolean", get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof LocaleString ? (LocaleString) v : new LocaleString(v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    private static DynamicObjectCollection newCollection(DynamicCollectionProperty c) {
        return c instanceof MulBasedataProp ? new MulBasedataDynamicObjectCollection(c.getDynamicCollectionItemPropertyType(), null)
                : new DynamicObjectCollection(c.getDynamicCollectionItemPropertyType(), null);
    }

    private static boolean isEmptyId(Object id) {
        return id == null || "".equals(id) || Long.valueOf(0L).equals(id);
    }

    /** Converts a value to the java type of a metadata field type ("1"/"0"/"true" for booleans, numbers from text). */
    public static Object convert(String fieldType, Object v) {
        if (v instanceof DynamicObject d && !"basedata".equals(fieldType)) {
            v = d.getPkValue();
        }
        switch (fieldType) {
            case "long":
            case "integer":
            case "decimal":
                BigDecimal n = v instanceof Number num ? new BigDecimal(num.toString())
                        : v instanceof Boolean b ? (b ? BigDecimal.ONE : BigDecimal.ZERO)
                        : v == null || v.toString().isBlank() ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
                return "long".equals(fieldType) ? (Object) n.longValue() : "integer".equals(fieldType) ? (Object) n.intValue() : n;
            case "boolean":
                return v instanceof Boolean ? v : v instanceof Number num ? num.doubleValue() != 0
                        : v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
            case "localetext":
                return new OrmLocaleValue(v == null ? "" : v instanceof LocaleString l ? l.getLocaleValue() : v.toString());
            case "date":
                return v instanceof Number num ? new Date(num.longValue()) : v;
            case "basedata":
                return v;
            default:
                return v == null ? "" : v instanceof Boolean b && "combo".equals(fieldType) ? (b ? "1" : "0")
                        : v instanceof LocaleString l ? l.getLocaleValue() : v instanceof String ? v : v.toString();
        }
    }
}
