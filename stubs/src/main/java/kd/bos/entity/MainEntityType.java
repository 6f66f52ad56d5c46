// Stand-in for the host platform: the data type of an entity or form, built from its metadata JSON.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String id, JSONObject metadata) {
        super(id);
        boolean stringPk = "string".equals(metadata.getString("pkType"));
        addProperty(stringPk ? new DynamicSimpleProperty("id", "text") : new LongProp("id"));
        setPrimaryKey("id");
        build(this, metadata);
    }

    private static void build(DynamicObjectType type, JSONObject def) {
        JSONObject fields = def.getJSONObject("fields");
        if (fields != null) {
            for (String name : fields.keySet()) {
                JSONObject field = fields.getJSONObject(name);
                String fieldType = field.getString("type");
                if ("basedata".equals(fieldType)) {
                    type.addProperty(new BasedataProp(name, field.getString("entity"), field.getString("entry")));
                    type.addProperty(new DynamicSimpleProperty(name + "_id", idType(field.getString("entity"))));
                } else if ("mulbasedata".equals(fieldType)) {
                    DynamicObjectType row = new DynamicObjectType(name);
                    row.addProperty(new LongProp("pkid"));
                    row.setPrimaryKey("pkid");
                    row.addProperty(new BasedataProp("fbasedataid", field.getString("entity"), null));
                    row.addProperty(new DynamicSimpleProperty("fbasedataid_id", idType(field.getString("entity"))));
                    type.addProperty(new MulBasedataProp(name, field.getString("entity"), row));
                } else {
                    type.addProperty(fieldType.equals("long") ? new LongProp(name) : new DynamicSimpleProperty(name, fieldType));
                    if ("largetext".equals(fieldType)) {
                        type.addProperty(new DynamicSimpleProperty(name + "_tag", "text"));
                    }
                }
            }
        }
        JSONObject entries = def.getJSONObject("entries");
        if (entries != null) {
            for (String name : entries.keySet()) {
                DynamicObjectType row = new DynamicObjectType(name);
                row.addProperty(new LongProp("id"));
                row.setPrimaryKey("id");
                row.addProperty(new DynamicSimpleProperty("seq", "integer"));
                build(row, entries.getJSONObject(name));
                type.addProperty(new EntryProp(name, row));
            }
        }
    }

    /** The value type of an id of the given entity: "text" for string keys, else "long". */
    public static String idType(String entity) {
        JSONObject target = EntityMetadataCache.getMetadataJson(entity);
        return target != null && "string".equals(target.getString("pkType")) ? "text" : "long";
    }
}
