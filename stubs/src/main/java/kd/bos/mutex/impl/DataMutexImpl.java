// Stand-in for the host platform: in-memory data locks keyed by group, entity and data id, each with
// its holder's user id and the operation key that took it.
package kd.bos.mutex.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class DataMutexImpl {

    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    public static void reset() {
        LOCKS.clear();
    }

    /** Lock info (userid, opkey, entitykey, dataobjid, groupid), or null when the data is not locked. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        Map<String, String> info = LOCKS.get(key(dataObjId, groupId, entityKey));
        return info == null ? null : new HashMap<>(info);
    }

    /** Takes the lock for the current user; fails when another user holds it. */
    public boolean require(String dataObjId, String groupId, String entityKey, String opKey, StringBuilder infos) {
        String userId = String.valueOf(RequestContext.get().getCurrUserId());
        Map<String, String> held = LOCKS.get(key(dataObjId, groupId, entityKey));
        if (held != null && !userId.equals(held.get("userid"))) {
            infos.append("locked by user ").append(held.get("userid")).append(" (").append(held.get("opkey")).append(')');
            return false;
        }
        Map<String, String> info = new HashMap<>();
        info.put("userid", userId);
        info.put("opkey", opKey);
        info.put("entitykey", entityKey);
        info.put("dataobjid", dataObjId);
        info.put("groupid", groupId);
        LOCKS.put(key(dataObjId, groupId, entityKey), info);
        return true;
    }

    /** Frees the lock when the current user took it by that operation. */
    public boolean release(String dataObjId, String groupId, String entityKey, String opKey) {
        String key = key(dataObjId, groupId, entityKey);
        Map<String, String> held = LOCKS.get(key);
        return held != null && held.get("opkey").equals(opKey)
            && held.get("userid").equals(String.valueOf(RequestContext.get().getCurrUserId())) && LOCKS.remove(key) != null;
    }

    private static String key(String dataObjId, String groupId, String entityKey) {
        return groupId + "|" + entityKey + "|" + dataObjId;
    }
}
