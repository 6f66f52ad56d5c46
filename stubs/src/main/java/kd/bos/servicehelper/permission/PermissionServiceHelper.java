// Stand-in for the host platform: permission checks against the grant rows stored in perm_userperm
// (user, org - empty for every org, bizapp, entitytype, permitem).
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    private static final String GRANT = "perm_userperm";

    /** 1 when the user holds the item on the form in the app for that org (or for every org), else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        return grants(userId, appId, entityNum, permItemId).stream()
                .anyMatch(g -> g.getLong("org") == 0L || g.getLong("org") == orgId) ? 1 : 0;
    }

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return !grants(userId, appId, entityNum, permItemId).isEmpty();
    }

    public static HasPermOrgResult getUserHasPermOrgs(long userId, boolean includeSub) {
        DynamicObjectCollection rows = QueryServiceHelper.query(GRANT, "org", new QFilter("user", "=", userId).toArray());
        if (rows.stream().anyMatch(g -> g.getLong("org") == 0L)) {
            List<Long> all = QueryServiceHelper.queryPrimaryKeys("bos_org", null, null, -1).stream()
                    .map(id -> ((Number) id).longValue()).collect(Collectors.toList());
            return new HasPermOrgResult(all);
        }
        return new HasPermOrgResult(rows.stream().map(g -> g.getLong("org")).distinct().collect(Collectors.toList()));
    }

    private static List<DynamicObject> grants(long userId, String appId, String entityNum, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and("entitytype", "=", entityNum).and("permitem", "=", permItemId);
        return QueryServiceHelper.query(GRANT, "org,bizapp", filter.toArray()).stream()
                .filter(g -> appId == null || appId.isEmpty() || appId.equals(g.getString("bizapp")))
                .collect(Collectors.toList());
    }
}
