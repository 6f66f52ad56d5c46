// Stand-in for the host platform: the portal's app lists, one JSON array per cloud
// ([{id, name, iscloud:true}, {id, name, number}, ...]), built from the stored clouds and apps and
// filtered per user by the grant rows in perm_userperm.
package kd.bos.portal.util;

import java.util.Comparator;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.model.AppSchemeType;
import kd.bos.servicehelper.QueryServiceHelper;

public class PortalUsableFuncUtil {

    public PortalUsableFuncUtil(Log log) {
    }

    public JSONArray getAllAppsInSystem() {
        JSONArray result = new JSONArray();
        Comparator<DynamicObject> bySeq = Comparator.comparingInt(r -> r.getInt("seq"));
        for (DynamicObject cloud : QueryServiceHelper.query("bos_devportal_bizcloud", "id,name,seq", null)
                .stream().sorted(bySeq).collect(Collectors.toList())) {
            JSONArray group = new JSONArray();
            group.add(new JSONObject().fluentPut("id", cloud.getString("id")).fluentPut("name", cloud.getString("name"))
                    .fluentPut("iscloud", true));
            QueryServiceHelper.query("bos_devportal_bizapp", "id,name,number,seq",
                    new QFilter("bizcloud", "=", cloud.getString("id")).toArray()).stream().sorted(bySeq)
                    .forEach(app -> group.add(new JSONObject().fluentPut("id", app.getString("id"))
                            .fluentPut("name", app.getString("name")).fluentPut("number", app.getString("number"))));
            result.add(group);
        }
        return result;
    }

    /** The stand-in stores no per-user portal schemes, so a user's scheme holds every app: a copy of the list. */
    public JSONArray getFilterBySchemeApps(JSONArray apps, long userId, AppSchemeType type) {
        return copy(apps, null);
    }

    /** Keeps, in each cloud, the apps the user holds any grant in. */
    public JSONArray getAppsAfterFilter(JSONArray apps, long userId) {
        Set<String> granted = QueryServiceHelper.query("perm_userperm", "bizapp",
                new QFilter("user", "=", userId).toArray()).stream().map(g -> g.getString("bizapp")).collect(Collectors.toSet());
        return copy(apps, granted);
    }

    private static JSONArray copy(JSONArray apps, Set<String> keep) {
        JSONArray result = new JSONArray();
        for (Object groupObj : apps) {
            JSONArray group = new JSONArray();
            for (Object entryObj : (JSONArray) groupObj) {
                JSONObject entry = (JSONObject) entryObj;
                if (keep == null || entry.get("iscloud") != null || keep.contains(entry.getString("id"))) {
                    group.add(new JSONObject(entry));
                }
            }
            result.add(group);
        }
        return result;
    }
}
