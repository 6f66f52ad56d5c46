/*
 * Replaces the stored check results of a set of tasks for one dispatch organization. One result
 * record is built per task id. The old records for those tasks and that organization are then
 * deleted and the new ones saved, both in one new transaction. A failure rolls both back and is
 * rethrown as a business exception carrying the cause's message.
 */
package kd.imsc.imic.business.taskcheckresult;

import java.util.ArrayList;
import java.util.List;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imsc.imic.common.taskdispatch.TaskDispatchConst;

public class TaskCheckResultBusiness {

    public static void saveTaskCheckResult(List<Long> taskIds, Object schemeId, Object orgId, String checkResult) {
        // requiresNew gives this work its own transaction, separate from any the caller holds, so
        // the delete and the save succeed or fail together.
        try (TXHandle txHandle = TX.requiresNew()) {
            List<DynamicObject> list = new ArrayList<>(16);
            for (Long taskId : taskIds) {
                DynamicObject checkResultRecord = BusinessDataServiceHelper.newDynamicObject("imic_checkresultrecord");
                checkResultRecord.set("initscheme", schemeId);
                checkResultRecord.set("inittask", taskId);
                checkResultRecord.set("dispatchorg", orgId);
                checkResultRecord.set("checkresult", checkResult);
                list.add(checkResultRecord);
            }
            try {
                //删除已有的数据
                QFilter finalFilter = new QFilter(TaskDispatchConst.INITTASK_ID, "in", taskIds).and("dispatchorg", "=", orgId);
                // The filter pairs the task ids with this one organization, so results stored for
                // other organizations stay, and a task saved twice here keeps only the newest
                // result.
                DeleteServiceHelper.delete("imic_checkresultrecord", finalFilter.toArray());
                //保存数据
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("imic_checkresultrecord");
                BusinessDataWriter.save(dataEntityType, list.toArray(new DynamicObject[0]));
            } catch (Exception ex) {
                // Rolling back also restores the deleted rows, so a failed save does not leave
                // these tasks without any result.
                txHandle.markRollback();
                throw new KDBizException(ResManager.loadKDString("保存数据出现异常：%s", "TaskCheckResultPlugin_1", "imsc-imic-platform", ex.getMessage()));
            }
        }
    }
}
