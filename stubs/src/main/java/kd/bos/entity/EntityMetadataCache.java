// Stand-in for the host platform: loads metadata/<id>.json from the classpath and builds entity types from it.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<String, JSONObject> JSONS = new HashMap<>();

    public static synchronized JSONObject getMetadataJson(String id) {
        if (id == null) {
            return null;
        }
        if (JSONS.containsKey(id)) {
            return JSONS.get(id);
        }
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
            JSONObject json = in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONS.put(id, json);
            return json;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized MainEntityType getDataEntityType(String id) {
        MainEntityType type = TYPES.get(id);
        if (type == null) {
            JSONObject json = getMetadataJson(id);
            if (json == null) {
                throw new IllegalArgumentException("No metadata for " + id);
            }
            type = new MainEntityType(id, json);
            TYPES.put(id, type);
        }
        return type;
    }

    /** Type of an entry row of an entity (searched in sub-entries too), or null. */
    public static DynamicObjectType getEntryType(String entity, String entry) {
        return findEntry(getDataEntityType(entity), entry);
    }

    private static DynamicObjectType findEntry(DynamicObjectType type, String entry) {
        for (var p : type.getProperties()) {
            if (p instanceof EntryProp e) {
                DynamicObjectType row = e.getDynamicCollectionItemPropertyType();
                DynamicObjectType found = entry.equals(e.getName()) ? row : findEntry(row, entry);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
