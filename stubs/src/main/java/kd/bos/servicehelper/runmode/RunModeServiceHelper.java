// Stand-in for the host platform: run-mode blacklists, the apps and clouds flagged inblacklist in the store.
package kd.bos.servicehelper.runmode;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RunModeServiceHelper {

    /** App id -> app number. */
    public static Map<String, String> getAppBlacklist() {
        return blacklist("bos_devportal_bizapp");
    }

    /** Cloud id -> cloud number. */
    public static Map<String, String> getCloudBlacklist() {
        return blacklist("bos_devportal_bizcloud");
    }

    private static Map<String, String> blacklist(String entity) {
        Map<String, String> result = new LinkedHashMap<>();
        QueryServiceHelper.query(entity, "id,number", new QFilter("inblacklist", "=", true).toArray())
                .forEach(r -> result.put(r.getString("id"), r.getString("number")));
        return result;
    }
}
