// Stand-in for the host platform: one row of a DataSet, read by column name.
package kd.bos.algo;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final List<String> names;
    private final Object[] values;

    public Row(List<String> names, Object[] values) {
        this.names = names;
        this.values = values;
    }

    public Object get(String name) {
        int i = names.indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException("No column " + name);
        }
        return values[i];
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public Long getLong(String name) {
        Object v = get(name);
        return v == null ? null : (Long) DynamicObject.convert("long", v);
    }

    public Integer getInteger(String name) {
        Object v = get(name);
        return v == null ? null : (Integer) DynamicObject.convert("integer", v);
    }
}
