/*
 * Wraps the platform data mutex for a single record. requireLock first releases a lock the current
 * user already holds and then requests a new one. releaseLock frees a lock only when its recorded
 * holder is the current user. checkLock shows the holder's name on the form when any lock exists.
 * The lock state lives in the mutex service, not in this class.
 */
package kd.imsc.imic.common;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.operate.MutexHelper;
import kd.bos.mutex.impl.DataMutexImpl;

/***
 * 数据加锁工具类
 */
public class LockUtils {

    /**
     * 数据加锁
     *
     * @param lockId   单据ID
     * @param groupId  主容器标识
     * @param entityKey 实体标识
     * @param opKey     操作标识
     * @return 是否加锁成功
     */
    public static boolean requireLock(String lockId, String groupId, String entityKey, String opKey) {
        // A null id fails without touching the mutex. An empty string is not rejected here and
        // goes on to the require call.
        if (lockId == null) {
            return false;
        }
        // Releasing the caller's own earlier lock first keeps a repeated request from the same
        // user from being blocked by itself. A lock held by another user stays in place.
        releaseLock(lockId, groupId, entityKey, opKey);
        StringBuilder infors = new StringBuilder();
        // 执行加锁，返回结果
        return MutexHelper.require(entityKey, lockId, opKey, true, infors);
    }

    /***
     * 释放 数据锁
     * @param lockId     单据ID
     * @param groupId    主容器标识
     * @param entityKey  实体标识
     * @param opKey      操作标识
     */
    public static void releaseLock(String lockId, String groupId, String entityKey, String opKey) {
        // An empty id, or the literal text "null" in any letter case, counts as no id.
        if (StringUtils.isEmpty(lockId) || "null".equalsIgnoreCase(lockId)) {
            return;
        }
        DataMutexImpl dataMutex = new DataMutexImpl();
        Map<String, String> lockInfo = dataMutex.getLockInfo(lockId, groupId, entityKey);
        if (lockInfo == null) {
            return;
        }
        // The lock is released only when its "userid" entry equals the current user's id as a
        // string. Otherwise nothing happens.
        if (lockInfo.get("userid").equals(String.valueOf(RequestContext.get().getCurrUserId()))) {

            MutexHelper.release(entityKey, opKey, lockId);
        }
    }

    /**
     * 检查数据是否已被加锁，已加锁时提示加锁人
     *
     * @param objectId  单据ID
     * @param groupId   主容器标识
     * @param entityKey 实体标识
     * @return true: 已加锁 false: 未加锁
     */
    public static boolean checkLock(String objectId, String groupId, String entityKey, IFormView view) {
        if (StringUtils.isEmpty(objectId)) {
            return false;
        }
        DataMutexImpl dataMutex = new DataMutexImpl();
        Map<String, String> lockInfo = dataMutex.getLockInfo(objectId, groupId, entityKey);
        // Any lock counts, including one held by the current user, so the notice appears and true
        // is returned.
        if (lockInfo != null) {
            String userId = lockInfo.get("userid");
            // The holder id is read with Long.parseLong. If the user has no name, the message
            // shows an empty string in its place.
            Map<String, Object> userInfo = CommonUtil.getUserInfoById(Long.parseLong(userId));
            String msgcontent = "%s正在编辑该记录，请稍后再试或联系系统管理员。";
            view.showErrorNotification(String.format(ResManager.loadKDString(msgcontent, "LockUtils_0", "imsc-imic-platform"),
                    userInfo.getOrDefault(CommonConst.NAME,  "")));
            return true;
        }
        return false;
    }

}
