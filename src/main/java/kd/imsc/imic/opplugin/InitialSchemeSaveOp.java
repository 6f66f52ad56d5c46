/*
 * Save and enable operation plugin for initial schemes that keeps dependent data consistent inside
 * the operation transaction. For a scheme that already exists, it compares the task entries with
 * the stored copy. Entries that were removed, or switched from enabled to disabled, lose their
 * progress units, dispatch records and check result records, and the scheme's progress is
 * recalculated. For a scheme that does not use dimensions and is new and enabled, or is being
 * enabled, it disables every other enabled scheme of the same business application. Last, for
 * existing schemes whose dimension settings changed, it deletes all of their progress, assign,
 * dispatch and check records.
 */
package kd.imsc.imic.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imsc.imbd.opplugin.AbstractImbdOp;
import kd.imsc.imic.common.InitIalSchemeHelper;
import kd.imsc.imic.common.taskdispatch.TaskDispatchConst;
import kd.imsc.imic.opplugin.validate.InitialSchemeEnableValidator;

/**
 * save operation plugin
 */
public class InitialSchemeSaveOp extends AbstractImbdOp {

    /**
     * These field keys are shared between property preparation and the reads in
     * beginOperationTransaction.
     */
    private static final String BIZ_APP = "bizapp";
    private static final String ENABLE = "enable";
    private static final String USE_DIMENSION = "usedimension";
    private static final String DIMENSION_TYPE = "dimensiontype";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Each field read later must be listed here so that it is loaded on the entities;
        // itemgroup and imic_initentry_items feed the task entry comparison.
        e.getFieldKeys().add(BIZ_APP);
        e.getFieldKeys().add("itemgroup");
        e.getFieldKeys().add(ENABLE);
        e.getFieldKeys().add("imic_initentry_items");
        e.getFieldKeys().add(USE_DIMENSION);
        e.getFieldKeys().add(DIMENSION_TYPE);
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registers InitialSchemeEnableValidator; super.onAddValidators is not called here.
        e.addValidator(new InitialSchemeEnableValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] schemes = e.getDataEntities();
        List<Object> modifiedSchemeIds = new ArrayList<>();
        List<DynamicObject> modifiedSchemes = new ArrayList<>();

        for (DynamicObject scheme : schemes) {
            // getFromDatabase is true only for a scheme that is already stored, so new schemes
            // skip the entry cleanup and the dimension check.
            boolean isModify = scheme.getDataEntityState().getFromDatabase();
            boolean useDimension = scheme.getBoolean(USE_DIMENSION);
            //存在状态下，需要考虑任务条目被删除以及停用的情况
            if (isModify) {
                modifiedSchemeIds.add(scheme.getPkValue());
                modifiedSchemes.add(scheme);

                //任务组中未被删除的任务条目
                Set<Object> taskEntryIds = getTaskEntryIds(scheme);
                //任务组中删除之前的任务条目
                DynamicObject oldScheme = BusinessDataServiceHelper.loadSingle(scheme.getPkValue(),
                        EntityMetadataCache.getDataEntityType("imic_initialscheme"));
                // The copy loaded from the database holds the entries as they were before this
                // save. Example: stored entries {A,B,C} and current entries {A,C} leave {B} as
                // deleted.
                Set<Object> oldSchemeTaskEntryIds = getTaskEntryIds(oldScheme);
                //最新的任务条目集合与旧的任务条目集合差集,被删除的任务条目
                Set<Object> deletedTaskEntryIds = oldSchemeTaskEntryIds.stream()
                        .filter(element -> !taskEntryIds.contains(element))
                        .collect(Collectors.toSet());

                //此处找出被停用的任务条目--通过行id比较删除与停用实现
                findDisEnableItems(oldScheme, scheme, deletedTaskEntryIds);

                // findDisEnableItems has already added entries switched from enabled to disabled.
                // Example: if C went from enabled to disabled, the set is {B,C}, and the cleanup
                // runs once for this scheme.
                if (!deletedTaskEntryIds.isEmpty()) {
                    //删除进展单元相关数据
                    QFilter qFilter = new QFilter("initialschemeentryid", "in", deletedTaskEntryIds);
                    // The delete runs before the progress recalculation call for the same scheme
                    // id.
                    DeleteServiceHelper.delete("imic_progressunit", qFilter.toArray());
                    // 重新计算进展单元信息
                    InitIalSchemeHelper.reCalculateSchemeProgress(scheme.getLong("id"));

                    // Dispatch and check result records are matched by task entry through
                    // TaskDispatchConst.INITTASK_ID, not by scheme.
                    QFilter recordFilter = new QFilter(TaskDispatchConst.INITTASK_ID, "in", deletedTaskEntryIds);
                    DeleteServiceHelper.delete("imic_taskdispatchrecord", recordFilter.toArray());
                    DeleteServiceHelper.delete("imic_checkresultrecord", recordFilter.toArray());
                }
            }
            boolean isEnable = scheme.getBoolean(ENABLE);
            // 职能类型使用维度,所有方案都能启用；单个维度的一个业务应用中最多只能存在一个启用状态方案
            if (!useDimension && isEnable && (!isModify || "enable".equals(getOperationKey()))) {
                // For a new enabled scheme, or a scheme being enabled, that does not use dimensions,
                // bizapp must be set. Every other enabled scheme of the same business application is
                // disabled, so only one stays enabled.
                DynamicObject bizApp = scheme.getDynamicObject(BIZ_APP);
                // The id filter keeps the current scheme out of the result. Example: saving
                // enabled scheme 5 in app X while schemes 3 and 7 are enabled in X disables 3 and
                // 7.
                QFilter qFilter = new QFilter(BIZ_APP, "=", bizApp.getPkValue()).and(new QFilter(ENABLE, "=", Boolean.TRUE))
                        .and("id", "!=", scheme.getPkValue());
                List<Object> otherSchemeIds = QueryServiceHelper.queryPrimaryKeys("imic_initialscheme",
                        qFilter.toArray(), null, -1);
                if (!otherSchemeIds.isEmpty()) {
                    // The disable runs as a full operation on the other schemes with default
                    // options.
                    OperationResult disableResult = OperationServiceHelper.executeOperate("disable",
                            "imic_initialscheme", otherSchemeIds.toArray(), OperateOption.create());
                    // On failure the message is set and the method returns at once, so the
                    // remaining schemes and the dimension cleanup below are skipped.
                    if (!disableResult.isSuccess()) {
                        getOperationResult().setSuccess(false);
                        getOperationResult().setMessage(disableResult.getMessage() + disableResult.getAllErrorOrValidateInfo());
                        return;
                    }
                }
            }
        }

        // 更改调度维度相关的方案数据后，清空对应方案的相关进展单元数据
        if (!modifiedSchemes.isEmpty()) {
            // 获取修改前的方案数据
            final String allFields = "id,usedimension,isalluse,dimensiontype";
            // A plain query of the stored rows gives the values that the comparison treats as the
            // pre-save state; dimensiontype comes back as the stored id, not as an object.
            DynamicObjectCollection oldSchemes = QueryServiceHelper.query("imic_initialscheme", allFields,
                    new QFilter("id", "in", modifiedSchemeIds).toArray());
            Set<Object> modifiedDmsnSchemePks = getDmsnChangedSchemePks(modifiedSchemes, oldSchemes);
            if (!modifiedDmsnSchemePks.isEmpty()) {
                // This cleanup covers every record of the scheme, which is wider than the
                // per-entry cleanup above.
                QFilter qFilter = new QFilter("initialscheme", "in", modifiedDmsnSchemePks);
                DeleteServiceHelper.delete("imic_progressunit", qFilter.toArray());
                DeleteServiceHelper.delete("imic_assignrecord", qFilter.toArray());

                QFilter recordFilter = new QFilter(TaskDispatchConst.INITSCHEME_ID, "in", modifiedDmsnSchemePks);
                DeleteServiceHelper.delete("imic_taskdispatchrecord", recordFilter.toArray());
                DeleteServiceHelper.delete("imic_checkresultrecord", recordFilter.toArray());
            }
        }
    }

    /**
     * 找出任务组中新旧状态下,由启用转化为停用状态的任务条目
     *
     * @param oldScheme 初始化方案修改前
     * @param newScheme 初始化方案修改后
     * @param deleteRecordItemsId 收集已停用的任务条目Id
     */
    private void findDisEnableItems(DynamicObject oldScheme, DynamicObject newScheme, Set<Object> deleteRecordItemsId) {
        //获取修改前与修改后的任务map
        Map<Long, DynamicObject> oldMapping = getSchemeItemsMapping(oldScheme);
        Map<Long, DynamicObject> newMapping = getSchemeItemsMapping(newScheme);

        //遍历旧任务集合，比较在新集合中的启用状态
        for (Map.Entry<Long, DynamicObject> entry : oldMapping.entrySet()) {
            Long id = entry.getKey();
            DynamicObject oldItem = entry.getValue();
            // Entries missing from the new mapping are already in the set through the difference,
            // and new entries are ignored, so only entries present in both are checked.
            DynamicObject newItem = newMapping.get(id);
            //新集合中保留过该任务条目
            if (newItem != null) {
                boolean oldEnabled = oldItem.getBoolean("itemenabled");
                boolean newEnabled = newItem.getBoolean("itemenabled");

                // Only a change from enabled to disabled counts; a change from disabled to
                // enabled, or no change, adds nothing.
                if (oldEnabled && !newEnabled) {
                    deleteRecordItemsId.add(id);
                }
            }
        }
    }

    /**
     * 获取任务组下任务条目行id与任务条目的映射
     */
    private Map<Long, DynamicObject> getSchemeItemsMapping(DynamicObject scheme) {
        DynamicObjectCollection steps = scheme.getDynamicObjectCollection("itemgroup");
        Map<Long, DynamicObject> schemeItemsMapping = new HashMap<>(8);
        for (DynamicObject step : steps) {
            DynamicObjectCollection items = step.getDynamicObjectCollection("imic_initentry_items");
            items.forEach(item -> {
                // Entries from all groups share one map keyed by row id; a later row with the same
                // id overwrites an earlier one.
                schemeItemsMapping.put(item.getLong("id"), item);
            });
        }
        return schemeItemsMapping;
    }

    /**
     * 方案集合,任务条目行id
     */
    private Set<Object> getTaskEntryIds(DynamicObject[] schemes) {
        // Entry keys from all given schemes are collected into one set, so duplicate keys
        // collapse.
        Set<Object> schemeTaskEntryIds = new HashSet<>(8);
        for (DynamicObject scheme : schemes) {
            DynamicObjectCollection steps = scheme.getDynamicObjectCollection("itemgroup");
            for (DynamicObject step : steps) {
                DynamicObjectCollection taskEntrys = step.getDynamicObjectCollection("imic_initentry_items");
                taskEntrys.forEach(task ->{
                    schemeTaskEntryIds.add(task.getPkValue());
                });
            }
        }
        return schemeTaskEntryIds;
    }

    /**
     * 方案任务条目行id
     */
    private Set<Object> getTaskEntryIds(DynamicObject scheme) {
        return getTaskEntryIds(new DynamicObject[] {scheme});
    }

    /**
     * 比较修改前后调度维度变化的方案id
     * 
     * @param currSchemes 预期要保存的初始化方案
     * @param oldSchemes 数据库中已存在的要保存的初始化方案
     * @return 有调度维度变化的方案id
     */
    private Set<Object> getDmsnChangedSchemePks(List<DynamicObject> currSchemes, DynamicObjectCollection oldSchemes) {
        // Each current scheme is matched to its stored row by primary key through a nested scan; a
        // scheme with no stored row is never reported.
        Set<Object> modifiedDmsnSchemePks = new HashSet<>(8);
        for (DynamicObject currScheme : currSchemes) {
            Object currSchemeId = currScheme.getPkValue();
            for (DynamicObject oldScheme : oldSchemes) {
                Object oldSchemeId = oldScheme.getPkValue();
                // 不同方案，则下一个
                if (!Objects.equals(currSchemeId, oldSchemeId)) {
                    continue;
                }
                // 判断维度使用或维度类型、统筹至所有人是否发生变化
                boolean useDimension = currScheme.getBoolean(USE_DIMENSION);
                DynamicObject dimensionType = currScheme.getDynamicObject(DIMENSION_TYPE);
                boolean isAllUse = currScheme.getBoolean("isalluse");
                boolean changeUse = useDimension != oldScheme.getBoolean(USE_DIMENSION);
                boolean changeDimension = false;
                boolean changeAllUse = isAllUse != oldScheme.getBoolean("isalluse");
                // The type is compared only when the current scheme uses dimensions and has a
                // type. Example: stored type 100 with new type 200 counts as changed, and so does
                // a stored null with new type 200; turning dimensions off is caught by changeUse.
                if (useDimension && dimensionType != null) {
                    Object typeDb = oldScheme.get("dimensiontype");
                    changeDimension = typeDb == null || !dimensionType.getPkValue().equals(typeDb);
                }

                boolean isDmsnChanged = changeUse || changeDimension || changeAllUse;

                if (isDmsnChanged) {
                    modifiedDmsnSchemePks.add(currSchemeId);
                    // Primary keys are unique, so the scan stops after the matching row.
                    break;
                }
            }
        }
        return modifiedDmsnSchemePks;
    }
}
