// Stand-in for the host platform: resolves a dotted field path on a data row to its values. Entries and
// multi basedata rows give one value per row (each with the row bound under its path, so a query can
// expand them); a basedata field alone, x.id or x_id give its id.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

public class PathResolver {

    public record Leaf(Map<String, DynamicObject> rows, Object value, String type) {
    }

    public static List<Leaf> resolve(DynamicObject root, String path) {
        return resolve(root, path, Map.of());
    }

    public static List<Leaf> resolve(DynamicObject root, String path, Map<String, DynamicObject> rows) {
        List<Leaf> out = new ArrayList<>();
        walk(root, "", path.trim().split("\\."), 0, rows, out);
        return out;
    }

    private static void walk(DynamicObject cur, String prefix, String[] segs, int i, Map<String, DynamicObject> rows,
                             List<Leaf> out) {
        String seg = segs[i];
        boolean last = i == segs.length - 1;
        String key = prefix.isEmpty() ? seg : prefix + "." + seg;
        if (cur == null) {
            out.add(new Leaf(rows, null, null));
            return;
        }
        DynamicProperty p = cur.getDataEntityType().getProperty(seg);
        if (p == null) {
            throw new IllegalArgumentException("No property " + key + " in " + cur.getDataEntityType().getName());
        }
        if (p instanceof DynamicCollectionProperty c) {
            List<DynamicObject> items = rows.containsKey(key) ? Collections.singletonList(rows.get(key))
                    : cur.getDynamicObjectCollection(seg).isEmpty() ? Collections.singletonList(null)
                    : cur.getDynamicObjectCollection(seg);
            for (DynamicObject item : items) {
                Map<String, DynamicObject> bound = rows;
                if (!rows.containsKey(key)) {
                    bound = new HashMap<>(rows);
                    bound.put(key, item);
                }
                if (item != null && last) {
                    boolean mul = c instanceof MulBasedataProp;
                    out.add(new Leaf(bound, mul ? item.get("fbasedataid_id") : item.getPkValue(),
                            mul ? item.getDataEntityType().getProperty("fbasedataid_id").getFieldType() : "long"));
                } else if (item == null) {
                    out.add(new Leaf(bound, null, null));
                } else {
                    walk(item, key, segs, i + 1, bound, out);
                }
            }
        } else if (p instanceof BasedataProp) {
            if (last || i + 2 == segs.length && "id".equals(segs[i + 1])) {
                out.add(new Leaf(rows, cur.get(seg + "_id"), cur.getDataEntityType().getProperty(seg + "_id").getFieldType()));
            } else {
                walk(cur.getDynamicObject(seg), key, segs, i + 1, rows, out);
            }
        } else if (last) {
            out.add(new Leaf(rows, cur.get(seg), p.getFieldType()));
        } else {
            throw new IllegalArgumentException("Property " + key + " has no fields");
        }
    }
}
