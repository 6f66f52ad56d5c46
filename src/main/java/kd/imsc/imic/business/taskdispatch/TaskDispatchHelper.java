/*
 * Supports the task dispatch page by building a cloud, app and scheme tree, turning a clicked node
 * into a query filter, searching node text, updating labels, and working out which organizations
 * each task applies to. The tree search reads a serialized tree that the caller must already have
 * stored in the page cache under treenodecache. The search keeps its own state in the same cache:
 * the last search text, the position among its matches and the match list, so repeating a search
 * steps to the next match. The organization lookup intersects the current user's permitted
 * organizations with those of each scheme's organization views and assignment records.
 */
package kd.imsc.imic.business.taskdispatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imsc.imic.common.StringUtils;

public class TaskDispatchHelper {

    private static final String ROOTNODE = "rootNode";
    /**
     * These tag strings are stored as node data, and getNodeClickFilter reads them to tell which
     * level a clicked node is on.
     */
    private static final String CLOUD = "cloud";
    private static final String APP = "app";
    private static final String SCHEME = "scheme";
    /**
     * Page cache keys shared by the search methods: the position of the next match, the last
     * search text, the cached tree and the serialized matches.
     */
    private static final String SEARCH_TEXT_TIME = "searchText_time";
    private static final String SEARCH_TEXT = "searchText";
    private static final String TREE_NODE_CACHE = "treenodecache";
    private static final String SEARCH_DATA = "searchData";

    /**
     * 构建左侧树节点
     */
    public static TreeNode buildTreeNode(TreeNode root) {
        // 业务应用的初始化方案数据
        DynamicObjectCollection schemes = QueryServiceHelper.query("imic_initialscheme", "id,name,bizapp,bizapp.name",
                new QFilter[]{new QFilter("enable", "=", "1")});
        // 关联的业务应用数据
        List<String> appIdList = schemes.stream().map(scheme -> scheme.getString("bizapp")).collect(Collectors.toList());
        // Only apps referenced by an enabled scheme are loaded, so a cloud with no such app never
        // appears in the tree.
        DynamicObjectCollection appData = QueryServiceHelper.query("bos_devportal_bizapp", "id,name,number,bizcloud,bizcloud.name",
                new QFilter[]{new QFilter("id", "in", appIdList)});

        // Duplicate app ids keep the last row instead of throwing, as toMap would without the
        // merge function.
        Map<String, DynamicObject> appIdMap = appData.stream().collect(Collectors.toMap(app -> app.getString("id"), Function.identity(), (existing, replacement) -> replacement));

        // One map holds the nodes of all three levels keyed by id, so a cloud or app shared by
        // many schemes is created and attached once.
        Map<String, TreeNode> allNodeMap = new HashMap<>(16);
        // id、name、parentid
        for (DynamicObject scheme : schemes) {
            // 初始化方案基础信息
            String schemeId = scheme.getString("id");
            String schemeName = scheme.getString("name");
            // 获取关联业务应用
            String bizAppId = scheme.getString("bizapp");
            DynamicObject bizApp = appIdMap.get(bizAppId);
            // A scheme whose app is unset or no longer found has no place in the tree.
            if (bizApp == null) {
                continue;
            }

            String appId = bizApp.getString("id");
            String appName = bizApp.getString("name");
            String cldId = bizApp.getString("bizcloud");
            String cldName = bizApp.getString("bizcloud.name");
            // 层级树构建
            if (cldId != null && allNodeMap.get(cldId) == null) {
                // 云
                TreeNode cldNode = new TreeNode(ROOTNODE, cldId, cldName, CLOUD);
                allNodeMap.put(cldId, cldNode);
                root.addChild(cldNode);
            }
            if (appId != null && allNodeMap.get(appId) == null) {
                // 应用
                TreeNode appNode = new TreeNode(cldId, appId, appName, APP);
                allNodeMap.put(appId, appNode);
                // The app node is attached to its cloud through the map, so that cloud node must
                // already have been created on this or an earlier pass.
                allNodeMap.get(cldId).addChild(appNode);
            }
            if (schemeId != null && allNodeMap.get(schemeId) == null) {
                // 方案
                TreeNode schemeNode = new TreeNode(appId, schemeId, schemeName, SCHEME);
                allNodeMap.put(schemeId, schemeNode);
                allNodeMap.get(appId).addChild(schemeNode);
            }
        }

        return root;
    }

    /**
     * 根据树节点点击构建查询过滤器
     *
     * @param clickNode 点击节点
     * @return 查询过滤器
     */
    public static QFilter getNodeClickFilter(TreeNode clickNode) {
        // A null result means no filter; it is returned for a null node, a node without data, or
        // data that matches none of the three level tags.
        QFilter qFilter = null;
        if (Objects.nonNull(clickNode)) {
            Object nodeData = clickNode.getData();
            if (Objects.isNull(nodeData)) {
                return null;
            }
            String nodeDataStr = nodeData.toString();

            if (CLOUD.equalsIgnoreCase(nodeDataStr)) {
                qFilter = new QFilter("bizapp.bizcloud.id", "=", clickNode.getId());
            } else if (APP.equalsIgnoreCase(nodeDataStr)) {
                qFilter = new QFilter("bizapp.id", "=", clickNode.getId());
            } else if (SCHEME.equalsIgnoreCase(nodeDataStr)) {
                // Scheme ids are compared as numbers, so a scheme node id must be numeric text,
                // while cloud and app ids are passed as the stored string.
                qFilter = new QFilter("initscheme.id", "=", Long.valueOf(clickNode.getId()));
            }
        }
        return qFilter;
    }

    /**
     * 根据搜索框输入结果查询
     *
     * @param view 表单视图
     */
    public static void searchTreeText(IFormView view, String searchText) {
        IPageCache pageCache = view.getPageCache();
        TreeView treeView = view.getControl("treeview");
        String searchTextFormCache = pageCache.get(SEARCH_TEXT);
        String treeNodeCacheStr = pageCache.get(TREE_NODE_CACHE);
        // With no cached tree there is nothing to search, so the call ends without showing any
        // tip.
        if (StringUtils.isEmpty(treeNodeCacheStr)) {
            //如果树形节点数据为空，则直接返回
            return;
        }
        // 通过缓存中的数据拿到树形数结构
        TreeNode root = SerializationUtils.fromJsonString(treeNodeCacheStr, TreeNode.class);
        List<TreeNode> cloudNodes = root.getChildren();
        List<TreeNode> appNodes = new ArrayList<>(16);
        for (TreeNode cloudNode : cloudNodes) {
            if (cloudNode.getChildren() != null) {
                appNodes.addAll(cloudNode.getChildren());
            }
        }

        List<TreeNode> schemeNodes = new ArrayList<>(16);
        for (TreeNode appNode : appNodes) {
            if (appNode.getChildren() != null) {
                schemeNodes.addAll(appNode.getChildren());
            }
        }

        // Nodes are listed level by level, root first, then clouds, apps and schemes, so the first
        // match is the highest-level one and repeats move down the levels.
        List<TreeNode> allNode = new ArrayList<>(16);
        allNode.add(root);
        allNode.addAll(cloudNodes);
        allNode.addAll(appNodes);
        allNode.addAll(schemeNodes);

        if (searchText.equals(searchTextFormCache)) {
            // 关键字相同,则命中pagecache
            searchByPageCache(view, treeView);
        } else {
            // 关键字不同,从第一个开始命中
            List<TreeNode> matchedNodes = new ArrayList<>(16);
            for (TreeNode node : allNode) {
                // Matching is a plain substring test on the node text, so it is case-sensitive and
                // any node, the root included, can match.
                if (node.getText().contains(searchText)) {
                    matchedNodes.add(node);
                }
            }
            if (matchedNodes.isEmpty()) {
                view.showTipNotification(String.format(ResManager.loadKDString("不存在与“%s”的相关数据。", "TaskDispatchHelper_0", "imsc-imic-platform"), searchText));
            } else {
                // The first match is focused and the search state is reset; position 1 tells the
                // next identical search to show the second match.
                TreeNode focusNode = matchedNodes.get(0);
                treeView.focusNode(focusNode);
                treeNodeClick(view, focusNode.getId());
                treeView.expand(focusNode.getParentid());
                pageCache.put(SEARCH_TEXT, searchText);
                pageCache.put(SEARCH_TEXT_TIME, "1");
                pageCache.put(SEARCH_DATA, SerializationUtils.toJsonString(matchedNodes));
            }
        }

    }


    /**
     * 根据pagecache搜索
     *
     * @param view
     * @param treeView
     */
    private static void searchByPageCache(IFormView view, TreeView treeView) {
        IPageCache pageCache = view.getPageCache();
        String searchTextTimeString = pageCache.get(SEARCH_TEXT_TIME);
        // The stored position is the index of the next match to show, and it falls back to 1 when
        // missing. With matches [A, B, C], a first search shows A, and repeats show B (position
        // becomes 2) and C (3). Since 3 is not below the size, the next repeat shows A again and
        // resets the position to 1.
        int searchTextTime = 1;
        if (StringUtils.isNotBlank(searchTextTimeString)) {
            searchTextTime = Integer.parseInt(searchTextTimeString);
        }
        String searchDataString = pageCache.get(SEARCH_DATA);
        if (searchDataString != null) {
            List<TreeNode> listFormCache = SerializationUtils.fromJsonStringToList(searchDataString, TreeNode.class);
            if (!listFormCache.isEmpty()) {
                // 如果搜索次数 > 数据集合  从头开始搜索
                if (listFormCache.size() > searchTextTime) {
                    TreeNode focusNode = listFormCache.get(searchTextTime);
                    treeView.focusNode(focusNode);
                    treeNodeClick(view, focusNode.getId());
                    treeView.expand(focusNode.getParentid());
                    pageCache.put(SEARCH_TEXT_TIME, String.valueOf(searchTextTime + 1));
                } else {
                    TreeNode focusNode = listFormCache.get(0);
                    treeView.focusNode(focusNode);
                    treeNodeClick(view, focusNode.getId());
                    treeView.expand(focusNode.getParentid());
                    pageCache.put(SEARCH_TEXT_TIME, "1");
                }
            }
        }
    }

    /**
     * Rebuilds the tree from the page cache on every call, looks the node up in it, and focuses
     * and expands it by id; without a cached tree it does nothing.
     */
    private static void treeNodeClick(IFormView view, String nodeId) {
        IPageCache pageCache = view.getPageCache();
        String treeNodeCacheStr = pageCache.get(TREE_NODE_CACHE);
        if (StringUtils.isEmpty(treeNodeCacheStr)) {
            //如果树形节点数据为空，则直接返回
            return;
        }
        //通过缓存中的数据拿到树形数结构
        TreeNode root = SerializationUtils.fromJsonString(treeNodeCacheStr, TreeNode.class);
        TreeNode checkedNode = root.getTreeNode(nodeId, 10);
        TreeView tree = view.getControl("treeview");
        tree.focusNode(checkedNode);
        tree.expand(nodeId);
    }


    /**
     * 设置label组显示的文字
     *
     * @param view     视图
     * @param labelKey label组：key
     * @param labelVal label组：text
     */
    public static void setLabelVal(IFormView view, String labelKey, String labelVal) {
        // The text is set both on the live control and in the control metadata under the key text.
        Label label = view.getControl(labelKey);
        label.setText(labelVal);
        Map<String, Object> map = new HashMap<>(1);
        map.put("text", labelVal);
        view.updateControlMetadata(labelKey, map);
    }


    /**
     * 设置label组显示的字体颜色
     *
     * @param view      视图
     * @param labelKey  label组：key
     * @param colorCode label组：forceColor
     */
    public static void setLabelForceColor(IFormView view, String labelKey, String colorCode) {
        // Only the metadata key fc is changed; the control object itself is left as it is.
        Map<String, Object> map = new HashMap<>(1);
        map.put("fc", colorCode);
        view.updateControlMetadata(labelKey, map);
    }


    /**
     * 设置label组的提示
     *
     * @param view     视图
     * @param labelKey label组：key
     * @param tip      label组：Tips
     */
    public static void setLabelTip(IFormView view, String labelKey, String tip) {
        // The tip is added to the control as a text-type Tips object and is also stored as plain
        // text in the metadata under tips.
        Tips tips = new Tips();
        tips.setContent(new LocaleString(tip));
        tips.setType("text");
        Label label = view.getControl(labelKey);
        label.addTips(tips);
        Map<String, Object> map = new HashMap<>(1);
        map.put("tips", tip);
        view.updateControlMetadata(labelKey, map);
    }

    /**
     * 获取检查任务的申请组织
     */
    public static Map<Long, List<Long>> getTaskApplyOrgMap(Set<DynamicObject> initSchemes) {
        // Maps each task id to the organizations it applies to. Only schemes with usedimension set
        // contribute, so tasks of other schemes are absent and get null from the result.
        Map<Long, List<Long>> taskApplyOrgMap = new HashMap<>(16);

        long currUserId = RequestContext.get().getCurrUserId();
        // The permitted organizations are read once for the current user and used for every
        // scheme.
        HasPermOrgResult permOrgResult = PermissionServiceHelper.getUserHasPermOrgs(currUserId, true);
        List<Long> hasPermOrgs = permOrgResult.getHasPermOrgs();

        List<Long> schemeIdList = initSchemes.stream().map(scheme -> scheme.getLong("id")).collect(Collectors.toList());
        // A scheme with no assignment record is absent from this map, which later gives a null
        // assignment list.
        Map<Long, List<Long>> assignOrgMap = getAssignOrgMap(schemeIdList);


        for (DynamicObject scheme : initSchemes) {
            long schemeId = scheme.getLong("id");
            boolean useDimension = scheme.getBoolean("usedimension");
            if (!useDimension) {
                continue;
            }
            // 按照规则，对所有组织进行筛选
            boolean isAllUse = scheme.getBoolean("isalluse");
            List<String> viewTypeNumberList = getViewTypeNumberList(scheme);

            // 比较只查询一次，避免重复执行
            List<Long> assignOrgList = assignOrgMap.get(schemeId);
            // 默认与权限范围取交集
            List<Long> orgIds = getOrgIdsByOrgViewNumbers(hasPermOrgs, viewTypeNumberList, assignOrgList, isAllUse);
            DynamicObjectCollection groups = scheme.getDynamicObjectCollection("itemgroup");
            for (DynamicObject group : groups) {
                DynamicObjectCollection entryItems = group.getDynamicObjectCollection("imic_initentry_items");
                for (DynamicObject entryItem : entryItems) {
                    long taskId = entryItem.getLong("id");
                    // Each task gets its own copy, since orgIds may be the permitted-organization
                    // list itself and is shared by all tasks of the scheme; a task id seen again
                    // in a later scheme overwrites the earlier entry.
                    taskApplyOrgMap.put(taskId, new ArrayList<>(orgIds));
                }
            }

        }


        return taskApplyOrgMap;
    }

    /**
     * Collects the number of each organization view type selected on the scheme; a missing or
     * empty selection gives an empty list.
     */
    private static List<String> getViewTypeNumberList(DynamicObject scheme) {
        List<String> orgViewTypeNumberList = new ArrayList<>(10);
        DynamicObjectCollection mulOrgViewType = scheme.getDynamicObjectCollection("mulorgviewtype");
        if (mulOrgViewType != null && !mulOrgViewType.isEmpty()) {
            mulOrgViewType.forEach(viewType -> orgViewTypeNumberList.add(viewType.getDynamicObject("fbasedataid").getString("fnumber")));
        }
        return orgViewTypeNumberList;
    }


    /**
     * Keeps the permitted organizations that belong to one of the given organization views, in the
     * order of hasPermOrgs. With no view types, the permitted list itself is returned unfiltered.
     * For example, permitted [1, 2, 3] and view organizations [2, 3, 4] give [2, 3].
     */
    private static List<Long> getOrgIdsByOrgViewNumbers(List<Long> hasPermOrgs, List<String> orgViewTypeNumberList, List<Long> assignOrgList, boolean allUse) {
        if (orgViewTypeNumberList.isEmpty()) {
            return hasPermOrgs;
        }

        // 根据视图范围，查询组织
        QFilter viewTypeFilter = new QFilter("number", "in", orgViewTypeNumberList);
        DynamicObjectCollection orgViewSchema = QueryServiceHelper.query("bos_org_viewschema", "id", viewTypeFilter.toArray());
        // View numbers are first turned into view schema ids, and organizations are then matched
        // through their structure's view.
        QFilter viewFilter = new QFilter("structure.view", "in", orgViewSchema.stream().map(viewSchema -> viewSchema.get("id")).collect(Collectors.toList()));
        // 非全部使用时，限定在分配组织范围内
        if (!allUse && assignOrgList != null && !assignOrgList.isEmpty()) {
            viewFilter.and(new QFilter("id", "in", assignOrgList));
        }

        List<Object> orgIds = QueryServiceHelper.queryPrimaryKeys("bos_org", viewFilter.toArray(), null, -1);
        // List<Object> 转 List<Long>后再返回
        List<Long> matchedOrgIds = orgIds.stream()
                .filter(Long.class::isInstance)
                .map(Long.class::cast)
                .collect(Collectors.toList());
        return hasPermOrgs.stream().filter(matchedOrgIds::contains).collect(Collectors.toList());
    }


    /**
     * Groups the assignment records' organization ids by scheme id; duplicates are kept, and a
     * scheme with no record has no entry.
     */
    private static Map<Long, List<Long>> getAssignOrgMap(List<Long> schemeIds) {
        QFilter allotSchemeFilter = new QFilter("initialscheme", "in", schemeIds);
        String selectFields = String.join(",", "initialscheme", "org");
        DynamicObjectCollection assignRecords = QueryServiceHelper.query("imic_assignrecord", selectFields, allotSchemeFilter.toArray());
        return assignRecords.stream().collect(Collectors.groupingBy(assignrecord -> assignrecord.getLong("initialscheme"), Collectors.mapping(assignrecord -> assignrecord.getLong("org"), Collectors.toList())));
    }
}
