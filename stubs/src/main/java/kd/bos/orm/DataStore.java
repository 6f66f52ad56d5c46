// Stand-in for the host platform: the in-memory store, one map of rows per entity. Save deep-copies and gives
// new rows (and entry / multi basedata rows) ids from DB.genLongIds; load returns copies whose basedata
// fields resolve by id; delete removes rows. TX snapshots and restores it.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public class DataStore {
    private static Map<String, Map<Object, DynamicObject>> rows = new HashMap<>();
    private static final Map<String, DynamicObjectType> REF_TYPES = new HashMap<>();

    public static synchronized void reset() {
        rows = new HashMap<>();
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return rows.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** Stores copies of the objects; rows without id get one; the given objects get the ids too. */
    public static synchronized Object[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            MainEntityType type = (MainEntityType) obj.getDataEntityType();
            assignIds(obj, type.getName());
            table(type.getName()).put(obj.getPkValue(), copy(obj, type));
        }
        return objects;
    }

    private static void assignIds(DynamicObject obj, String entity) {
        Object pk = obj.getPkValue();
        String pkName = obj.getDataEntityType().getPrimaryKey().getName();
        if (pk == null || "".equals(pk) || Long.valueOf(0L).equals(pk)) {
            long id = DB.genLongIds(entity, 1)[0];
            obj.set(pkName, pk instanceof String ? String.valueOf(id) : id);
        }
        obj.getDataEntityState().setFromDatabase(true);
        for (DynamicProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection c = obj.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < c.size(); i++) {
                    if (p instanceof EntryProp && c.get(i).getInt("seq") == 0) {
                        c.get(i).set("seq", i + 1);
                    }
                    assignIds(c.get(i), entity);
                }
            }
        }
    }

    /** Copies the values of the properties both types have; basedata keeps only the id (resolved on read). */
    public static DynamicObject copy(DynamicObject src, DynamicObjectType type) {
        DynamicObject dst = new DynamicObject(type);
        DynamicObjectType srcType = src.getDataEntityType();
        for (DynamicProperty p : type.getProperties()) {
            DynamicProperty sp = srcType.getProperty(p.getName());
            if (sp == null || p instanceof BasedataProp) {
                continue;
            }
            if (p instanceof DynamicCollectionProperty c) {
                DynamicObjectCollection to = dst.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : src.getDynamicObjectCollection(p.getName())) {
                    to.add(copy(row, c.getDynamicCollectionItemPropertyType()));
                }
            } else {
                dst.set(p.getName(), src.get(p.getName()));
            }
        }
        dst.getDataEntityState().setFromDatabase(src.getDataEntityState().getFromDatabase());
        return dst;
    }

    /** Copies of the stored rows of an entity matching all filters (null filters are skipped). */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            DynamicObject copy = copy(row, type);
            if (matches(copy, filters)) {
                result.add(copy);
            }
        }
        return result;
    }

    /** Sorts rows by an order-by text such as "completetime" or "seq desc, id". */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends DynamicObject> List<T> sort(List<T> list, String orderBy) {
        if (orderBy == null || orderBy.isBlank()) {
            return list;
        }
        java.util.Comparator<T> all = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            java.util.Comparator<T> c = java.util.Comparator.comparing(row -> {
                Object v = PathResolver.resolve(row, words[0]).get(0).value();
                return (Comparable) (v == null || v instanceof Comparable ? v : v.toString());
            }, java.util.Comparator.nullsFirst(java.util.Comparator.naturalOrder()));
            all = all.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? c.reversed() : c);
        }
        list.sort(all);
        return list;
    }

    public static boolean matches(DynamicObject obj, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<Object> pks = load(entity, filters).stream().map(DynamicObject::getPkValue).toList();
        pks.forEach(table(entity)::remove);
        return pks.size();
    }

    /** The row a basedata field references by id, or null; an entry reference gives the entry row (with detailid). */
    public static synchronized DynamicObject findRef(BasedataProp prop, Object id) {
        if (EntityMetadataCache.getMetadataJson(prop.getBaseEntityId()) == null) {
            return null;
        }
        if (prop.getEntry() == null) {
            DynamicObject row = table(prop.getBaseEntityId()).get(id);
            return row == null ? null : copy(row, EntityMetadataCache.getDataEntityType(prop.getBaseEntityId()));
        }
        DynamicObjectType refType = REF_TYPES.computeIfAbsent(prop.getBaseEntityId() + "." + prop.getEntry(), k -> {
            DynamicObjectType entryType = EntityMetadataCache.getEntryType(prop.getBaseEntityId(), prop.getEntry());
            DynamicObjectType t = new DynamicObjectType(prop.getEntry());
            entryType.getProperties().forEach(t::addProperty);
            t.addProperty(new DynamicSimpleProperty("detailid", "long"));
            t.setPrimaryKey("id");
            return t;
        });
        for (DynamicObject row : table(prop.getBaseEntityId()).values()) {
            DynamicObject found = findEntryRow(row, prop.getEntry(), id);
            if (found != null) {
                DynamicObject ref = copy(found, refType);
                ref.set("detailid", found.getPkValue());
                return ref;
            }
        }
        return null;
    }

    private static DynamicObject findEntryRow(DynamicObject obj, String entry, Object id) {
        for (DynamicProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    DynamicObject found = entry.equals(p.getName()) && id.equals(row.getPkValue()) ? row
                            : findEntryRow(row, entry, id);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    /** A copy of the whole store, for TX. */
    public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new HashMap<>();
        rows.forEach((entity, table) -> {
            Map<Object, DynamicObject> t = new LinkedHashMap<>();
            table.forEach((pk, row) -> t.put(pk, copy(row, row.getDataEntityType())));
            copy.put(entity, t);
        });
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        rows = snapshot;
    }
}
