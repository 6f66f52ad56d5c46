// Stand-in for the host platform: org units of a view, read from bos_org and its view structure.
package kd.bos.servicehelper.org;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /** Ids of the orgs whose structure holds the view schema numbered viewNumber. */
    public static List<Long> getAllOrg(String viewNumber) {
        List<Object> viewIds = QueryServiceHelper.query("bos_org_viewschema", "id",
                new QFilter("number", "=", viewNumber).toArray()).stream().map(v -> v.get("id")).collect(Collectors.toList());
        return QueryServiceHelper.queryPrimaryKeys("bos_org", new QFilter("structure.view", "in", viewIds).toArray(), null, -1)
                .stream().map(id -> ((Number) id).longValue()).collect(Collectors.toList());
    }
}
