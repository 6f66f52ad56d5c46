// Stand-in for the host platform: queries over the in-memory store giving flat rows named by the select list
// (dotted names kept, "a as b" renamed, a basedata field alone gives its id; entries and multi basedata rows in
// the select list give one row each).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.DataStore;
import kd.bos.orm.PathResolver;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String[]> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            fields.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
        }
        Map<String, String> types = new LinkedHashMap<>();
        fields.forEach(f -> types.put(f[1], null));
        List<Map<String, Object>> values = new ArrayList<>();
        for (DynamicObject obj : DataStore.sort(DataStore.load(entity, filters), orderBy)) {
            List<Object[]> partial = new ArrayList<>();
            partial.add(new Object[]{Map.of(), new HashMap<String, Object>()});
            for (String[] f : fields) {
                List<Object[]> next = new ArrayList<>();
                for (Object[] pair : partial) {
                    for (PathResolver.Leaf leaf : PathResolver.resolve(obj, f[0], (Map<String, DynamicObject>) pair[0])) {
                        Map<String, Object> row = new HashMap<>((Map<String, Object>) pair[1]);
                        row.put(f[1], leaf.value());
                        if (types.get(f[1]) == null && leaf.type() != null) {
                            types.put(f[1], "localetext".equals(leaf.type()) ? "text" : leaf.type());
                        }
                        next.add(new Object[]{leaf.rows(), row});
                    }
                }
                partial = next;
            }
            partial.forEach(pair -> values.add((Map<String, Object>) pair[1]));
        }
        DynamicObjectType type = new DynamicObjectType(entity);
        types.forEach((name, t) -> type.addProperty(new DynamicSimpleProperty(name, t == null ? "text" : t)));
        if (types.containsKey("id")) {
            type.setPrimaryKey("id");
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Map<String, Object> v : values) {
            DynamicObject row = new DynamicObject(type);
            v.forEach((name, value) -> {
                if (value != null) {
                    row.set(name, value);
                }
            });
            result.add(row);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.load(entity, filters).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : DataStore.sort(DataStore.load(entity, filters), orderBy)) {
            if (top < 0 || pks.size() < top) {
                pks.add(obj.getPkValue());
            }
        }
        return pks;
    }

    /**
     * algoKey is ignored here. The DataSet is also built from rows already read fully into memory
     * by query, whereas the platform's DataSet reads them from the database.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, orderBy);
        List<String> names = rows.getDynamicObjectType().getProperties().stream().map(p -> p.getName()).toList();
        List<Object[]> data = new ArrayList<>();
        rows.forEach(row -> data.add(names.stream().map(row::get).toArray()));
        return new DataSet(names, data);
    }
}
