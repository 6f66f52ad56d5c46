/*
 * Registers a download check for a temporary file. The file id is taken from the url's id
 * parameter, and a JSON map of the entity, the app and a fixed permission item id is stored in the
 * distributed cache region named by formId.
 */
package kd.imsc.imic.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.UrlUtil;

public class FileUtils {

    /***
     * url 中 添加 下载权限（权限点：4730fc9f000004ae 查看权限）
     *
     * @param formId   访问实体 标识
     * @param urls     url原文件路径
     * @param appId    应用标识
     */
    public static void addDownloadPermission(String formId, String urls, String appId) {
        String tempFileId = UrlUtil.getParam(urls, "id");
        Map<String, Object> refEntitiyMap = new HashMap<>(3);
        refEntitiyMap.put("entityNum", formId);
        refEntitiyMap.put("appId", appId);
        refEntitiyMap.put("permissionItemId", "4730fc9f000004ae");

        DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(formId);
        // The key is "TempFileCheckId:" plus the file id, and 600 is the entry's timeout.
        redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntitiyMap), 600);

    }

}
