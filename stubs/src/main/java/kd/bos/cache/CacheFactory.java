// Stand-in for the host platform: gives the distributed cache of a region and the temp file cache.
package kd.bos.cache;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return DistributeSessionlessCache.of(region);
    }

    public TempFileCache getTempFileCache() {
        return TempFileCache.INSTANCE;
    }
}
