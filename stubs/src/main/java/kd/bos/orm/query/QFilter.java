// Stand-in for the host platform: a query condition evaluated in memory against data rows. Dotted paths go
// through basedata, multi basedata rows and entries (any row matching is enough); and()/or() add to this
// filter and group left to right; values are compared after conversion to the field's type.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.PathResolver;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] nest : nests) {
            result = "and".equals(nest[0]) ? result && ((QFilter) nest[1]).test(row) : result || ((QFilter) nest[1]).test(row);
        }
        return result;
    }

    private boolean testSelf(DynamicObject row) {
        // A property of "1" passes every row whatever the operator and value, unlike SQL, where a
        // condition such as 1 = 0 matches no row.
        if ("1".equals(property)) {
            return true;
        }
        for (PathResolver.Leaf leaf : PathResolver.resolve(row, property)) {
            if (matches(leaf.value(), leaf.type())) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object leaf, String type) {
        switch (cp) {
            case "in":
            case "not in":
                boolean in = false;
                for (Object v : values(value)) {
                    in |= Integer.valueOf(0).equals(compare(leaf, v, type));
                }
                return in == "in".equals(cp);
            case "like":
            case "not like":
                // a value without % matches anywhere in the text (contains); % and _ are SQL wildcards
                String text = String.valueOf(value);
                String pattern = "(?is)" + (text.contains("%") ? text : "%" + text + "%").replaceAll("([\\\\\\[\\]().*+?^$|{}])", "\\\\$1")
                        .replace("%", ".*").replace("_", ".");
                return (leaf != null && asText(leaf).matches(pattern)) == "like".equals(cp);
            case "is null":
                return leaf == null || "".equals(asText(leaf));
            case "is not null":
                return leaf != null && !"".equals(asText(leaf));
            default:
                Integer c = compare(leaf, value, type);
                switch (cp) {
                    case "=": return c != null && c == 0;
                    case "!=":
                    case "<>": return c == null || c != 0;
                    case ">": return c != null && c > 0;
                    case ">=": return c != null && c >= 0;
                    case "<": return c != null && c < 0;
                    case "<=": return c != null && c <= 0;
                    default: throw new IllegalArgumentException("Unknown compare " + cp);
                }
        }
    }

    private static Collection<?> values(Object v) {
        return v instanceof Collection<?> c ? c : v instanceof Object[] a ? List.of(a)
                : v instanceof long[] l ? java.util.Arrays.stream(l).boxed().toList() : java.util.Collections.singletonList(v);
    }

    /** Compares a stored value with a filter value converted to the field type; null when they are not comparable. */
    private static Integer compare(Object leaf, Object v, String type) {
        if (leaf == null || v == null) {
            return leaf == v ? 0 : null;
        }
        Object w;
        try {
            w = DynamicObject.convert(type == null ? "text" : type, v instanceof LocaleString l ? l.getLocaleValue() : v);
        } catch (NumberFormatException e) {
            return null;
        }
        if (leaf instanceof Boolean b) {
            return b.compareTo((Boolean) DynamicObject.convert("boolean", w));
        }
        if (leaf instanceof Date d) {
            return w instanceof Date wd ? d.compareTo(wd) : null;
        }
        if (leaf instanceof Number n) {
            try {
                return new BigDecimal(n.toString()).compareTo(new BigDecimal(w.toString().trim()));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // text compares as SQL does: trailing blanks do not count
        return asText(leaf).stripTrailing().compareTo(asText(w).stripTrailing());
    }

    private static String asText(Object v) {
        return v instanceof LocaleString l ? l.getLocaleValue() : String.valueOf(v);
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("p", property);
        json.put("c", cp);
        json.put("v", value instanceof Collection<?> || value instanceof Object[] ? new ArrayList<>(values(value)) : value);
        JSONArray n = new JSONArray();
        nests.forEach(nest -> n.add(new Object[]{nest[0], ((QFilter) nest[1]).toJson()}));
        json.put("n", n);
        return json;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter(json.getString("p"), json.getString("c"), json.get("v"));
        for (Object o : json.getJSONArray("n")) {
            JSONArray nest = (JSONArray) o;
            filter.nests.add(new Object[]{nest.getString(0), fromJson(nest.getJSONObject(1))});
        }
        return filter;
    }

    @Override
    public String toString() {
        return toSerializedString();
    }
}
