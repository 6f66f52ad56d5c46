/*
 * After a task dispatch record save transaction, recomputes the dispatch status of dispatch
 * records unless the operation option carries a savetype variable. For schemes that use
 * dimensions, it merges the dispatch orgs of all records per task and compares them with the
 * applicable orgs from TaskDispatchHelper. A task whose applicable orgs are all covered gets
 * status "1", and one with orgs left over gets "0". For schemes without dimensions, only an empty
 * status is filled with "1". Each changed record also gets its scheme's bizapp, and all changed
 * records are saved together, with any failure rethrown as KDBizException.
 */
package kd.imsc.imic.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.imbd.opplugin.AbstractImbdOp;
import kd.imsc.imic.business.taskdispatch.TaskDispatchHelper;
import kd.imsc.imic.common.StringUtils;
import kd.imsc.imic.opplugin.validate.TaskDispatchRecordSaveValidator;

/**
 * 任务调度保存，根据任务适配组织与调度组织对比对下达状态进行赋值
 */
public class TaskDispatchRecordSaveOp extends AbstractImbdOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new TaskDispatchRecordSaveValidator());
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        OperateOption option = getOption();
        // When the savetype variable is present, the whole recount is skipped.
        if (option.containsVariable("savetype")) {
            return;
        }

        DynamicObject[] dataEntities = e.getDataEntities();
        Set<DynamicObject> initSchemes = new HashSet<>(16);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject initScheme = dataEntity.getDynamicObject("initscheme");
            if (initScheme != null) {
                initSchemes.add(initScheme);
            }
        }
        // The applicable orgs are fetched only for the schemes of the records saved in this
        // operation.
        Map<Long, List<Long>> taskApplyOrgMap = TaskDispatchHelper.getTaskApplyOrgMap(initSchemes);

        String selectRecordProperties = String.join(",", "initscheme", "bizapp", "inittask", "dispatchstatus",
            "chargeuser", "dispatchorg");
        DynamicObject[] records =
            BusinessDataServiceHelper.load("imic_taskdispatchrecord", selectRecordProperties, null);
        Map<Long, List<Long>> taskOrgMap = new HashMap<>(16);
        for (DynamicObject record : records) {
            DynamicObject initScheme = record.getDynamicObject("initscheme");
            // A record without a scheme, or a dimension record without a task, has no status to
            // recount.
            if (initScheme == null) {
                continue;
            }
            boolean useDimension = initScheme.getBoolean("usedimension");
            if (useDimension) {
                DynamicObject task = record.getDynamicObject("inittask");
                if (task == null) {
                    continue;
                }
                long taskId = task.getLong("id");
                DynamicObjectCollection dispatchOrgs = record.getDynamicObjectCollection("dispatchorg");
                List<Long> dispatchOrgIdList = new ArrayList<>(dispatchOrgs.stream()
                    .map(dispatchOrg -> dispatchOrg.getLong("fbasedataid_id")).collect(Collectors.toList()));
                // Orgs from several records of the same task are merged into one list, and
                // duplicates are kept.
                taskOrgMap.putIfAbsent(taskId, new ArrayList<>(16));
                taskOrgMap.get(taskId).addAll(dispatchOrgIdList);
            }
        }

        List<Long> disPatchedTaskIds = new ArrayList<>(16);
        List<Long> unDisPatchTaskIds = new ArrayList<>(16);
        for (Map.Entry<Long, List<Long>> taskOrgEntry : taskOrgMap.entrySet()) {
            Long taskId = taskOrgEntry.getKey();
            List<Long> newOrgList = taskOrgEntry.getValue();
            List<Long> applyOrgList = taskApplyOrgMap.get(taskId);
            if (applyOrgList != null) {
                // removeAll changes the helper's list in place. Example: applicable [1,2,3] with
                // dispatched [1,3] leaves [2], so the task is undispatched; dispatched [1,2,3,4]
                // leaves it empty, so the task is dispatched. Tasks without applicable orgs go
                // into neither list, and their records are left unchanged.
                applyOrgList.removeAll(newOrgList);
                if (applyOrgList.isEmpty()) {
                    disPatchedTaskIds.add(taskId);
                } else {
                    unDisPatchTaskIds.add(taskId);
                }
            }
        }
        List<DynamicObject> updateRecords = new ArrayList<>(16);
        for (DynamicObject record : records) {
            DynamicObject initScheme = record.getDynamicObject("initscheme");
            if (initScheme == null) {
                continue;
            }
            DynamicObject bizApp = initScheme.getDynamicObject("bizapp");
            boolean useDimension = initScheme.getBoolean("usedimension");
            if (useDimension) {
                DynamicObject task = record.getDynamicObject("inittask");
                if (task == null) {
                    continue;
                }
                long taskId = task.getLong("id");
                if (disPatchedTaskIds.contains(taskId)) {
                    record.set("dispatchstatus", "1");
                    record.set("bizapp", bizApp);
                    updateRecords.add(record);
                } else if (unDisPatchTaskIds.contains(taskId)) {
                    record.set("dispatchstatus", "0");
                    record.set("bizapp", bizApp);
                    updateRecords.add(record);
                }
            } else {
                // A record of a scheme without dimensions keeps any status it already has; only a
                // missing status is set.
                String dispatchStatus = record.getString("dispatchstatus");
                if (StringUtils.isEmpty(dispatchStatus)) {
                    record.set("dispatchstatus", "1");
                    record.set("bizapp", bizApp);
                    updateRecords.add(record);
                }
            }
        }

        try {
            // 若状态改变则存储DB
            SaveServiceHelper.update(updateRecords.toArray(new DynamicObject[] {}));
        } catch (Exception ex) {
            // The thrown message does not include the original exception.
            throw new KDBizException(ResManager.loadKDString("通过SaveServiceHelper.update()方法更新下达状态出现异常。",
                "TaskDispatchRecordSaveOp_0", "imsc-imic-platform"));
        }

    }

}
