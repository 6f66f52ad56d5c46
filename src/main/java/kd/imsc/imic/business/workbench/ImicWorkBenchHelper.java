/*
 * Builds the list of initial schemes a user may open on the implementation workbench, and the
 * completion progress of each. getSchemeNumList picks enabled schemes by use dimension and
 * organization assignment. It keeps those whose organization functions overlap the organization's,
 * whose guide form exists, and that pass a permission check. It then merges them with the user's
 * cached order, or with portal app order from getMyApps and getFilterApps, and stores the result.
 * getAllSchemeInfos takes that ordered number list with the same orgId, loads the schemes and
 * their progress records, and prepareSchemeModels turns them into scheme and step progress models.
 */
package kd.imsc.imic.business.workbench;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.model.AppSchemeType;
import kd.bos.portal.util.PortalUsableFuncUtil;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imsc.imic.business.workbench.model.InitSchemeModel;
import kd.imsc.imic.business.workbench.model.InitStepModel;
import kd.imsc.imic.common.CommonUtil;
import kd.imsc.imic.common.StringUtils;
import kd.imsc.imic.common.pagemodel.ImicInitialscheme;

public class ImicWorkBenchHelper {
    /**
     * Shared logger, passed to PortalUsableFuncUtil when reading the portal app list.
     */
    private static Log         logger           = LogFactory.getLog(ImicWorkBenchHelper.class);
    /**
     * Schemes whose bizapp id equals this value are checked against IMIC_INITGUIDE under
     * IMIC_APPID, and are displayed under their business cloud name in prepareSchemeModels.
     */
    private static final String SRM_APPID      = "181/2AWNX/C6";
    private static final String IMIC_APPID = "1KBEY0C69Q92";
    /**
     * Fallback guide form number; getSchemeNumList always adds it to the list of existing guide
     * forms, so a scheme falling back to it never fails the existence check.
     */
    private static final String IMIC_INITGUIDE = "imic_initguide";

    /**
     *  验证实施方案权限，并维护方案顺序
     */
    public static List<String> getSchemeNumList(long orgId, long currUserId, IFormView view) {
        // The per-user order is stored under "schemeorders" as a JSON list and rewritten at the
        // end of every call; an empty record leaves an empty list, which selects the app-order
        // branch below.
        String cacheSchemeStr = ImicWorkBenchCache.queryRecord("schemeorders", currUserId);
        List<String> cacheSchemeNums = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(cacheSchemeStr)) {
            cacheSchemeNums = SerializationUtils.fromJsonString(cacheSchemeStr, List.class);
        }

        QFilter dimenFilter;
        //不是按组织分配，直接返回有权限的方案
        if (orgId == 0) {
            // With orgId 0 only schemes whose usedimension is "0" are candidates, and no
            // assignment lookup is made.
            dimenFilter = new QFilter("usedimension", "=", "0");
        } else {
            // For a real organization: schemes assigned to all dimensions or not dimension-based,
            // plus schemes explicitly assigned to this organization through assignment records.
            dimenFilter = new QFilter("usedimension", "=", "1")
                    .and("isalluse", "=", "1");
            dimenFilter.or("usedimension", "=", "0");
            // Assignment records count only when their scheme is dimension-based with dimension
            // type bos_org and the record's dimension equals orgId as a string.
            QFilter assignFilter =
                    new QFilter("initialscheme.usedimension", "=", "1")
                            .and("initialscheme.dimensiontype.number", "=", "bos_org")
                            .and("dimension", "=", String.valueOf(orgId));
            DynamicObjectCollection assignRecords = QueryServiceHelper
                    .query("imic_assignrecord", "initialscheme.number", assignFilter.toArray(), null);
            // The "in" clause is added only when assignments exist, so no empty "in" list reaches
            // the query.
            if (!assignRecords.isEmpty()) {
                List<String> assignSchemeNums = assignRecords.stream()
                        .map(assignRecord -> assignRecord.getString("initialscheme.number"))
                        .collect(Collectors.toList());
                dimenFilter.or("number", "in", assignSchemeNums);
            }
        }
        // Both filters go into one array, so a scheme must be enabled and match the dimension
        // filter.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] initialSchemes =
                BusinessDataServiceHelper.load("imic_initialscheme", "number,usedimension,initguide,bizapp.id,mulorgviewtype",
                        new QFilter[] {enableFilter, dimenFilter});

        //当前组织拥有的功能
        QFilter orgFilter = new QFilter("id", "=", orgId);
        // The organization's view structure supplies its function tree types; when no organization
        // row matches, orgFuncSet stays empty and only schemes without org view types pass the
        // overlap check.
        DynamicObject orgDym = BusinessDataServiceHelper.loadSingle("bos_org", "view", orgFilter.toArray());
        Set<String> orgFuncSet = new HashSet<>(16);
        if (orgDym != null) {
            DynamicObjectCollection structures = orgDym.getDynamicObjectCollection("structure");
            orgFuncSet = structures.stream().filter(structure -> structure.getDynamicObject("view") != null)
                    .map(structure -> structure.getDynamicObject("view").getString("treetype"))
                    .collect(Collectors.toSet());
        }

        //方案中的组织功能与该组织拥有的功能有交叠则表示有权限
        List<String> schemeNums = new ArrayList<>(16);
        Map<String, List<String>> appSchemeMap = new HashMap<>(16);


        // Guide form numbers configured on the candidate schemes are looked up in form metadata;
        // only numbers that exist come back into initGuideNumberList.
        List<String> initGuideStrList = Arrays.stream(initialSchemes).map(scheme -> scheme.getString("initguide"))
                .filter(StringUtils::isNotBlank).collect(Collectors.toList());

        Map<Object, DynamicObject> initGuideFormMap = BusinessDataServiceHelper.loadFromCache("bos_formmeta",
                "id,number", new QFilter[] {new QFilter("number", "in", initGuideStrList)});

        List<String> initGuideNumberList = initGuideFormMap.values().stream()
                .map(formMeta -> formMeta.getString("number"))
                .collect(Collectors.toList());

        initGuideNumberList.add(IMIC_INITGUIDE);

        // Numbers and names of schemes whose guide form is missing are accumulated with a
        // full-width comma for a single tip after the loop.
        String notExistNumber = "";
        String notExistName = "";
        for (DynamicObject initialScheme : initialSchemes){
            DynamicObjectCollection mulOrgViewTypes = initialScheme.getDynamicObjectCollection("mulorgviewtype");
            String bizAppId = initialScheme.getString(ImicInitialscheme.EF_bizapp_id);

            String schemeNum = initialScheme.getString("number");
            String schemeName = initialScheme.getLocaleString("name").getLocaleValue();
            //获取该方案的页面向导标识和使用维度
            String initGuideForm = initialScheme.getString("initguide").trim();
            String useDimension = initialScheme.getString("usedimension");
            // The fallback replaces both the form and the app id, so the permission check and the
            // app grouping below use IMIC_APPID for these schemes.
            if (StringUtils.isEmpty(initGuideForm) || SRM_APPID.equals(bizAppId)){ //未配置页面向导或SRM方案时，统一取imic_initguide标识
                initGuideForm = IMIC_INITGUIDE;
                bizAppId = IMIC_APPID;
            }

            //该方案中组织功能
            Set<String> schemeOrgFuncs = mulOrgViewTypes.stream()
                    .filter(orgViewType -> orgViewType.getDynamicObject("fbasedataid") != null)
                    .map(orgViewType -> orgViewType.getDynamicObject("fbasedataid").getString("fnumber"))
                    .collect(Collectors.toSet());
            //判断与所选组织是否有交叠
            Set<String> sameFuncs = orgFuncSet.stream().filter(schemeOrgFuncs::contains).collect(Collectors.toSet());
            // A scheme is skipped only when it lists org view types and none match; for example,
            // org {A,B} drops a scheme with {C}, but keeps a scheme with no types at all.
            if (sameFuncs.isEmpty() && !mulOrgViewTypes.isEmpty()) {
                continue;
            }
            // Schemes whose guide form has no metadata are reported in the tip and never granted.
            if (!initGuideNumberList.contains(initGuideForm)) {
                notExistNumber = StringUtils.join(new Object[]{notExistNumber, schemeNum}, "\uff0c");
                notExistName = StringUtils.join(new Object[]{notExistName, schemeName}, "\uff0c");
                continue;
            }
            // result stays 0 when useDimension equals neither String.valueOf(true) nor
            // String.valueOf(false), which drops the scheme.
            int result = 0;
            // Dimension-based schemes use the org-aware check, which returns an int where non-zero
            // means permitted; the other branch maps its boolean result to 1 or 0 so both paths
            // share the test below.
            if (String.valueOf(true).equals(useDimension)) {
                result = PermissionServiceHelper
                        .checkPermission(currUserId, orgId, bizAppId, initGuideForm, "47150e89000000ac");
            } else if (String.valueOf(false).equals(useDimension)) {
                boolean booleanResult = PermissionServiceHelper
                        .checkPermission(currUserId, bizAppId, initGuideForm, "47150e89000000ac");
                result = booleanResult ? 1 : 0;
            }

            if (result != 0) {
                // 有权限,收集appId集合
                appSchemeMap.putIfAbsent(bizAppId, new ArrayList<>(16));
                appSchemeMap.get(bizAppId).add(schemeNum);
                schemeNums.add(schemeNum);
            }
        }

        // The tip is shown only when a view is passed; callers without a view get the filtered
        // list silently.
        if (StringUtils.isNotBlank(notExistNumber) && StringUtils.isNotBlank(notExistName) && view != null) {
            //实施方案中页面向导标识关联元数据不存在提示
            String tip = ResManager.loadKDString("编码为【%1$s】，名称为【%2$s】的方案中页面向导标识关联元数据有误，请联系管理员检查和反馈。", "ImicWorkBenchHelper_0",
                    "imsc-imic-platform");
            view.showTipNotification(String.format(tip, notExistNumber, notExistName));
        }
        //判断并更新缓存
        if (!cacheSchemeNums.isEmpty()) {
            // Keep the user's cached order for schemes still permitted and append new ones at the
            // end. For example, cache [A,B,C] and permitted [C,D,A] leave B in droppedSchemeNums,
            // the cache becomes [A,C], schemeNums becomes [D], and the result is [A,C,D].
            List<String> droppedSchemeNums = new ArrayList<>(cacheSchemeNums);
            droppedSchemeNums.removeAll(schemeNums);
            cacheSchemeNums.removeAll(droppedSchemeNums);
            schemeNums.removeAll(cacheSchemeNums);
            cacheSchemeNums.addAll(schemeNums);
        } else {
            // 按照应用的显示顺序维护方案order
            List<String> appOrderList = getMyApps();
            // An effectively final alias so the lambdas below can append to the list.
            List<String> cacheSchemeNums1 = cacheSchemeNums;
            appOrderList.stream().filter(appSchemeMap::containsKey)
                    .forEach(appId -> cacheSchemeNums1.addAll(appSchemeMap.remove(appId)));
            if (!appSchemeMap.isEmpty()) {
                appSchemeMap.forEach((key, value) -> cacheSchemeNums1.addAll(value));
            }
        }
        // Written back every time, so newly permitted schemes and dropped schemes persist into the
        // next call's order.
        ImicWorkBenchCache.updateRecord("schemeorders", SerializationUtils.toJsonString(cacheSchemeNums),
                currUserId);
        return cacheSchemeNums;
    }

    /**
     *  获取当前应用，用于维护实施方案显示顺序
     */
    private static List<String> getMyApps() {
        // Returns app ids in portal display order; an empty list when the system has no apps.
        List<String> appOrderList = new ArrayList<>(16);
        PortalUsableFuncUtil portalUtil = new PortalUsableFuncUtil(logger);
        JSONArray allAppsInSystem = portalUtil.getAllAppsInSystem();
        if (allAppsInSystem.isEmpty()) {
            return appOrderList;
        }
        // 经过场景过滤后
        JSONArray filterBySchemeApps = portalUtil
                .getFilterBySchemeApps(allAppsInSystem, RequestContext.get().getCurrUserId(), AppSchemeType.USERSCHEME);
        // 用户经过权限过滤
        JSONArray hasPerApps = portalUtil
                .getAppsAfterFilter(allAppsInSystem, RequestContext.get().getCurrUserId());
        // 取2的交集
        JSONArray finalFilterApps = getFilterApps(filterBySchemeApps, hasPerApps);

        // Each element is a group array; every entry's id is added, including the cloud entry's
        // id, and ids without schemes are ignored later by containsKey.
        for (Object schemeApps : finalFilterApps) {
            JSONArray appArray = (JSONArray)schemeApps;
            for (Object schemeApp : appArray) {
                JSONObject appObject = (JSONObject)schemeApp;
                String appId = appObject.getString("id");
                appOrderList.add(appId);
            }
        }
        return appOrderList;
    }

    /**
     *  空壳的应用需要去除
     */
    private static JSONArray getFilterApps(JSONArray filterBySchemeApps, JSONArray hasPerApps) {
        //取交集
        if (filterBySchemeApps.isEmpty() || hasPerApps.isEmpty()) {
            // If either side is empty the intersection is empty.
            return new JSONArray();
        }
        // 有权限所有的应用id
        Map<String, String> appsMap = new HashMap<>(16);
        // Maps each permitted app id to its open type; cloud entries, marked by a non-null
        // "iscloud", are skipped.
        for (Object hasPerAppObj : hasPerApps) {
            JSONArray cloudAndApp = (JSONArray)hasPerAppObj;
            for (Object cloudAppObj : cloudAndApp) {
                JSONObject cloudOrApp = (JSONObject)cloudAppObj;
                if (cloudOrApp.get("iscloud") != null) {
                    continue;
                }
                String id = cloudOrApp.getString("id");
                if (StringUtils.isNotBlank(id)) {
                    String openType = cloudOrApp.getString("opentype");
                    appsMap.put(id, openType);
                }
            }
        }
        // 去除无权限的应用
        Iterator<Object> iterator = filterBySchemeApps.iterator();
        // Edits filterBySchemeApps in place: drops apps absent from the permitted map and fills a
        // missing open type from the permitted copy.
        while (iterator.hasNext()) {
            JSONArray cloudAndApp = (JSONArray)iterator.next();
            Iterator<Object> cloudAppIterator = cloudAndApp.iterator();
            while (cloudAppIterator.hasNext()) {
                JSONObject cloudOrApp = (JSONObject)cloudAppIterator.next();
                if (cloudOrApp.get("iscloud") != null) {
                    continue;
                }
                String id = cloudOrApp.getString("id");
                // Entries with a blank id are kept rather than removed.
                if (StringUtils.isNotBlank(id) && !appsMap.containsKey(id)) {
                    cloudAppIterator.remove();
                    continue;
                }
                String openType = cloudOrApp.getString("opentype");
                if (kd.bos.dataentity.utils.StringUtils.isEmpty(openType)) {
                    cloudOrApp.put("opentype", appsMap.get(id));
                }
            }
            // A group reduced to a single entry, such as a cloud entry whose apps were all
            // removed, is dropped.
            if (cloudAndApp.size() == 1) {
                iterator.remove();
            }
        }
        return filterBySchemeApps;
    }

    /**
     * 获取方案信息及各方案初始化项的完成进度
     */
    public static List<InitSchemeModel> getAllSchemeInfos(List<String> schemeNums, long orgId) {
        // Loads only the header and entry fields that prepareSchemeModels reads.
        String selectProperties = String.join(",", "id", "name", "number",
                "usedimension", "defaultcaliber",
                "bizapp", ImicInitialscheme.EF_itemgroup_seq,
                ImicInitialscheme.EF_itemgroup_stepname, ImicInitialscheme.EF_entry_initconfigmustset,
                ImicInitialscheme.EF_entry_itemenabled);
        QFilter schemeFilter = new QFilter("number", "in", schemeNums);
        DynamicObject[] initSchemes = BusinessDataServiceHelper.load("imic_initialscheme", selectProperties,
                schemeFilter.toArray());
        // Orders the schemes by their position in schemeNums, so the models follow the order from
        // getSchemeNumList; for example, schemeNums [B,A] puts B first.
        List<DynamicObject> initSchemeList =
                Arrays.stream(initSchemes).sorted((o1, o2) -> {
                    String schemeNum1 = o1.getString("number");
                    String schemeNum2 = o2.getString("number");
                    int i1 = schemeNums.indexOf(schemeNum1);
                    int i2 = schemeNums.indexOf(schemeNum2);
                    return i1 - i2;
                }).collect(Collectors.toList());

        List<Long> dimSchemeIds = new ArrayList<>(16);
        List<Long> noDimSchemeIds = new ArrayList<>(16);
        // Splits scheme ids by use dimension, because progress for dimension-based schemes counts
        // only for the given organization.
        for (DynamicObject initScheme : initSchemes) {
            long schemeId = initScheme.getLong("id");
            boolean useDimension = initScheme.getBoolean("usedimension");
            if (useDimension) {
                dimSchemeIds.add(schemeId);
            } else {
                noDimSchemeIds.add(schemeId);
            }
        }

        // The final filter selects progress rows where the scheme is dimension-based and the org
        // is orgId, or where the scheme is not dimension-based.
        QFilter dimenFilter = new QFilter("initialscheme", "in", dimSchemeIds)
                .and("org", "=", orgId);

        QFilter noDimenFilter = new QFilter("initialscheme", "in", noDimSchemeIds);
        DynamicObjectCollection progressColl =
                QueryServiceHelper.query("imic_progressunit", "initialschemeentryid",
                        new QFilter[] {dimenFilter.or(noDimenFilter)});
        // Any progress row for an entry id marks that initialization item complete; an empty
        // result leaves every item incomplete.
        Set<Long> initEntryIdSet = new HashSet<>(16);
        if (!CommonUtil.isNull(progressColl)) {
            initEntryIdSet = progressColl.stream().map(progress -> progress.getLong("initialschemeentryid"))
                    .collect(Collectors.toSet());
        }
        return prepareSchemeModels(initSchemeList, initEntryIdSet);
    }

    /**
     * 设置进度条
     */
    private static List<InitSchemeModel> prepareSchemeModels(List<DynamicObject> initSchemeList,
                                                             Set<Long> initEntryIdSet) {
        List<InitSchemeModel> initSchemeModels = new ArrayList<>(16);
        //根据应用分组,获取应用重复的应用id
        Map<String, Boolean> appIdRepetitionMap = initSchemeList.stream()
                .filter(scheme -> scheme.getDynamicObject("bizapp") != null)
                .collect(Collectors.groupingBy(scheme -> scheme.getDynamicObject("bizapp")
                        .getString("id"), Collectors.collectingAndThen(Collectors.counting(), count -> count > 1L)));

        for (DynamicObject initScheme : initSchemeList) {
            long schemeId = initScheme.getLong("id");
            String schemeNum = initScheme.getString("number");
            DynamicObject bizApp = initScheme.getDynamicObject("bizapp");
            String bizAppId = bizApp.getString("id");
            Boolean isRepetition = appIdRepetitionMap.get(bizAppId);
            String localeValue = initScheme.getLocaleString("name").getLocaleValue();
            String schemeName;
            // When an app has several schemes, the name is "App：Scheme" with a full-width colon,
            // so they can be told apart; otherwise the app name alone is used.
            if (isRepetition) {
                schemeName = bizApp.getString("name") + "\uff1a" + localeValue + "";
            } else {
                schemeName = bizApp.getString("name");
            }
            String defaultCaliber = initScheme.getString("defaultcaliber");
            // 口径为B时只统计必填项
            boolean showMustItems = "B".equals(defaultCaliber);
            // For the SRM app the business cloud name replaces whatever name was chosen above.
            if (SRM_APPID.equals(bizAppId)) {
                DynamicObject bizCloud = bizApp.getDynamicObject("bizcloud");
                schemeName = bizCloud.getString("name");
            }
            int schemeCompleteItemSize = 0;
            int schemeAllItemSize = 0;

            DynamicObjectCollection itemGroups = initScheme.getDynamicObjectCollection("itemgroup");
            List<InitStepModel> initStepModels = new ArrayList<>(itemGroups.size());
            // 初始化项分组
            int seq = 0;
            for (DynamicObject itemGroup : itemGroups) {
                InitStepModel initStepModel = new InitStepModel();
                String stepName = itemGroup.getString("stepname");
                DynamicObjectCollection items = itemGroup.getDynamicObjectCollection("imic_initentry_items");
                List<DynamicObject> enableItems = items.stream()
                        .filter(item -> item.getBoolean("itemenabled")).collect(Collectors.toList());
                // Groups with no enabled items produce no step and add nothing to the scheme
                // totals.
                if (enableItems.isEmpty()) {
                    continue;
                }
                // 必须项
                List<DynamicObject> allMustItems = enableItems.stream()
                        .filter(item -> item.getBoolean("initconfigmustset")).collect(Collectors.toList());
                List<Long> stepCompleteItems = new ArrayList<>(16);
                List<Long> stepMustCompleteItems = new ArrayList<>(16);
                // An enabled item is complete when its id appears in initEntryIdSet; must-set
                // items are also counted separately for caliber "B".
                for (DynamicObject item : enableItems) {
                    long itemId = item.getLong("id");
                    boolean mustSet = item.getBoolean("initconfigmustset");
                    if (initEntryIdSet.contains(itemId)) {
                        if (mustSet) {
                            stepMustCompleteItems.add(itemId);
                        }
                        stepCompleteItems.add(itemId);
                    }
                }
                seq++;
                int stepAllItemSize = showMustItems ? allMustItems.size() : enableItems.size();
                int stepCompleteItemSize = showMustItems ? stepMustCompleteItems.size() : stepCompleteItems.size();
                schemeAllItemSize += stepAllItemSize;
                schemeCompleteItemSize += stepCompleteItemSize;
                BigDecimal total = new BigDecimal(stepAllItemSize);
                BigDecimal complete = new BigDecimal(stepCompleteItemSize);
                // The ratio is rounded half-up to two decimals, scaled by 100, then truncated by
                // intValue; for example, 1 of 3 gives 0.33 and then 33, 2 of 3 gives 0.67 and then
                // 67, and a zero total gives 0.
                BigDecimal stepInitProgress = total.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                        : complete.divide(total, 2, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100));
                int stepProgress = stepInitProgress.intValue();
                // 只统计必填项且该步骤无必填项时，进度设置为100
                if (allMustItems.size() == 0 && showMustItems) {
                    stepProgress = 100;
                }
                // 0 maps to "wait", 100 to "finish", anything between to "process".
                String stepStatus = "process";
                if (stepProgress == 0) {
                    stepStatus = "wait";
                } else if (stepProgress == 100) {
                    stepStatus = "finish";
                }

                initStepModel.setSeq(seq);
                initStepModel.setStepName(stepName);
                initStepModel.setStepAllItemSize(stepAllItemSize);
                initStepModel.setStepCompleteItemSize(stepCompleteItemSize);
                initStepModel.setStepInitProgress(stepProgress);
                initStepModel.setStepStatus(stepStatus);
                initStepModels.add(initStepModel);
            }

            // Scheme progress comes from the summed item counts, not from the average of step
            // percentages; for example, steps at 1/1 and 0/3 give 1/4, which is 25, not 50.
            BigDecimal total = new BigDecimal(schemeAllItemSize);
            BigDecimal complete = new BigDecimal(schemeCompleteItemSize);
            BigDecimal schemeInitProgress = total.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                    : complete.divide(total, 2, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100));
            int schemeProgress = schemeInitProgress.intValue();
            // 只统计必填项且方案无必填项时，进度设置为100
            if (schemeAllItemSize == 0 && showMustItems) {
                schemeProgress = 100;
            }

            InitSchemeModel initSchemeModel = new InitSchemeModel();
            initSchemeModel.setSchemeId(schemeId);
            initSchemeModel.setSchemeName(schemeName);
            initSchemeModel.setSchemeNum(schemeNum);
            initSchemeModel.setInitProgress(schemeProgress);
            initSchemeModel.setInitStepModels(initStepModels);
            initSchemeModels.add(initSchemeModel);
        }
        return initSchemeModels;
    }
}
