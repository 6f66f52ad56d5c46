/*
 * Keeps per-user workbench records as strings in the distributed sessionless cache region
 * imic_workbench.
 */
package kd.imsc.imic.business.workbench;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 工作台按用户保存的记录（方案顺序、提示关闭状态等），跨访问保留
 */
public class ImicWorkBenchCache {

    private static final String REGION = "imic_workbench";

    private ImicWorkBenchCache() {
    }

    public static String queryRecord(String key, long userId) {
        // The cache key is the record key and the user id joined by an underscore, so schemeorders
        // for user 5 is read from schemeorders_5, the same key updateRecord writes.
        return getCache().get(key + "_" + userId);
    }

    public static void updateRecord(String key, String value, long userId) {
        getCache().put(key + "_" + userId, value);
    }

    private static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }
}
