// Stand-in for the host platform: a shared key/value cache per region; entries may carry a time to live.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private static final Map<String, DistributeSessionlessCache> REGIONS = new ConcurrentHashMap<>();
    private final Map<String, Object[]> entries = new HashMap<>();

    static DistributeSessionlessCache of(String region) {
        return REGIONS.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }

    public static void reset() {
        REGIONS.clear();
    }

    public synchronized String get(String key) {
        Object[] entry = entries.get(key);
        if (entry != null && (long) entry[1] < System.currentTimeMillis()) {
            entries.remove(key);
            entry = null;
        }
        return entry == null ? null : (String) entry[0];
    }

    public void put(String key, String value) {
        put(key, value, Integer.MAX_VALUE / 1000);
    }

    public synchronized void put(String key, String value, int timeoutSeconds) {
        entries.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }
}
