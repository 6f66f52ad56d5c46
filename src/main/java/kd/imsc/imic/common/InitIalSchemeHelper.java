/*
 * Reads and updates data tied to an initialization scheme. It checks whether any progress,
 * assignment or dispatch record points at the scheme, loads the scheme or its progress units,
 * recomputes completion counts per dimension and lists scheme ids by business app.
 * getProgressUnits gets its filter from getProgressUnitFilter. reCalculateSchemeProgress queries
 * the progress units twice, once to pick a unit per dimension and once to count rows, and then
 * writes each count onto the picked unit and saves it.
 */
package kd.imsc.imic.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.imic.common.deliveryinitial.ImicProgressunitConstant;
import kd.imsc.imic.common.taskdispatch.TaskDispatchConst;

public class InitIalSchemeHelper {

    /**
     * All three existence queries run before the results are combined, so a match in the first
     * still costs the other two lookups. Dispatch records are matched on
     * TaskDispatchConst.INITSCHEME_ID, not on the initialscheme field.
     */
    public static boolean existSchemeRecord(Object schemeId) {
        QFilter qFilter = new QFilter(CommonConst.INITIAL_SCHEME, "=", schemeId);
        boolean existCompleteRecord = QueryServiceHelper.exists(CommonConst.IMIC_PROGRESSUNIT, qFilter.toArray());
        boolean existAllotRecord = QueryServiceHelper.exists(CommonConst.IMIC_ASSIGNRECORD, qFilter.toArray());

        QFilter recordFilter = new QFilter(TaskDispatchConst.INITSCHEME_ID, "=", schemeId);
        boolean existDispatchRecord = QueryServiceHelper.exists("imic_taskdispatchrecord", recordFilter.toArray());
        return existCompleteRecord || existAllotRecord || existDispatchRecord;
    }

    /**
     * Loads through the cache and reads only the fields listed in SELECT_FIELDS.
     */
    public static DynamicObject getInitialScheme(Object schemeId) {
        QFilter qFilter = new QFilter(CommonConst.ID, "=", schemeId);
        return BusinessDataServiceHelper.loadSingleFromCache(CommonConst.IMIC_INITIAL_SCHEME,
                CommonConst.SELECT_FIELDS, qFilter.toArray());
    }

    /**
     * Both conditions must hold: the units belong to this scheme and to this dimension.
     */
    public static QFilter[] getProgressUnitFilter(Long schemeId, String dimensionId) {
        QFilter dimensionFilter = new QFilter(ImicProgressunitConstant.dimensionId, "=", dimensionId);
        QFilter schemeFilter = new QFilter(ImicProgressunitConstant.schemeId, "=", schemeId);
        return new QFilter[]{dimensionFilter, schemeFilter};
    }

    /**
     * Units are sorted by complete time. They are copied into an ArrayList because the
     * Arrays.asList view has a fixed size, and the copy can grow or shrink.
     */
    public static List<DynamicObject> getProgressUnits(Long schemeId, String dimensionId) {
        String selectFields = String.join(",", CommonConst.ID,
                ImicProgressunitConstant.schemeEntryDetailId, ImicProgressunitConstant.completeUser,
                ImicProgressunitConstant.completeTime, ImicProgressunitConstant.completedItems,
                ImicProgressunitConstant.lastCompleted);
        DynamicObject[] progressesInDBArr = BusinessDataServiceHelper.load(ImicProgressunitConstant.formId,
                selectFields, InitIalSchemeHelper.getProgressUnitFilter(schemeId, dimensionId),
                ImicProgressunitConstant.completeTime);
        return new ArrayList<>(Arrays.asList(progressesInDBArr));
    }

    public static List<DynamicObject> reCalculateSchemeProgress(long schemeId) {
        String selectFields = String.join(",", CommonConst.ID,
                ImicProgressunitConstant.schemeId, ImicProgressunitConstant.dimensionId,
                ImicProgressunitConstant.completeUser, ImicProgressunitConstant.completeTime,
                ImicProgressunitConstant.completedItems);
        QFilter filter = new QFilter(ImicProgressunitConstant.schemeId, "=", schemeId);
        DataSet dataSet = QueryServiceHelper.queryDataSet(InitIalSchemeHelper.class.getName(),
                ImicProgressunitConstant.formId, selectFields, filter.toArray(), null);
        // The maximum complete time and the maximum id are taken separately. The id kept for each
        // dimension is therefore the largest id among its rows, and the complete-time maximum is
        // never read back.
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[]{ImicProgressunitConstant.dimensionId});
        Map<String, Long> maxProgressUnitMap = new HashMap<>(8);
        // 获取每个维度最新的进度
        DataSet max = groupbyDataSet.max(ImicProgressunitConstant.completeTime).max("id").finish();
        for (Row row : max) {
            String dimensionId = row.getString(ImicProgressunitConstant.dimensionId);
            Long id = row.getLong(CommonConst.ID);
            maxProgressUnitMap.put(dimensionId, id);
        }
        // Each DataSet is closed after it is iterated. The count step queries the table again
        // instead of reusing the first set.
        max.close();
        dataSet.close();
        // 获取每个维度 进度完成项目数量
        dataSet = QueryServiceHelper.queryDataSet(InitIalSchemeHelper.class.getName(),
                ImicProgressunitConstant.formId, selectFields, filter.toArray(), null);
        GroupbyDataSet groupByDataSet2 = dataSet.groupBy(new String[]{ImicProgressunitConstant.dimensionId});
        // Counts rows per dimension and files each count under that dimension's chosen id. For
        // example, dimension D with units 5, 7 and 9 maps unit 9 to 3.
        DataSet rows = groupByDataSet2.count("size").finish();
        Map<Long, Integer> progressUnitSizeMap = new HashMap<>(8);
        for (Row row : rows) {
            String dimensionId = row.getString(ImicProgressunitConstant.dimensionId);
            Integer size = row.getInteger("size");
            Long id = maxProgressUnitMap.get(dimensionId);
            progressUnitSizeMap.put(id, size);
        }
        rows.close();
        dataSet.close();
        // 将完成项目数量写回每个维度最新的进度
        Map<Object, DynamicObject> unitMap = BusinessDataServiceHelper.loadFromCache(
                CommonConst.IMIC_PROGRESSUNIT, new QFilter(CommonConst.ID,
                        "in", progressUnitSizeMap.keySet()).toArray());
        List<DynamicObject> saveList = new ArrayList<>(10);
        for (Map.Entry<Long, Integer> entry : progressUnitSizeMap.entrySet()) {
            Long unitId = entry.getKey();
            Integer dmsnUnitSize = entry.getValue();
            DynamicObject modifyUnit = unitMap.get(unitId);
            // The count becomes completedItems and lastCompleted is set to true. Other units in
            // the same dimension are not changed here.
            modifyUnit.set(ImicProgressunitConstant.completedItems, dmsnUnitSize);
            modifyUnit.set(ImicProgressunitConstant.lastCompleted, true);
            saveList.add(modifyUnit);
        }
        // All changed units are saved in one call, and the returned list holds those objects.
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        return saveList;
    }

    public static List<Object> getSchemeIdsByBizAppId(String appId) {
        // Defaults to enabled schemes only.
        return getSchemeIdsByBizAppId(appId, true);
    }

    public static List<Object> getSchemeIdsByBizAppId(String appId, boolean enabled) {
        // A blank appId returns null, not an empty list, so callers must check for null.
        if (StringUtils.isBlank(appId)) {
            return null;
        }
        // The enable flag is compared as the string "1" or "0".
        String isEnable = enabled ? "1" : "0";
        QFilter qFilter = new QFilter("bizapp_id", "=", appId);
        qFilter.and(new QFilter(CommonConst.ENABLE_OP, "=", isEnable));
        return QueryServiceHelper.queryPrimaryKeys(CommonConst.IMIC_INITIAL_SCHEME, qFilter.toArray(), null, -1);
    }


}
