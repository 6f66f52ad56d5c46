// Stand-in for the host platform: creates and loads full data rows of an entity from the in-memory store
// (the select list is not needed: rows come whole, basedata resolved by id).
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return DataStore.sort(DataStore.load(entity, filters), orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Object id = DynamicObject.convert(MainEntityType.idType(entity), pk);
        return loadSingle(type.getName(), null, new QFilter("id", "=", id).toArray());
    }

    public static DynamicObject loadSingle(Object pk, MainEntityType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = DataStore.load(entity, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * No cache is used here: this reads the in-memory store directly, the same as loadSingle, and
     * the select list is ignored, unlike the platform, which serves the row from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadSingle(entity, selectFields, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        DataStore.load(entity, filters).forEach(row -> map.put(row.getPkValue(), row));
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadFromCache(entity, filters);
    }
}
