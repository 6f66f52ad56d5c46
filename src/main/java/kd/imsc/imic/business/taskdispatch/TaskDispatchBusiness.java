/*
 * Rebuilds all dispatch records of one initialization scheme from a JSON map of step ids to step
 * models. saveDispatchTask turns each task of each step into one record and sets its dispatch
 * status. It fills the checker-user and dispatch-organization multi-value fields through
 * buildDynamicCollection. Then, in a new transaction, it deletes every record the scheme already
 * has and saves the new set. The caller supplies the user and organization objects keyed by id,
 * and the collection properties that describe those two fields.
 */
package kd.imsc.imic.business.taskdispatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imsc.imic.common.taskdispatch.DispatchStepModel;
import kd.imsc.imic.common.taskdispatch.DispatchTaskModel;
import kd.imsc.imic.common.taskdispatch.TaskDispatchConst;

public class TaskDispatchBusiness {


    /**
     * Step keys become the stepid field, so they must be numeric text; a key "1024" is stored as
     * 1024, while a non-numeric key throws before anything is deleted.
     */
    @SuppressWarnings("unchecked")
    public static void saveDispatchTask(String groupStepModelStr, DynamicCollectionProperty checkerUserProperty, Map<Long, DynamicObject> userMap, DynamicCollectionProperty dispatchOrgProperty, Map<Long, DynamicObject> orgMap, boolean useDimension, DynamicObject bizApp, DynamicObject scheme, long schemeId, MainEntityType dataEntityType){
        try (TXHandle txHandle = TX.requiresNew()) {
            Map<String, DispatchStepModel> stepModelMap = SerializationUtils.fromJsonString(groupStepModelStr, Map.class);
            List<DynamicObject> dispatchRecords = new ArrayList<>(16);
            for(Map.Entry<String , DispatchStepModel> stepModelEntry : stepModelMap.entrySet()){
                String stepId = stepModelEntry.getKey();
                // The outer map was read with the raw Map type, so its values are not typed as
                // DispatchStepModel; writing each back to JSON and reading it as DispatchStepModel
                // gives a typed model.
                String stepModelStr = SerializationUtils.toJsonString(stepModelMap.get(stepId));
                DispatchStepModel stepModel = SerializationUtils.fromJsonString(stepModelStr, DispatchStepModel.class);
                List<DispatchTaskModel> tasks = stepModel.getTasks();
                //key:任务Id  value:任务的未派发组织
                Map<Long,List<Long>> unDispatchOrgMap = new HashMap<>(16);
                // Undispatched organizations are merged per task id first, so a task id that
                // appears in several models of one step is judged on the union of their lists.
                for(DispatchTaskModel taskModel : tasks){
                    Long taskId = taskModel.getTaskId();
                    List<Long> unDispatchOrgIds = taskModel.getUnDispatchOrgIds();
                    unDispatchOrgMap.putIfAbsent(taskId, new ArrayList<>(16));
                    unDispatchOrgMap.get(taskId).addAll(unDispatchOrgIds);
                }
                //任务循环
                for(DispatchTaskModel task : tasks){
                    DynamicObject dispatchRecord = BusinessDataServiceHelper.newDynamicObject("imic_taskdispatchrecord");
                    String stepName = task.getStepName();
                    Long taskId = task.getTaskId();
                    Long chargeUserId = task.getChargeUserId();

                    List<Long> checkerUserIds = task.getCheckerUserIds();
                    DynamicObjectCollection checkerUserDyms = buildDynamicCollection(checkerUserProperty, checkerUserIds, userMap);

                    List<Long> dispatchOrgIds = task.getDispatchOrgIds();
                    DynamicObjectCollection dispatchOrgDyms = buildDynamicCollection(dispatchOrgProperty, dispatchOrgIds, orgMap);

                    // Status stays "0" unless a charge user is set; with dimensions, the task's
                    // merged undispatched list must also be empty. For example, charge user 5 with
                    // undispatched organizations [101] gives "0" when useDimension is true and "1"
                    // when it is false, and a charge user id of 0 gives "0" either way.
                    String dispatchStatus = "0";
                    if(useDimension){
                        List<Long> unDispatchOrgIds = unDispatchOrgMap.get(taskId);
                        if(chargeUserId != 0L && unDispatchOrgIds.isEmpty()){
                            dispatchStatus = "1";
                        }
                    }else{
                        if(chargeUserId != 0L){
                            dispatchStatus = "1";
                        }
                    }

                    dispatchRecord.set("bizapp",bizApp);
                    dispatchRecord.set("initscheme",scheme);
                    dispatchRecord.set("stepid",Long.valueOf(stepId));
                    dispatchRecord.set("stepname", stepName);
                    dispatchRecord.set("inittask", taskId);
                    dispatchRecord.set("chargeuser", chargeUserId);
                    dispatchRecord.set("checkuser", checkerUserDyms);
                    dispatchRecord.set("dispatchorg", dispatchOrgDyms);
                    dispatchRecord.set("dispatchstatus",dispatchStatus);

                    dispatchRecords.add(dispatchRecord);
                }
            }

            try{
                // 先删除旧派发记录
                QFilter filter = new QFilter(TaskDispatchConst.INITSCHEME_ID, "=", schemeId);
                // Every existing record of the scheme is deleted, not only those of the steps in
                // the JSON, so steps left out of the input lose their records.
                DeleteServiceHelper.delete("imic_taskdispatchrecord", filter.toArray());
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("savetype","manual");
                BusinessDataWriter.save(dataEntityType, dispatchRecords.toArray(new DynamicObject[0]));
            }catch(Exception ex){
                // Marking rollback undoes the delete as well, so a failed save keeps the scheme's
                // previous records.
                txHandle.markRollback();
                throw new KDBizException(ResManager.loadKDString("保存数据出现异常：%s", "TaskDispatchPlugin_7", "imsc-imic-platform", ex.getMessage()));
            }
        }
    }

    /**
     * Builds the rows of a multi-value base-data field in the order of ids. Each row gets a fresh
     * primary key, the id itself, and the matching object from dymMap, which is null when the map
     * lacks that id.
     */
    private static DynamicObjectCollection buildDynamicCollection(DynamicCollectionProperty dynamicCollectionProperty,
                                                                  List<Long> ids, Map<Long, DynamicObject> dymMap){
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection(dynamicCollectionProperty.getDynamicCollectionItemPropertyType(), null);
        // One key is generated per id, so pkIds[i] pairs with ids.get(i).
        long[] pkIds = DB.genLongIds("imic_taskdispatchrecord", ids.size());
        for(int i = 0; i < ids.size(); i++){
            Long id = ids.get(i);
            DynamicObject dynamicObject = new DynamicObject(dynamicCollectionProperty.getDynamicCollectionItemPropertyType());
            dynamicObject.set("pkid", pkIds[i]);
            dynamicObject.set("fbasedataid", dymMap.get(id));
            dynamicObject.set("fbasedataid_id", id);
            dynamicObjectCollection.add(dynamicObject);
        }
        return dynamicObjectCollection;

    }
}
