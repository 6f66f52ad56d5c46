// Stand-in for the host platform: list form config of an entity read from its metadata file
// ("f7ListFormId", default bos_listf7); null when the entity has no metadata or is no stored entity (bill/base).
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;

public class FormMetadataCache {
    public static FormConfig getListFormConfig(String entityNumber) {
        JSONObject meta = entityNumber == null ? null : EntityMetadataCache.getMetadataJson(entityNumber);
        if (meta == null || !"bill".equals(meta.getString("type")) && !"base".equals(meta.getString("type"))) {
            return null;
        }
        String f7 = meta.getString("f7ListFormId");
        return new FormConfig(f7 == null ? "bos_listf7" : f7);
    }
}
