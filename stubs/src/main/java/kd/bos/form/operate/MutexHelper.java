// Stand-in for the host platform: the form side's data locks, in the network-control group of DataMutexImpl.
package kd.bos.form.operate;

import kd.bos.mutex.impl.DataMutexImpl;

public class MutexHelper {

    private static final String GROUP = "default_netctrl";

    public static boolean require(String entityKey, Object pkId, String opKey, boolean isStrict, StringBuilder infos) {
        return new DataMutexImpl().require(String.valueOf(pkId), GROUP, entityKey, opKey, infos);
    }

    public static boolean release(String entityKey, String opKey, Object pkId) {
        return new DataMutexImpl().release(String.valueOf(pkId), GROUP, entityKey, opKey);
    }
}
