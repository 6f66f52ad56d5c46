/*
 * Validates task dispatch records on save unless the operation option carries savetype. validate
 * first collects data. It walks the entities being saved and then every stored dispatch record of
 * the same schemes. For schemes with dimension management, it builds per-task lists of charge
 * users and dispatch organizations and reduces them to the IDs that occur more than once.
 * doValidate then checks each entity in order: the step must exist in its scheme, the task must
 * belong to that step, and the record must pass either the dimension rules (no repeated user,
 * organizations within the task's application range, no repeated organization) or the rules for
 * schemes without dimensions. The instance fields carry the collected state from validate to
 * doValidate.
 */
package kd.imsc.imic.opplugin.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.imic.business.taskdispatch.TaskDispatchHelper;
import kd.imsc.imic.common.taskdispatch.TaskDispatchConst;

/**
 * 任务下达记录单保存校验器
 *
 */

public class TaskDispatchRecordSaveValidator extends AbstractValidator {

    /**
     * Task IDs of stored records whose scheme does not use dimensions. doValidate uses them to
     * allow only one record per task. Like recordIdList, this list is only appended to and is
     * never cleared in validate.
     */
    private List<Long> noUseDimenTaskIds = new ArrayList<>(16);

    /**
     * IDs of every stored record of the involved schemes, which lets doValidate tell a re-saved
     * record apart from a new one.
     */
    private List<Long> recordIdList = new ArrayList<>(16);

    /**
     * Maps each task ID to its application organization IDs. Dispatch organizations outside this
     * list are rejected.
     */
    private Map<Long, List<Long>> taskApplyOrgMap = new HashMap<>(16);

    /**
     * Maps each task ID to the organization IDs that appear more than once across saved entities
     * and stored records. Tasks with no repeats have no key.
     */
    private Map<Long, List<Long>> duplicateOrgMap = new HashMap<>(16);

    /**
     * Maps each task ID to the charge user IDs that appear more than once. Tasks with no repeats
     * have no key.
     */
    private Map<Long, List<Long>> duplicateUserMap = new HashMap<>(16);

    @Override
    public void validate() {
        OperateOption option = getOption();
        /*
         * 带有保存类型参数时不做校验
         */
        if (option.containsVariable("savetype")) {
            // Returning here also skips doValidate, so none of the record checks run for such
            // saves.
            return;
        }

        ExtendedDataEntity[] extendedDataEntities = getDataEntities();

        // 任务项下达的所有组织
        Map<Long, List<Long>> taskAllOrgMap = new HashMap<>(16);
        // 任务项下达给员工的列表
        Map<Long, List<Long>> taskUserMap = new HashMap<>(16);
        // 涉及的所有方案
        Set<DynamicObject> initSchemes = new HashSet<>(16);
        // 导入的数据
        List<Long> importDataIds = new ArrayList<>(16);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // The ID is collected before the null check below, so the stored copies of these
            // entities are skipped later even when the entity has no scheme or task.
            importDataIds.add(dataEntity.getLong("id"));

            DynamicObject initScheme = dataEntity.getDynamicObject("initscheme");
            DynamicObject initTask = dataEntity.getDynamicObject("inittask");
            // Entities missing a scheme or task add nothing here and are skipped again in
            // doValidate.
            if ((initScheme == null) || (initTask == null)) {
                continue;
            }
            initSchemes.add(initScheme);
            long taskId = initTask.getLong("id");
            boolean useDimension = initScheme.getBoolean("usedimension");
            // Only schemes with dimensions feed the user and organization maps, because the repeat
            // checks apply only to them.
            if (useDimension) {
                prepareTaskMap(dataEntity, taskId, taskUserMap, taskAllOrgMap);
            }
        }

        // 获取所有方案的任务项应用组织
        taskApplyOrgMap = TaskDispatchHelper.getTaskApplyOrgMap(initSchemes);

        List<Long> schemeIds = initSchemes.stream().map(initScheme -> initScheme.getLong("id"))
                .collect(Collectors.toList());
        QFilter filter = new QFilter(TaskDispatchConst.INITSCHEME_ID, "in", schemeIds);
        String selectRecordProperties = String.join(",", "initscheme",
                "inittask", "chargeuser", "dispatchorg");
        // Loads every stored dispatch record of the collected schemes with just the scheme, task,
        // user and organization properties.
        DynamicObject[] records = BusinessDataServiceHelper
                .load("imic_taskdispatchrecord", selectRecordProperties, filter.toArray());
        for (DynamicObject record : records) {
            long recordId = record.getLong("id");
            recordIdList.add(recordId);
            DynamicObject scheme = record.getDynamicObject("initscheme");
            DynamicObject initTask = record.getDynamicObject("inittask");
            if ((scheme == null) || (initTask == null)) {
                continue;
            }

            long taskId = initTask.getLong("id");
            boolean useDimension = scheme.getBoolean("usedimension");
            if (!useDimension) {
                // Tasks of schemes without dimensions are listed whether or not the stored record
                // is also among the entities being saved.
                noUseDimenTaskIds.add(taskId);
            } else if (!importDataIds.contains(recordId)) {
                prepareTaskMap(record, taskId, taskUserMap, taskAllOrgMap);
            }
        }

        // For example, task 7 saved with user 100 while stored record 55 also has user 100 gives
        // taskUserMap {7:[100,100]}, and so duplicateUserMap {7:[100]}.
        duplicateOrgMap = getDuplicateMap(taskAllOrgMap);
        duplicateUserMap = getDuplicateMap(taskUserMap);

        // 校验
        doValidate(extendedDataEntities);
    }

    /**
     * The checks run in a fixed order. The first failing check adds its message, and continue
     * skips the remaining checks for that entity.
     */
    private void doValidate(ExtendedDataEntity[] extendedDataEntities) {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 记录单ID
            long recordId = dataEntity.getLong("id");

            //方案
            DynamicObject initScheme = dataEntity.getDynamicObject("initscheme");
            //初始化任务
            DynamicObject initTask = dataEntity.getDynamicObject("inittask");

            if (initScheme == null || initTask == null) {
                continue;
            }

            long stepId = dataEntity.getLong("stepid");
            String stepName = dataEntity.getString("stepname");
            String schemeNum = initScheme.getString("number");
            // 方案中的步骤项
            DynamicObjectCollection itemGroups = initScheme.getDynamicObjectCollection("itemgroup");
            // stepid must equal the ID of one of the scheme's itemgroup rows, or the entity fails
            // with message _0.
            List<Long> stepIdList = itemGroups.stream().map(step -> step.getLong("id")).collect(Collectors.toList());
            // 判断方案是否有当前步骤
            if (!stepIdList.contains(stepId)) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString( "编码为%1$s的方案不存在名称为%2$s的步骤。", "TaskDispatchRecordSaveValidator_0",
                                "imsc-imic-platform",new Object[]{schemeNum, stepName}));
                continue;
            }
            List<Object> entryItemIds = new ArrayList<>(16);
            // Collects the task item IDs of the item group whose ID equals stepId. The check above
            // guarantees that one such group exists.
            for (DynamicObject itemGroup : itemGroups) {
                long groupId = itemGroup.getLong("id");
                // 当前项的任务列表
                if (stepId == groupId) {
                    DynamicObjectCollection items = itemGroup.getDynamicObjectCollection("imic_initentry_items");
                    entryItemIds = items.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
                }
            }

            // 判断方案的当前步骤中是否有当前任务项
            long taskId = initTask.getLong("id");
            String taskName = initTask.getString("itemname");
            // The task must be one of the items of that step, or the entity fails with message _1.
            if (!entryItemIds.contains(taskId)) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString( "编码为%1$s的方案不存在名称为%2$s的初始化任务。", "TaskDispatchRecordSaveValidator_1",
                                "imsc-imic-platform",new Object[]{schemeNum, taskName}));
                continue;
            }

            boolean useDimension = initScheme.getBoolean("usedimension");
            DynamicObjectCollection dispatchOrgs = dataEntity.getDynamicObjectCollection("dispatchorg");
            if (useDimension) {
                DynamicObject chargeUser = dataEntity.getDynamicObject("chargeuser");
                String chargeUserNum = "";
                // Stays 0 when there is no charge user. prepareTaskMap adds no user ID for such
                // records.
                long chargeUserId = 0;
                if (chargeUser != null) {
                    chargeUserNum = chargeUser.getString("number");
                    chargeUserId = chargeUser.getLong("id");
                }
                // duplicateUserMap里存储的是出现多次的责任人
                List<Long> duplicateUserIds = duplicateUserMap.get(taskId);
                // Every record whose user repeats for this task gets the message, including the
                // entity now being saved.
                if (duplicateUserIds != null && duplicateUserIds.contains(chargeUserId)) {
                    // 该人已经被分配过，不可以重复分配
                    addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString( "编码为%1$s的方案下名称为%2$s的任务项已经分配工号为%3$s的责任人，"
                                    + "无需重复分配。", "TaskDispatchRecordSaveValidator_3", "imsc-imic-platform",
                                    new Object[]{schemeNum, taskName, chargeUserNum}));
                    continue;
                }

                List<Long> newOrgIds = dispatchOrgs.stream()
                        .filter(dispatchOrg -> dispatchOrg.getDynamicObject("fbasedataid") != null)
                        .map(dispatchOrg -> dispatchOrg.getLong("fbasedataid_id")).collect(Collectors.toList());
                // 下达组织 <组织ID, 组织编码>
                Map<Long, String> orgNumMap = dispatchOrgs.stream()
                        .filter(dispatchOrg -> dispatchOrg.getDynamicObject("fbasedataid") != null)
                        .collect(Collectors.toMap(
                                dispatchOrg -> dispatchOrg.getDynamicObject("fbasedataid").getLong("id"),
                                dispatchOrg -> dispatchOrg.getDynamicObject("fbasedataid").getString("number"),
                                (existing, replacement) -> existing));

                List<Long> outOfRangeOrgIds = new ArrayList<>(newOrgIds);
                // 剔除掉任务项的应用组织
                List<Long> taskApplyOrgList = taskApplyOrgMap.get(taskId);
                // Whatever remains lies outside the task's application organizations. For example,
                // new [1,2,3] with application list [1,2] leaves [3], and its number is reported
                // in message _2.
                outOfRangeOrgIds.removeAll(taskApplyOrgList);
                // 没有被剔除的说明存在不在应用范围内的组织
                if (!outOfRangeOrgIds.isEmpty()) {
                    List<String> orgNumList = new ArrayList<>(16);
                    for (Long orgId : outOfRangeOrgIds) {
                        orgNumList.add(orgNumMap.get(orgId));
                    }
                    addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString( "下达组织%1$s不在方案%2$s可分配组织范围内。", "TaskDispatchRecordSaveValidator_2",
                                    "imsc-imic-platform",new Object[]{String.join(",", orgNumList), schemeNum}));
                    continue;
                }

                // duplicateOrgMap里存储的是出现多次的组织
                List<Long> duplicateOrgIds = duplicateOrgMap.get(taskId);
                // No organization repeats for this task, so the entity passes.
                if (duplicateOrgIds == null) {
                    continue;
                }
                // Only this record's own organizations that are among the task's repeated IDs are
                // reported. For example, new [4,5] with repeats [5,9] gives [5].
                List<Long> sameOrgIds = newOrgIds.stream().filter(duplicateOrgIds::contains)
                        .collect(Collectors.toList());
                // 存在相同的列表，即再次下达给该组织
                if (sameOrgIds.isEmpty()) {
                    continue;
                }
                List<String> orgNumList = new ArrayList<>(16);
                for (Long sameOrgId : sameOrgIds) {
                    orgNumList.add(orgNumMap.get(sameOrgId));
                }
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString( "编码为%1$s的方案下名称为%2$s任务项已经下达编码为%3$s的组织，"
                                + "无需重复下达。", "TaskDispatchRecordSaveValidator_4", "imsc-imic-platform",
                                new Object[]{schemeNum, taskName, String.join(",", orgNumList)}));
            } else if (!recordIdList.contains(recordId) && noUseDimenTaskIds.contains(taskId)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString( "编码为%1$s的方案已存在名称为%2$s的任务项的下达记录。",
                        "TaskDispatchRecordSaveValidator_5", "imsc-imic-platform",new Object[]{schemeNum, taskName}));
            } else {
                // Records of schemes without dimensions must carry no dispatch organizations.
                if (!dispatchOrgs.isEmpty()) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString(
                            "编码为%s的方案未开启维度管理，请不要录入下达组织。", "TaskDispatchRecordSaveValidator_6",
                            "imsc-imic-platform",new Object[]{schemeNum}));
                }
            }
        }
    }


    /**
     * Counts each ID per task and keeps those seen more than once. For example, task 7 with
     * [3,5,3] counts {3:2, 5:1} and yields {7:[3]}.
     */
    private Map<Long, List<Long>> getDuplicateMap(Map<Long, List<Long>> map) {
        Map<Long, List<Long>> duplicateMap = new HashMap<>(16);
        for (Map.Entry<Long, List<Long>> mapEntry : map.entrySet()) {
            Long taskId = mapEntry.getKey();
            List<Long> ids = mapEntry.getValue();
            // 统计每个id出现的次数，取出现多次的id
            List<Long> duplicateIds = ids.stream()
                    .collect(Collectors.groupingBy(Function.identity(), Collectors.counting())).entrySet().stream()
                    .filter(entry -> entry.getValue() > 1)
                    .map(Map.Entry::getKey).collect(Collectors.toList());
            // Tasks without repeats are left out, so lookups for them return null, which both
            // checks in doValidate handle.
            if (!duplicateIds.isEmpty()) {
                duplicateMap.put(taskId, duplicateIds);
            }
        }
        return duplicateMap;
    }

    /**
     * Appends one record's charge user and dispatch organization IDs to the shared per-task lists,
     * so that getDuplicateMap can later find IDs used on more than one record.
     */
    private void prepareTaskMap(DynamicObject record, Long taskId, Map<Long, List<Long>> taskUserMap,
                                Map<Long, List<Long>> taskAllOrgMap) {
        // 把对应任务项的人，组织放入到map中，为了校验时查看同一个方案是否被下达到了同一组织或员工
        DynamicObject chargeUser = record.getDynamicObject("chargeuser");
        if (chargeUser != null) {
            long chargeUserId = chargeUser.getLong("id");
            // putIfAbsent followed by get makes every record of the same task append to one shared
            // list.
            taskUserMap.putIfAbsent(taskId, new ArrayList<>(16));
            taskUserMap.get(taskId).add(chargeUserId);
        }
        DynamicObjectCollection dispatchOrgs = record.getDynamicObjectCollection("dispatchorg");
        // Each dispatch row's organization ID is added, so an organization listed twice on one
        // record also counts as a repeat.
        List<Long> dispatchOrgIdList = dispatchOrgs.stream()
                .map(dispatchOrg -> dispatchOrg.getLong("fbasedataid_id"))
                .collect(Collectors.toList());
        // The entry is created even when the record has no organizations, leaving an empty list
        // for that task.
        taskAllOrgMap.putIfAbsent(taskId, new ArrayList<>(16));
        taskAllOrgMap.get(taskId).addAll(dispatchOrgIdList);
    }

}
