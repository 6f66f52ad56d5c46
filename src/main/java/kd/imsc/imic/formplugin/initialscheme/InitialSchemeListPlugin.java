/*
 * Runs the initial-scheme list beside a tree of clouds and apps. The tree comes from
 * BizAppServiceHelp, is serialized into the page cache, and that cached copy is what node clicks,
 * searches and list-row clicks look up. Checks run in beforeDoOperation and forms open in
 * afterDoOperation. Reset, enable, delete and dimension de-allotment first ask for confirmation,
 * park the ids they need in the page cache, and finish in confirmCallBack. Dimension allotment
 * caches the scheme, app, dimension type and key type, opens a modal F7 list, diffs the returned
 * selection in closedCallBack, and writes assign records in one new transaction.
 */
package kd.imsc.imic.formplugin.initialscheme;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.imbd.formplugin.AbstractImbdBdTreeListPlugin;
import kd.imsc.imic.business.ShowFormHelper;
import kd.imsc.imic.business.taskdispatch.TaskDispatchHelper;
import kd.imsc.imic.common.CommonUtil;
import kd.imsc.imic.common.ImicBizException;
import kd.imsc.imic.common.InitIalSchemeHelper;
import kd.imsc.imic.common.LockUtils;
import kd.imsc.imic.common.StringUtils;
import kd.imsc.imic.common.taskdispatch.TaskDispatchConst;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @description 初始化方案列表插件
 */
public class InitialSchemeListPlugin extends AbstractImbdBdTreeListPlugin implements TreeNodeClickListener {

    /**
     * Only used to log the cause when updateAllotRecords fails and rolls back.
     */
    private static final Log logger = LogFactory.getLog(InitialSchemeListPlugin.class);

    /**
     * 云
     */
    private static final String						CLOUD						= "CLOUD";
    /**
     * 应用类型
     */
    private static final String						APP							= "APP";
    /**
     * 分配维度
     */
    private static final String						ALLOT_DIMENSIONALITY		= "allotdimensionality";
    /**
     * 查看进度
     */
    private static final String						VIEW_PRO					= "viewpro";
    /**
     * 预览
     */
    private static final String						PREVIEW						= "preview";
    /**
     * 树控件标识
     */
    private static final String						CTRL_TREEVIEW				= "treeview";
    /**
     * 页面缓存树节点key
     */
    private static final String						TREE_NODE_CACHE				= "treenodecache";
    /**
     * 搜索次数key
     */
    private static final String						SEARCH_TEXT_TIME			= "searchText_time";
    /**
     * 重置回调标识
     */
    private static final String						RESET_SETTING_CONFIRM		= "resetsetting_confirm";
    /**
     * 分配回调标识
     */
    private static final String						DIMENSION_CLOSE_BACK		= "dimensionCloseBack";
    /**
     * 已分配维度数据Id的缓存key
     */
    private static final String						ALLOT_FOR_DIMENSION_DATA	= "allotForDimensionData";
    /**
     * 重置进度
     */
    private static final String						RESETSETTING				= "resetsetting";
    /**
     * 分配维度
     */
    private static final String						ALLOTDIMENSIONALITY			= "allotdimensionality";
    /**
     * 启用时确认标识。
     */
    private static final String						ENABLE_CONFIRM				= "enableConfirm";
    /**
     * 删除时确认标识。
     */
    private static final String						DELETE_CONFIRM				= "deleteConfirm";
    /**
     * 删除完成任务项
     */
    private static final String						DELETE_COMPLETE_UNIT		= "deleteCompleteUnit";
    /**
     * 维度字段
     */
    private static final String						DIMENSIONID					= "dimension";

    /**
     * Registers this plugin as a click listener on the tree so clicks reach
     * treeNodeClick(TreeNodeEvent). The null check skips registration on forms that have no
     * "treeview" control.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getControl(CTRL_TREEVIEW);
        if (treeView != null) {
            treeView.addTreeNodeClickListener(this);
        }
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // Hides the new, edit and delete buttons of the tree toolbar, because the nodes are
        // platform clouds and apps and are not edited here.
        this.getView().setVisible(Boolean.FALSE, "btnnew", "btnedit", "btndel");
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Sets up the bill form opened from the list. The focus node comes from the current
        // tree-model id, looked up in the cached tree.
        super.beforeShowBill(e);
        // 在初始化方案列表中，只是预览，不会进行修改
        TreeNode focusNode = this.getFocusNode();
        // getFocusNode returns null when the current node id is not found within the cached tree,
        // and then nothing is changed.
        if (Objects.isNull(focusNode)){
            return;
        }
        Object nodeData = focusNode.getData();
        // App nodes carry "APP" as data, compared ignoring case. Their node id is handed to the
        // bill as the "bizapp" custom parameter, so a scheme added under an app can start with
        // that app.
        if (nodeData != null && APP.equalsIgnoreCase(nodeData.toString())) {
            e.getParameter().setCustomParam("bizapp", focusNode.getId());
        }
        // Any open except add-new is forced into view state. An edit request therefore opens
        // read-only.
        if (!OperationStatus.ADDNEW.equals(e.getParameter().getStatus())) {
            // 非新增情况下，全部设置为查看态
            e.getParameter().setStatus(OperationStatus.VIEW);
        }

    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
    	// Fills the tree and writes TREE_NODE_CACHE. search, getFocusNode, treeNodeClick and
    	// listRowClick all deserialize that entry and need it to exist.
    	super.afterCreateNewData(e);
    	this.buildRootNode();
    }

    
    @Override
    public void itemClick(ItemClickEvent evt) {
    	String itemKey = evt.getItemKey();
    	// 刷新
    	if("tblrefresh".equals(itemKey)) {
    		// Refresh rebuilds the tree and recaches it. It then clears the list selection and
    		// redraws the list, so old row picks do not carry over.
    		this.buildRootNode();
    		BillList billList = this.getView().getControl("billlistap");
    		billList.clearSelection();
    		this.getView().updateView("billlistap");
    	}
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        // Only the "bizapp.id" filter field gets an extra condition. Its F7 leaves out apps whose
        // type is "2".
        if ("bizapp.id".equals(fieldName)) {
            QFilter filter = new QFilter("type", "!=", "2");
            args.getQfilters().add(filter);
        }
    }

    /**
     * 构建应用根节点
     * 
     * @return 云应用树根节点
     */
    private TreeNode buildRootNode() {
        // Fetches the cloud/app tree, moves its top-level children under the tree model's root,
        // pushes that root to the view, and serializes it into the page cache. search expects
        // exactly two levels below the root: clouds, then apps under each cloud.
        TreeView treeView = this.getControl(CTRL_TREEVIEW);
        // 云应用
        TreeNode rootNode = BizAppServiceHelp.getSubsysTree(null, null, null, "app", true, true, false);
        // 根节点
        TreeNode sysRoot = this.getTreeModel().getRoot();
        // The root is opened so the cloud level shows without a click.
        sysRoot.setIsOpened(true);
        // The root is kept by the tree model, so its old children go before a refresh adds them again.
        sysRoot.setChildren(new ArrayList<>());
        // Only the children of the fetched tree are attached. The fetched root node itself is not
        // shown; the model's own root takes its place.
        sysRoot.addChildren(rootNode.getChildren());
        // The node is first added and then updated, so the view shows the new child list even when
        // the root already exists in the control.
        treeView.addNode(sysRoot);
        treeView.updateNode(sysRoot);
        // 包含所有节点
        this.getPageCache().put(TREE_NODE_CACHE, SerializationUtils.toJsonString(sysRoot));
        // Both callers ignore this value. The cached JSON copy is what the other methods read.
        return rootNode;
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // Searches node text in the cached tree, not in the live control. Entering the same text
        // again walks through the matches of the previous search.
        TreeView treeView = this.getControl(CTRL_TREEVIEW);
        String searchText = searchEnterEvent.getText();
        // 上一次搜索的文字
        String searchTextFormCache = this.getPageCache().get("searchText");
        // The tree is taken from the page cache, so afterCreateNewData must have run before the
        // first search.
        String treeNodeFromCache = this.getPageCache().get(TREE_NODE_CACHE);
        TreeNode root = SerializationUtils.fromJsonString(treeNodeFromCache, TreeNode.class);
        // 云
        List<TreeNode> cloudNode = root.getChildren();
        // Collects the grandchildren of the root, i.e. the apps. Nodes deeper than that level are
        // not searched.
        List<TreeNode> appNode = new ArrayList<>();
        // 应用
        for (TreeNode tn : cloudNode) {
            // A cloud with no children is skipped rather than adding a null list.
            if (tn.getChildren() != null) {
                appNode.addAll(tn.getChildren());
            }
        }
        // 全部节点
        List<TreeNode> allNode = new ArrayList<>();
        // Search order is the root, then every cloud, then every app. The first hit in this order
        // is the one focused first.
        allNode.add(root);
        allNode.addAll(cloudNode);
        allNode.addAll(appNode);

        // On the first search the cache holds no text, equals is false, and a fresh search runs.
        if (searchText.equals(searchTextFormCache)) {
            this.searchByPageCache(treeView);
        } else {
            List<TreeNode> list = new ArrayList<>();
            for (TreeNode node : allNode) {
                // String.contains makes this a case-sensitive substring match. For example, "Fin"
                // matches "Finance" but not "finance".
                if (node.getText().contains(searchText)) {
                    list.add(node);
                }
            }
            // With no match only a tip is shown. The previous search text, index and results stay
            // cached.
            if (list.isEmpty()) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("不存在与“%s”的相关数据", "InitialSchemeListPlugin_0", "imsc-imic-platform"), searchText));
            } else {
                // The first match is focused now, so index 0 has been shown. The stored index "1"
                // makes a repeat of the same text show the second match next.
                TreeNode focusNode = list.get(0);
                treeView.focusNode(focusNode);
                this.treeNodeClick(focusNode.getId());
                // The parent is expanded so the focused node is visible even when its cloud was
                // collapsed.
                treeView.expand(focusNode.getParentid());
                this.getPageCache().put("searchText", searchText);
                this.getPageCache().put(SEARCH_TEXT_TIME, "1");
                // The full match list is cached as JSON so searchByPageCache can cycle through it
                // without scanning the tree again.
                this.getPageCache().put("searchData", SerializationUtils.toJsonString(list));
            }
        }

    }

    /**
     * 由于缓存中存在树节点，当再进行搜索时，指定上一次搜索相同文字的循环搜索结果中的下一个；否则指定第一个
     * 
     * @param treeView
     */
    private void searchByPageCache(TreeView treeView) {
        // 下一次搜索显示的索引
        int searchTextTime;
        // Reads which cached match to show next. When the index entry is missing or blank, it
        // starts at 1.
        String searchTextTimeString = this.getPageCache().get(SEARCH_TEXT_TIME);
        if (StringUtils.isNotBlank(searchTextTimeString)) {
            searchTextTime = Integer.parseInt(searchTextTimeString);
        } else {
            searchTextTime = 1;
        }
        String searchDataString = this.getPageCache().get("searchData");
        // Without cached results, for example after a search that found nothing, the repeated
        // search does nothing.
        if (searchDataString != null) {
            List<TreeNode> listFormCache = SerializationUtils.fromJsonStringToList(searchDataString, TreeNode.class);
            if (listFormCache.isEmpty()) {
                return;
            } else if (listFormCache.size() > searchTextTime) {
                TreeNode focusNode = listFormCache.get(searchTextTime);
                treeView.focusNode(focusNode);
                this.treeNodeClick(focusNode.getId());
                treeView.expand(focusNode.getParentid());
                // Stores the next index to show, one past the match shown now.
                this.getPageCache().put(SEARCH_TEXT_TIME, String.valueOf(searchTextTime + 1));
            } else {
                TreeNode focusNode = listFormCache.get(0);
                treeView.focusNode(focusNode);
                this.treeNodeClick(focusNode.getId());
                treeView.expand(focusNode.getParentid());
                // Wraps to the first match and resets to 1 so the cycle starts over.
                this.getPageCache().put(SEARCH_TEXT_TIME, "1");
            }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The event id is turned into a string and handed to the private method, which also serves
        // the search path.
        String nodeId = evt.getNodeId().toString();
        this.treeNodeClick(nodeId);
    }
    
    /**
     * 单击行联动树结构变更
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
    	// 当前选中行的信息,包含实体ID、PK、单据状态
    	BillList list = this.getView().getControl("billlistap");
        // Makes the tree follow the list. Clicking a scheme row moves the tree focus to that
        // scheme's app.
        ListSelectedRow info = list.getCurrentSelectedRowInfo();
        if (info != null) {
        	// Only applies when the list is shown in the "bos_treelist" form.
        	String currentPageCode = this.getView().getFormShowParameter().getFormId();
			if(("bos_treelist").equals(currentPageCode)) {
				// 获取pk主键
	        	Object pk = info.getPrimaryKeyValue();
	        	// 获取应用id、将应用移动到应用树选中位置
	        	DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(pk,"imic_initialscheme","id,number,bizapp");
				// The app's primary key is used as the tree node id, which matches how app nodes
				// are looked up in the cached tree.
				String treeNodeId = ((DynamicObject) scheme.get("bizapp")).get("id").toString();
				String treeNodeFromCache = this.getPageCache().get(TREE_NODE_CACHE);
				TreeNode root = SerializationUtils.fromJsonString(treeNodeFromCache, TreeNode.class);
				// This lookup is called without the depth argument that getFocusNode and
				// treeNodeClick pass.
				TreeNode treeNode = root.getTreeNode(treeNodeId);
				// The model's current node id is set as well as the view focus. getFocusNode, and
				// through it nodeClickFilter and beforeShowBill, read that id.
				this.getTreeModel().setCurrentNodeId(treeNodeId);
				this.getTreeListView().getTreeView().focusNode(treeNode);
			}
		}
    }

    /**
     * 树节点过滤条件
     */
    @Override
    protected QFilter nodeClickFilter() {
        // Builds the list filter from the focused node. Cloud nodes filter on the app's cloud
        // name. Every other node with data filters on the app name, matching by node text, not by
        // id.
        TreeNode focusNode = this.getFocusNode();
        QFilter qFilter = null;
        if (Objects.nonNull(focusNode)) {
            Object nodeData = focusNode.getData();
            // A node without data, or no focused node at all, yields null, and buildTreeListFilter
            // then adds nothing.
            if (Objects.isNull(nodeData)) {
                return null;
            }
            if (CLOUD.equalsIgnoreCase(nodeData.toString())) {
                qFilter = new QFilter("bizapp.bizcloud.name", "=", focusNode.getText());
            } else {
                qFilter = new QFilter("bizapp.name", "=", focusNode.getText());
            }
        }
        return qFilter;
    }

    /**
     * 获取当前控件选择树节点
     * 
     * @return 当前选中的树节点
     */
    private TreeNode getFocusNode() {
        // The cached tree is deserialized on every call, so it reflects the last buildRootNode,
        // not later changes made in the control. The lookup is bounded to depth 10.
        Object currentNodeId = this.getTreeModel().getCurrentNodeId();
        TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(TREE_NODE_CACHE), TreeNode.class);
        return root.getTreeNode((String) currentNodeId, 10);
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        // When a node filter exists it is added and the event is marked cancelled. With no filter
        // the event passes through unchanged.
        QFilter filter = this.nodeClickFilter();
        if (filter != null) {
            e.addQFilter(filter);
            e.setCancel(true);
        }
    }

    /**
     * 树节点单击事件
     * 
     * @param nodeId 节点Id
     */
    private void treeNodeClick(String nodeId) {
        // Focuses and expands the node in the view. The node object comes from the cached tree,
        // looked up by id.
        TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(TREE_NODE_CACHE), TreeNode.class);
        TreeNode checkedNode = root.getTreeNode(nodeId, 10);
        TreeView tree = this.getControl(CTRL_TREEVIEW);
        tree.focusNode(checkedNode);
        tree.expand(nodeId);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Validates the operation before it runs. Cancelling args stops the platform operation, so
        // afterDoOperation does not act on it.
        super.beforeDoOperation(args);
        // Only operations raised by an AbstractOperate are checked. Other sources pass through
        // untouched.
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String opKey = operate.getOperateKey();
            ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
            // 分配维度 校验所选应用中没有其它已启用且全局共享的方案
            if (StringUtils.equals(ALLOTDIMENSIONALITY, opKey)) {
                // Allotment needs exactly one row: zero rows are rejected here as well as several,
                // because allotDimension reads row 0.
                if (listSelectedRows.size() != 1) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("只能选择一条数据执行该操作。", "InitialSchemeListPlugin_1", "imsc-imic-platform"));
                    args.setCancel(true);
                    return;
                }
                // Checks whether another enabled, globally shared scheme in the same app blocks
                // the allotment.
                boolean verify = this.schemeAllotValidate(listSelectedRows.get(0).getPrimaryKeyValue());
                if (!verify) {
                    args.setCancel(true);
                }
            } else if (StringUtils.equals(VIEW_PRO, opKey)) {
                // Progress viewing rejects more than one row only. An empty selection is not
                // rejected here.
                if (listSelectedRows.size() > 1) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("只能选择一条数据执行该操作。", "InitialSchemeListPlugin_1", "imsc-imic-platform"));
                    args.setCancel(true);
                }
                // 点击预览，只能选中一行
            } else if (StringUtils.equals(PREVIEW, opKey) || StringUtils.equals("todispatch", opKey) || StringUtils.equals("todispatchrecord", opKey)) {
                // Preview, dispatch and dispatch-record views share the rule of at most one
                // selected row.
                if (listSelectedRows.size() > 1) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("只能选择一条数据执行该操作。", "InitialSchemeListPlugin_1", "imsc-imic-platform"));
                    args.setCancel(true);
                    return;
                }
                // 任务下达，方案必须已启用
                if (StringUtils.equals("todispatch", opKey)) {
                    // Dispatch needs the scheme to be enabled. The enable flag is read fresh from
                    // the database, not from the list row.
                    Object schemeId = listSelectedRows.get(0).getPrimaryKeyValue();
                    QFilter[] schemeFilter =new QFilter[] {new QFilter("id", "=", schemeId)};
                    DynamicObject scheme = QueryServiceHelper.queryOne("imic_initialscheme", "id, name,number,enable", schemeFilter);
                    boolean isEnable = scheme.getBoolean("enable");
                    if (!isEnable) {
                        this.getView().showTipNotification(ResManager.loadKDString("方案已被禁用，不允许进行任务下达，请先启用。", "InitialSchemeListPlugin_21", "imsc-imic-platform"));
                        args.setCancel(true);
                        return;
                    }
                }
                // 点击任务下达记录，方案记录必须存在
                if (StringUtils.equals("todispatchrecord", opKey)) {
            		// The dispatch-record view needs at least one record that references the
            		// scheme. One hit is enough, so queryOne is used.
            		Object[] primaryKeyValues = listSelectedRows.getPrimaryKeyValues();
					Object schemeId = primaryKeyValues[0];
					QFilter filter = new QFilter("initscheme.id","=",schemeId);
					DynamicObject record = QueryServiceHelper.queryOne("imic_taskdispatchrecord", "id", filter.toArray());
					if(record==null) {
						this.getView().showTipNotification(ResManager.loadKDString("所选方案没有任务下达记录。", "InitialSchemeListPlugin_18", "imsc-imic-platform"));
						args.setCancel(true);
					}
                }
                // 重置进度，确认后删除对应的记录
            } else if (RESETSETTING.equals(opKey)) {
                // Reset is cancelled in every case. The progress units are deleted only in
                // confirmCallBack after the user confirms.
                String tip = ResManager.loadKDString("将重置所选方案初始进度，请确认是否清空所有任务项完成记录？", "InitialSchemeListPlugin_2", "imsc-imic-platform");
                this.getView().showConfirm(tip, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(RESET_SETTING_CONFIRM, this));
                args.setCancel(true);
            } else if ("enable".equals(opKey)) {
                // 只能选中一条启用数据
                if (listSelectedRows.size() > 1) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("只能选择一条数据执行该操作。", "InitialSchemeListPlugin_1", "imsc-imic-platform"));
                    args.setCancel(true);
                    return;
                }
                Object[] primaryKeyValues = listSelectedRows.getPrimaryKeyValues();
                // A false result cancels the operation. enableValidate may have opened a
                // confirmation that runs the enable later.
                boolean verify = this.enableValidate(primaryKeyValues[0]);
                if (!verify) {
                    args.setCancel(true);
                }
            } else if (StringUtils.equals("delete", opKey)) {
                // 删除的方案存在已分配或者标记有已完成
                boolean deleteConfirm = this.deleteConfirm(listSelectedRows);
                if (!deleteConfirm) {
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * 删除时方案。
     * <p>如果方案已经被分配，或者存在任务下达记录，则需要提示用户是否需要直接删除</p>
     *
     * @param listSelectedRows 当前选择的行
     * @return 返回 true 则直接走服务端删除，否则中断操作
     */
    private boolean deleteConfirm(ListSelectedRowCollection listSelectedRows) {
    	// Loads every selected scheme and collects the names of those for which existSchemeRecord
    	// reports records. The ids of all selected schemes are kept, not only the flagged ones.
    	QFilter qFilter = new QFilter("id", "in", listSelectedRows.getPrimaryKeyValues());
    	DynamicObjectCollection selectScheme = QueryServiceHelper.query("imic_initialscheme", "id,name", qFilter.toArray());
    	StringBuilder schemeNames = new StringBuilder();
    	List<Object> idList = new ArrayList<>(10);
    	for (DynamicObject oneScheme : selectScheme) {
    		boolean existSchemeRecord = InitIalSchemeHelper.existSchemeRecord(oneScheme.get("id"));
    		if (existSchemeRecord){
				schemeNames.append(oneScheme.get("name")).append(',');
			}
    		idList.add(oneScheme.get("id"));
		}
		if (schemeNames.length() > 0 ){
    		// Drops the trailing comma. For example, "A,B," becomes "A,B".
    		schemeNames.deleteCharAt(schemeNames.lastIndexOf(","));
			String showTip = String.format(ResManager.loadKDString("方案[%s]已分配/已存在任务标记完成/已有任务下达记录，是否确认删除？",
					"InitialSchemeListPlugin_3", "imsc-imic-platform"), schemeNames);
			IFormView view = this.getView();
			// Without a view no confirmation can be shown, so the delete is cancelled.
			if (view == null) {
				return false;
			}else {
				view.showConfirm(showTip, MessageBoxOptions.OKCancel
				, new ConfirmCallBackListener(InitialSchemeListPlugin.DELETE_CONFIRM, this));
				// All selected ids are cached, so after confirmation confirmCallBack deletes the
				// whole selection, not just the flagged schemes.
				view.getPageCache().put("deleteSchemeList", JSON.toJSONString(idList));
				return false;
			}
		}else {
			return true;
		}

    }


    /**
     * 启用前校验
     * @param selectedRowId 请传入数据Id
     * @return boolean 是否继续执行启用
     */
    private boolean enableValidate(Object selectedRowId) {
        // Returns false both when enabling is refused and when it is postponed to a confirmation.
        DynamicObject selectScheme = InitIalSchemeHelper.getInitialScheme(selectedRowId);
        boolean enable = selectScheme.getBoolean("enable");
        // An already enabled scheme is rejected with a tip.
        if (enable) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("数据已为可用状态", "InitialSchemeListPlugin_16", "imsc-imic-platform"));
            return false;
        }
        // 未使用维度时，同应用下存在其他方案需用户确认
        boolean useDimension = selectScheme.getBoolean("usedimension");
        // Schemes that use a dimension skip this check and enable directly. Otherwise the query
        // looks for any other scheme of the same app, enabled or not, excluding this one.
        if (!useDimension) {
            QFilter qFilter = new QFilter("bizapp", "=", selectScheme.getDynamicObject("bizapp").getPkValue());
            qFilter.and(new QFilter("id", "not in", selectScheme.getPkValue()));
            boolean exists = QueryServiceHelper.exists("imic_initialscheme", qFilter.toArray());
			// With no other scheme in the app there is nothing to confirm, and the normal enable
			// proceeds.
			if (!exists) {
				return true;
			}
			String tips = ResManager.loadKDString("将禁用当前应用下其他初始化方案，请确认是否继续。", "InitialSchemeListPlugin_8",
					"imsc-imic-platform");
			this.getView().showConfirm(tips, MessageBoxOptions.OKCancel
					, new ConfirmCallBackListener(InitialSchemeListPlugin.ENABLE_CONFIRM, this));
			// The id is parked for schemeEnableConfirm, which runs the enable operation itself
			// after the user agrees.
			getPageCache().put("enableSchemeId", selectScheme.getPkValue().toString());
			return false;
		}
		return true;
    }

    /**
     * 分配维度校验，校验所选择方案应用下其它方案中没有启用的全局共享方案
     * @param schemeId 方案ID
     * @return 返回 true 可以执行分配，false 不能进行分配。
     */
    private boolean schemeAllotValidate(Object schemeId) {
        // 根据应用进行查询是否在已存在启用的全局共享的初始化方案，加载所选应用已启用且全局共享的方案
        DynamicObject initialScheme = QueryServiceHelper.queryOne("imic_initialscheme", "id,bizapp,bizapp.name",
                new QFilter("id", "=", schemeId).toArray());
        // The flat query result holds the app's key under "bizapp". It is used to find other
        // schemes of the same app.
        String bizApp = initialScheme.getString("bizapp");
        QFilter qFilter = new QFilter("bizapp", "=", bizApp).and("id", "!=", schemeId);
        QFilter otherCondition = qFilter
                .and(new QFilter("isalluse", "=", Boolean.TRUE))
                .and(new QFilter("enable", "=", Boolean.TRUE));
        // A single other scheme in the app that is both globally shared ("isalluse") and enabled
        // blocks the allotment.
        DynamicObject scheme = QueryServiceHelper.queryOne("imic_initialscheme", "id, name", otherCondition.toArray());
        if (scheme != null) {
            String schemeName = scheme.getString("name");
            String appName = initialScheme.getString("bizapp.name");
            // %1$s应用下已存在启用状态全局共享方案%2$s，分配将造成方案冲突，不允许分配其他方案。
            String tips = String.format(ResManager.loadKDString("%1$s应用下已存在启用状态全局共享方案%2$s，分配将造成方案冲突，不允许分配其他方案",
                    "InitialSchemeListPlugin_4", "imsc-imic-platform"), appName, schemeName);
            // The tip names the app and the blocking scheme, and false cancels the operation.
            this.getView().showTipNotification(tips);
            return false;
        }

        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Each branch acts only when the operation succeeded. Opening forms is left until after
        // the operation so a failed or cancelled operation opens nothing.
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        if (StringUtils.equals(opKey, ALLOTDIMENSIONALITY) && args.getOperationResult().isSuccess()) {
            // Continues in allotDimension, which opens the dimension data picker.
            allotDimension();
        } else if (StringUtils.equals(opKey, VIEW_PRO) && args.getOperationResult().isSuccess()) {
            openReportForm();
        } else if (StringUtils.equals(opKey, PREVIEW) && args.getOperationResult().isSuccess()) {
            // Preview opens in a new main tab with the first selected row's id. beforeDoOperation
            // limited the selection to at most one row.
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            FormShowParameter showParameter = new FormShowParameter();
            //指向新启动表单页面
            showParameter.setFormId("imic_initguide_preview");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("initSchemeId", selectedRows.get(0).getPrimaryKeyValue());
            showParameter.setCustomParam(PREVIEW, PREVIEW);
            this.getView().showForm(showParameter);

        } else if ((StringUtils.equals(opKey, "todispatch") || StringUtils.equals(opKey, "todispatchrecord")) && args.getOperationResult().isSuccess()) {
            // Both dispatch views use the first selected row, passed to the opened form as
            // "schemeid".
            ListSelectedRow listSelectedRow = this.getSelectedRows().get(0);
            // 方案主键
            Object schemeId = listSelectedRow.getPrimaryKeyValue();
            Map<String, Object> customParams = new HashMap<>(1);
            customParams.put("schemeid", schemeId);
            // 打开任务下达
            if (StringUtils.equals(opKey, "todispatch")) {
                // Dispatch takes a network lock on the scheme id. If the lock is not obtained and
                // checkLock confirms it is held, the form is not opened.
                boolean isSuccessLock = LockUtils.requireLock(String.valueOf(schemeId)
                        , "default_netctrl", "imic_initialscheme", "todispatch");
                if (!isSuccessLock){
                    boolean isLocked = LockUtils.checkLock(String.valueOf(schemeId)
                            , "default_netctrl", "imic_initialscheme", this.getView());
                    if (isLocked){
                        return;
                    }
                }
                // The dispatch form opens in a new main tab. If the lock attempt failed but
                // checkLock reports no lock, the form still opens.
                FormShowParameter showParameter = ShowFormHelper.showForm("imic_taskdispatch", null, null
                            , ShowType.MainNewTabPage, null, customParams);
                this.getView().showForm(showParameter);
            } else {
                // 打开任务下达记录列表
                ListShowParameter listShowParameter = ShowFormHelper.showListForm("imic_taskdispatchrecord"
                        , "imic_taskdispatchtreelist", null, ShowType.MainNewTabPage, false, true, customParams, null, null, null);
                // Opens the dispatch-record list in a new main tab with the scheme id as a custom
                // parameter.
                this.getView().showForm(listShowParameter);
            }
        }

    }

    /**
     * 分配维度，打开维度数据选择列表
     *
     */
    private void allotDimension() {
        // Reads row 0; beforeDoOperation already required exactly one row. The ids cached here are
        // read back in closedCallBack and updateAllotRecords after the modal picker closes.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Object schemeId = selectedRows.get(0).getPrimaryKeyValue();
        // Cached through the view's page cache. updateAllotRecords parses it as a long, so the
        // scheme key must be numeric.
        this.getView().getPageCache().put("schemeId", String.valueOf(schemeId));
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "imic_initialscheme");
        // 方案所属应用
        Object appId = scheme.getDynamicObject("bizapp").getPkValue();
        this.getPageCache().put("appId", String.valueOf(appId));
        // 维度类型
        String dimensionType = scheme.getDynamicObject("dimensiontype").getString("number");
        // The dimension type number is used directly as the entity number for metadata and
        // queries.
        this.getPageCache().put("dimensionType", dimensionType);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(dimensionType);
        // 实体ID数据类型
        ISimpleProperty primaryKey = entityType.getPrimaryKey();
        // Records whether the dimension entity's key is a long. JSON round trips through the page
        // cache lose that type, and closedCallBack and confirmCallBack use this flag to convert
        // ids back.
        boolean isIdLongType = primaryKey instanceof LongProp;
        this.getPageCache().put("isIdLongType", String.valueOf(isIdLongType));
        // 方案选择的组织可见类型
        List<String> orgViewTypeNumberList = new ArrayList<>(10);
        // Only organization dimensions get view-type filtering. A non-empty multi-select setting
        // is used; otherwise the single view type, if set.
        if (StringUtils.equals(dimensionType, "bos_org")) {
            DynamicObjectCollection mulOrgViewType = scheme.getDynamicObjectCollection("mulorgviewtype");
            if (mulOrgViewType == null || mulOrgViewType.isEmpty()) {
                // 未设置多选可见类型时取单选可见类型
                DynamicObject orgViewType = scheme.getDynamicObject("orgviewtype");
                if (orgViewType != null) {
                    orgViewTypeNumberList.add(orgViewType.getString("fnumber"));
                }
            } else {
                mulOrgViewType.forEach(mulOrgViewTypeItem -> orgViewTypeNumberList.add(mulOrgViewTypeItem.getDynamicObject("fbasedataid").getString("fnumber")));
            }
        }
        // An empty view-type list means no org filtering in the picker.
        this.allotForDimensionOpenForm(schemeId, dimensionType, appId, orgViewTypeNumberList);
    }

    private void openReportForm() {
        // Opens the progress report for the first selected scheme, pre-filtered by scheme and app,
        // with a rate range of 0 to 100.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        ReportShowParameter formShowParameter = new ReportShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("imic_initprogress");
        ReportQueryParam queryParam = new ReportQueryParam();
        Object schemeId = selectedRows.get(0).getPrimaryKeyValue();
        FilterInfo filter = new FilterInfo();
        final DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "imic_initialscheme");
        filter.addFilterItem("schemefiltercolum", scheme, "=");
        filter.addFilterItem("bizappfiltercolum", scheme.getDynamicObject("bizapp"), "=");
        filter.addFilterItem("rategtfiltercolumn", 0);
        filter.addFilterItem("rateltfiltercolumn", 100);

        // Org view-type filtering is added only for schemes that use a dimension, following the
        // same multi-then-single fallback as allotDimension.
        boolean useDimension = scheme.getBoolean("usedimension");
        if (useDimension) {
            DynamicObjectCollection mulOrgViewType = scheme.getDynamicObjectCollection("mulorgviewtype");
            if (mulOrgViewType == null || mulOrgViewType.isEmpty()) {
                // 未设置多选可见类型时取单选可见类型
                DynamicObject orgViewType = scheme.getDynamicObject("orgviewtype");
                if (orgViewType != null) {
                    filter.addFilterItem("mulorgviewtypeculomn", orgViewType, "in");
                }
            } else {
                filter.addFilterItem("mulorgviewtypeculomn", mulOrgViewType, "in");
            }
        }
        queryParam.setFilter(filter);
        formShowParameter.setQueryParam(queryParam);
        // The scheme id is also passed as a custom parameter next to the report filter.
        formShowParameter.setCustomParam("selectSchemeId", schemeId);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 构造方案维度分配列表 F7 显示对象
     *
     * @param schemeId             方案Id
     * @param entityNumber         维度类型
     * @param bizAppid             业务应用ID
     * @param orgViewTypeNumberList 初始化方案中选择的组织可见类型
     */
    private void allotForDimensionOpenForm(Object schemeId, String entityNumber, Object bizAppid, List<String> orgViewTypeNumberList) {
        // An empty dimension type opens nothing.
        if (StringUtils.isEmpty(entityNumber)) {
            return;
        }
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // A dimension entity with no list form config cannot be shown as F7, so a tip asks the
        // user to fix the scheme's dimension type.
        FormConfig listFormConfig = FormMetadataCache.getListFormConfig(entityNumber);
        if (listFormConfig == null) {
            this.getView().showTipNotification(ResManager.loadKDString("所选方案的维度类型配置错误，请重新选择维度类型。",
                    "InitialSchemeListPlugin_15", "imsc-imic-platform"));
            return;
        }
        // Opens a modal, multi-select lookup list of the dimension entity in its F7 list form,
        // sized 1000 by 600.
        listShowParameter.setFormId(listFormConfig.getF7ListFormId());
        listShowParameter.setBillFormId(entityNumber);
        listShowParameter.setMultiSelect(true);
        listShowParameter.setShowApproved(false);
        listShowParameter.setF7Style(0);
        StyleCss style = new StyleCss();
        style.setWidth("1000");
        style.setHeight("600");
        listShowParameter.getOpenStyle().setInlineStyleCss(style);
        listShowParameter.setShowTitle(false);
        listShowParameter.setLookUp(true);
        // 同应用其他启用方案已分配的维度数据IDs
        Set<Object> existIds = this.getAppAllotedDataIds(bizAppid, schemeId, entityNumber);
        // Data already allotted to other enabled schemes of the same app is excluded from the
        // picker.
        QFilter qFilter = new QFilter("id", "not in", existIds);
        // 是否是组织形态
        if (!orgViewTypeNumberList.isEmpty()) {
            // For org dimensions, first takes every id not excluded, then keeps those that
            // CommonUtil accepts for the scheme's view types. The filter becomes an id-in list of
            // those ids.
            DynamicObjectCollection orgs = QueryServiceHelper.query(entityNumber, "id", qFilter.toArray());
            List<Long> ids = orgs.stream().map(org -> org.getLong("id")).collect(Collectors.toList());
            List<Long> showIds = CommonUtil.getOrgIdsByOrgViewNumbers(ids, orgViewTypeNumberList);
            qFilter = new QFilter("id", "in", showIds);
        }

        // The resulting filter is the only one added to the picker here.
        listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        listShowParameter.setCustomParam("islockfunc", Boolean.TRUE);
        // Dimension ids already allotted to this scheme are preselected in the picker. The same
        // set is cached as the baseline that closedCallBack diffs against.
        Set<Object> selectPks = this.getAssignRecords(new Object[]{schemeId}, entityNumber);

        this.getView().getPageCache().put(ALLOT_FOR_DIMENSION_DATA, JSON.toJSONString(selectPks));
        // 默认选中已经分配的数据
        ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
        selectPks.forEach(pk -> selectedRows.add(new ListSelectedRow(pk)));
        listShowParameter.setListSelectedRowCollection(selectedRows);
        // The picker's result comes back to closedCallBack under DIMENSION_CLOSE_BACK.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, DIMENSION_CLOSE_BACK));
        this.getView().showForm(listShowParameter);
    }

    /**
     * 获取方案同维度的数据已分配的维度数据Id
     *
     * @param appId         应用Id
     * @param curSchemeId   方案ID
     * @param entityNumber  维度类型Id
     * @return 已分配的维度数据Id
     */
    private Set<Object> getAppAllotedDataIds(Object appId, Object curSchemeId, String entityNumber) {
        // 同应用下同维度类型下其他启用方案已经分配了维度数据
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        // Collects the dimension ids allotted to every enabled scheme of the app except the
        // current one. Assign records are read for those schemes without filtering by dimension
        // type.
        QFilter appIdFilter = new QFilter("bizapp", "=", appId);
        List<Object> schemeIds = QueryServiceHelper.queryPrimaryKeys("imic_initialscheme",
                new QFilter[]{enableFilter, appIdFilter}, null, -1);
        // remove uses equals, so curSchemeId must be of the same type as the returned keys for the
        // current scheme to drop out.
        schemeIds.remove(curSchemeId);
        return this.getAssignRecords(schemeIds.toArray(), entityNumber);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Handles the picker result only for the allotment callback and only when a row collection
        // comes back. Any other return value is ignored.
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        if (StringUtils.equals(actionId, DIMENSION_CLOSE_BACK) && returnData instanceof ListSelectedRowCollection) {
            // 返回的数据有可能是空的
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            // The new selection may be empty, meaning every allotment of this scheme is to be
            // removed.
            List<Object> newAllotDataIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            // 为了确保同应用下数据中不存在同维度类型已经分配，在回调时进行重新分配验证
            Long schemeId = Long.valueOf(this.getPageCache().get("schemeId"));
            // The app id comes back from the page cache as a string and is passed as is to the app
            // filter.
            String bizAppId = this.getPageCache().get("appId");
            // 再次查询同应用已经分配的同维度数据
            Set<Object> existIds = this.getAppAllotedDataIds(bizAppId, schemeId, this.getPageCache().get("dimensionType"));
            // 判断 selected 集合中是否有重复数据
            boolean isExist = newAllotDataIds.stream().anyMatch(existIds::contains);
            // Another scheme of the app may have taken some of the picked data while the picker
            // was open. If any picked id is now taken, nothing is saved and the user must allot
            // again.
            if (isExist) {
                String tip = ResManager.loadKDString("分配失败，初始化分配记录发生变化，请重新分配。",
                        "InitialSchemeListPlugin_17", "imsc-imic-platform");
                this.getView().showTipNotification(tip, 5000);
                return;
            }
            String alreadyAllotDataIdStr = this.getView().getPageCache().get(ALLOT_FOR_DIMENSION_DATA);
            // fastjson parses numbers back as Integer or Long. The ids are therefore normalized by
            // the cached key-type flag so they compare equal to the picker's keys.
            List<Object> alreadyAllotIdList = (List<Object>) JSON.parse(alreadyAllotDataIdStr);
            // 处理分配时保存在pagecache 的值,应该按当前维度的主键类型重新做转换
            boolean isIdLongType = Boolean.parseBoolean(this.getPageCache().get("isIdLongType"));
            List<Object> oldAllotDataIds;
            // Example: baseline "[101,102]" parses to Integer 101 and 102; converting through
            // String gives Long 101 and 102, which equal the picker's Long keys.
            if (isIdLongType) {
                oldAllotDataIds = alreadyAllotIdList.stream().map(oldId -> Long.valueOf(String.valueOf(oldId))).collect(Collectors.toList());
            } else {
                oldAllotDataIds = alreadyAllotIdList.stream().map(String::valueOf).collect(Collectors.toList());
            }
            // 判断本次是否存在取消的数据
            List<Object> deletedDmsnIds = oldAllotDataIds.stream().filter(oldAllotDataId -> !newAllotDataIds.contains(oldAllotDataId)).collect(Collectors.toList());
            // 判断取消的数据是否存在标记完成或任务下达记录
            if (!deletedDmsnIds.isEmpty()) {
                // Removed ids are old minus new. Example: old [1,2,3] and new [2,3,4] give removed
                // [1]. The dimension field is compared as strings.
                QFilter dmsnFilter = new QFilter(DIMENSIONID, "in", deletedDmsnIds.stream().map(String::valueOf).collect(Collectors.toList()));
                QFilter schemeFilter = new QFilter("initialscheme", "=", schemeId);
                // 查找进度填报单元记录
                DynamicObjectCollection deleteCompleteRecord = QueryServiceHelper.query("imic_progressunit", "id,dimension,initialscheme", new QFilter[]{dmsnFilter, schemeFilter});
                // 查找任务下达记录
                QFilter recordFilter = new QFilter(TaskDispatchConst.INITSCHEME_ID, "=", schemeId).and("dispatchorg.fbasedataid.id", "in", deletedDmsnIds);
                // Dispatch records of the scheme whose dispatch orgs include a removed id are also
                // looked up.
                DynamicObjectCollection dispatchRecord = QueryServiceHelper.query("imic_taskdispatchrecord", "id, dispatchorg.fbasedataid.id", recordFilter.toArray());
                // If a removed id has progress units or dispatch records, the save waits for
                // confirmation. Otherwise it goes straight to updateAllotRecords.
                if (!deleteCompleteRecord.isEmpty() || !dispatchRecord.isEmpty()) {
                    // 查询存在标记为已完成或者任务下达记录的ids
                    List<Object> deleteDimensionId = new ArrayList<>(10);
                    // Collects the ids with progress units, typed by the dimension's key type for
                    // the name query below.
                    for (DynamicObject dynamicObject : deleteCompleteRecord) {
                        if (isIdLongType) {
                            deleteDimensionId.add(dynamicObject.getLong(DIMENSIONID));
                        } else {
                            deleteDimensionId.add(dynamicObject.getString(DIMENSIONID));
                        }
                    }

                    for (DynamicObject dynamicObject : dispatchRecord) {
                        Object dispatchOrgId = dynamicObject.get("dispatchorg.fbasedataid.id");
                        // Each result row holds one dispatch org of a record. Rows for orgs that
                        // stay allotted are skipped.
                        if (!deletedDmsnIds.contains(dispatchOrgId)) {
                            continue;
                        }
                        if (isIdLongType) {
                            deleteDimensionId.add(dynamicObject.getLong("dispatchorg.fbasedataid.id"));
                        } else {
                            deleteDimensionId.add(dynamicObject.getString("dispatchorg.fbasedataid.id"));
                        }
                    }
                    // Looks up the display names of the affected dimension data to list them in
                    // the confirmation.
                    String dimensionType = this.getPageCache().get("dimensionType");
                    QFilter[] dimensionFilter =new QFilter[] {new QFilter("id", "in", deleteDimensionId)};
                    DynamicObjectCollection cancelledDimensions = QueryServiceHelper.query(dimensionType, "name", dimensionFilter);
                    // 提示用户存在标记完成
                    List<String> tips = new ArrayList<>(10);
                    cancelledDimensions.forEach(data -> tips.add(data.getString("name")));
                    // Arrays.toString renders the names as "[A, B]" inside the message.
                    String showTip = String.format(ResManager.loadKDString("取消分配%s已存在标记完成任务项和任务下达记录，请确认是否取消分配并删除完成记录和任务下达记录？",
                            "InitialSchemeListPlugin_5", "imsc-imic-platform"), Arrays.toString(tips.toArray()));
                    this.getView().showConfirm(showTip, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETE_COMPLETE_UNIT, this));
                    // The full new selection and the removed ids are parked for the
                    // DELETE_COMPLETE_UNIT branch of confirmCallBack, which converts them back and
                    // saves.
                    this.getPageCache().put("dimensionSelectId", JSON.toJSONString(newAllotDataIds));
                    this.getPageCache().put("deletedDataIds", JSON.toJSONString(deletedDmsnIds));
                    return;
                }
            }
            // No removed id has records, so new and removed allotments are applied directly.
            this.updateAllotRecords(newAllotDataIds, deletedDmsnIds);
        }

    }

    /**
     * 更新分配记录表，删除该方案不被分配的ID
     *
     * @param nowAllotIds    需要分配的维度IDs
     * @param deleteAllotIds 需要取消分配的维度IDs
     */
    private void updateAllotRecords(List<Object> nowAllotIds, List<Object> deleteAllotIds) throws KDBizException {
        // 查询当前已经分配的维度
        Long schemeId = Long.parseLong(this.getView().getPageCache().get("schemeId"));
        // Reads the scheme and dimension type cached by allotDimension. The old allotments are
        // reread from the database rather than from the picker baseline.
        String dimensionType = this.getView().getPageCache().get("dimensionType");
        // 已经分配（更新前）的维度数据Id
        Set<Object> oldAllotIds = this.getAssignRecords(new Long[]{schemeId}, dimensionType);
        // 那些是要新分配的维度数据Id，将新分配的维度数据存入数据库
        Collection<Object> needNewAllotIds = CollectionUtils.subtract(nowAllotIds, oldAllotIds);
        // Builds assign records for ids in the new list but not yet stored. Example: new [1,2,3],
        // stored {2,3,4} gives [1]; 4 reaches here through deleteAllotIds.
        List<DynamicObject> newAllotDatas = new ArrayList<>();
        // For organizations the id is also written to the org field as a long, besides the
        // dimension field.
        if("bos_org".equals(dimensionType)) {
        	   needNewAllotIds.forEach(id -> {
                   DynamicObject newAllotRecord = BusinessDataServiceHelper.newDynamicObject("imic_assignrecord");
                   newAllotRecord.set("initialscheme", schemeId);
                   newAllotRecord.set("org", Long.valueOf(String.valueOf(id)));
                   newAllotRecord.set(DIMENSIONID, id);
                   newAllotDatas.add(newAllotRecord);
               });
        }else {
        	needNewAllotIds.forEach(id -> {
                DynamicObject newAllotRecord = BusinessDataServiceHelper.newDynamicObject("imic_assignrecord");
                newAllotRecord.set("initialscheme", schemeId);
                newAllotRecord.set(DIMENSIONID, id);
                newAllotDatas.add(newAllotRecord);
            });
        }
     
        // 开启事务，将DB数据先保存，然后删除对应的数据。
        try (TXHandle txHandle = TX.requiresNew()) {
            // All writes share one new transaction. Any exception marks it for rollback and is
            // rethrown as ImicBizException, so the success tip below is not reached.
            try {
                // Saves the new assign records first; the array may be empty.
                SaveServiceHelper.save(newAllotDatas.toArray(new DynamicObject[0]));
                // 删除取消分配的维度数据的分配记录和进度填报单元
                if (!deleteAllotIds.isEmpty()) {
                    // Removes this scheme's assign records and progress units for the removed ids,
                    // then takes those orgs out of the dispatch records.
                    QFilter schemeFilter = new QFilter("initialscheme", "=", schemeId);
                    QFilter dmsnDeleteFilter = new QFilter(DIMENSIONID, "in", deleteAllotIds.stream().map(String::valueOf).collect(Collectors.toList()));
                    DeleteServiceHelper.delete("imic_assignrecord", new QFilter[]{schemeFilter, dmsnDeleteFilter});
                    DeleteServiceHelper.delete("imic_progressunit", new QFilter[]{schemeFilter, dmsnDeleteFilter});
                    // 更新任务下达记录的下达组织并删除对应的检查结果记录
                    this.updateRecordOrgAndCheckResult(schemeId, deleteAllotIds);
                }

                // 更新任务下达记录的下达状态
                this.updateDispatchStatus(schemeId);

            } catch (Exception e) {
                // 分配舍弃组织，删除进度填报单元和下达记录异常
                logger.error("分配失败" + schemeId, e);
                // Rolls back the saves and deletes made so far in this transaction.
                txHandle.markRollback();
                throw new ImicBizException(ResManager.loadKDString("分配失败", "InitialSchemeListPlugin_6", "imsc-imic-platform"), e);
            }

        }

        // Reached only when the transaction block finished without an exception.
        this.getView().showSuccessNotification(ResManager.loadKDString("分配成功", "InitialSchemeListPlugin_7", "imsc-imic-platform"));
    }

    /**
     * 根据任务适用组织与已下达组织更新方案下达记录的下达状态。
     *
     * @param schemeId 初始化方案的Id
     */
    private void updateDispatchStatus(Long schemeId) {
        // Recomputes each dispatch record's status. A task counts as dispatched ("1") when every
        // org it applies to appears among the orgs dispatched for it; otherwise "0".
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "imic_initialscheme");
        Set<DynamicObject> schemes = new HashSet<>(1);
        schemes.add(scheme);
        // 任务适用的组织Id
        Map<Long, List<Long>> taskApplyOrgMap = TaskDispatchHelper.getTaskApplyOrgMap(schemes);
        // 数据库查询
        QFilter recordFilter = new QFilter(TaskDispatchConst.INITSCHEME_ID, "=", schemeId);
        String selectRecordProperties = String.join(",", "inittask", "dispatchstatus", "chargeuser", "dispatchorg");
        // Loads every dispatch record of the scheme, with its task and dispatch orgs.
        DynamicObject[] dispatchRecords = BusinessDataServiceHelper.load("imic_taskdispatchrecord", selectRecordProperties, recordFilter.toArray());
        Map<Long, List<Long>> taskOrgMap = new HashMap<>(16);
        for (DynamicObject dispatchRecord : dispatchRecords) {
            DynamicObject task = dispatchRecord.getDynamicObject("inittask");
            long taskId = task.getLong("id");
            DynamicObjectCollection dispatchOrgs = dispatchRecord.getDynamicObjectCollection("dispatchorg");
            // 下达中组织Ids
            List<Long> dispatchOrgIdList = dispatchOrgs.stream().map(dispatchOrg -> dispatchOrg.getLong("fbasedataid_id")).collect(Collectors.toList());
            // A task can have several records; their dispatch orgs are merged into one list per
            // task.
            taskOrgMap.putIfAbsent(taskId, new ArrayList<>(16));
            taskOrgMap.get(taskId).addAll(dispatchOrgIdList);
        }
        // 获取需要更新下达状态的任务任务项
        List<Long> disPatchedTaskIds = new ArrayList<>(16);
        List<Long> unDisPatchTaskIds = new ArrayList<>(16);
        for (Map.Entry<Long, List<Long>> taskOrgEntry : taskOrgMap.entrySet()) {
            Long taskId = taskOrgEntry.getKey();
            List<Long> dispatchedOrgIds = taskOrgEntry.getValue();
            // Tasks missing from the applicable-org map keep their current status.
            List<Long> applyOrgList = taskApplyOrgMap.get(taskId);
            if (applyOrgList != null) {
                // Removing the dispatched orgs leaves the orgs still to dispatch. Example: applies
                // to [10,20], dispatched [10] leaves [20], so the status becomes "0".
                applyOrgList.removeAll(dispatchedOrgIds);
                if (applyOrgList.isEmpty()) {
                    disPatchedTaskIds.add(taskId);
                } else {
                    unDisPatchTaskIds.add(taskId);
                }
            }
        }
        // 更新下达状态
        for (DynamicObject dispatchRecord : dispatchRecords) {
            DynamicObject task = dispatchRecord.getDynamicObject("inittask");
            long taskId = task.getLong("id");
            // Every record of a task gets the same status, since the decision is per task.
            if (disPatchedTaskIds.contains(taskId)) {
                dispatchRecord.set("dispatchstatus", "1");
            } else if (unDisPatchTaskIds.contains(taskId)) {
                dispatchRecord.set("dispatchstatus", "0");
            }
        }
        // 更新下达记录的下达状态
        try {
            // Any save failure is rethrown as KDBizException, which the enclosing transaction in
            // updateAllotRecords rolls back.
            SaveServiceHelper.save(dispatchRecords);
        } catch (Exception ex) {
            throw new KDBizException(ResManager.loadKDString("通过SaveServiceHelper.update()方法更新下达状态出现异常。", "InitialSchemeListPlugin_19", "imsc-imic-platform"));
        }
    }

    /**
     * 从任务下达记录的下达组织中移除取消分配的维度，并删除对应的任务检查结果记录。
     *
     * @param schemeId       初始化方案Id
     * @param deleteAllotIds 取消分配的维度Id
     */
    private void updateRecordOrgAndCheckResult(Long schemeId, List<Object> deleteAllotIds) {
        // Loads the scheme's dispatch records that contain any removed id and rebuilds each
        // record's dispatch org list without those ids.
        QFilter recordFilter = new QFilter(TaskDispatchConst.INITSCHEME_ID, "=", schemeId).and("dispatchorg.fbasedataid.id", "in", deleteAllotIds);
        String selectProperties = String.join(",", "id", "dispatchorg", "dispatchstatus");
        DynamicObject[] dispatchRecords = BusinessDataServiceHelper.load("imic_taskdispatchrecord", selectProperties, recordFilter.toArray());
        for (DynamicObject dispatchRecord : dispatchRecords) {
            // 更新下达组织
            DynamicObjectCollection dispatchOrgs = dispatchRecord.getDynamicObjectCollection("dispatchorg");
            DynamicObjectCollection newDispatchOrgs = new DynamicObjectCollection();
            for (DynamicObject dispatchOrg : dispatchOrgs) {
                // contains uses equals, so an org is dropped only when its id has the same type as
                // the removed ids.
                if (!deleteAllotIds.contains(dispatchOrg.get("fbasedataid_id"))) {
                    newDispatchOrgs.add(dispatchOrg);
                }
            }
            // The filtered collection replaces the record's org list. The save below writes it
            // back.
            dispatchRecord.set("dispatchorg", newDispatchOrgs);
        }

        try {
            // Saves the trimmed records, then deletes this scheme's check results for the removed
            // orgs. A failure is rethrown as KDBizException.
            SaveServiceHelper.save(dispatchRecords);
            // 删除检查结果记录
            QFilter checkResultFilter = new QFilter(TaskDispatchConst.INITSCHEME_ID, "=", schemeId).and("dispatchorg.id", "in", deleteAllotIds);
            DeleteServiceHelper.delete("imic_checkresultrecord", checkResultFilter.toArray());
        } catch (Exception ex) {
            throw new KDBizException(ResManager.loadKDString("更新任务下达记录下达组织或者删除任务检查结果出现异常。", "InitialSchemeListPlugin_20", "imsc-imic-platform"));
        }
    }

    /**
     * 获取分配记录上已分配的维度数据
     *
     * @param schemeIds    方案ID字段
     * @param entityNumber 维度类型ID
     * @return 已分配的维度数据ID
     */
    private Set<Object> getAssignRecords(Object[] schemeIds, String entityNumber) {
        // Returns the dimension ids in the assign records of the given schemes. They are typed
        // long or string by the dimension entity's key so they compare with picker keys.
        Set<Object> allotDataIds = new HashSet<>();
        QFilter qFilter = new QFilter("initialscheme", "in", schemeIds);
        DynamicObjectCollection allotRecords = QueryServiceHelper.query("imic_assignrecord", "id, dimension, org", qFilter.toArray());
        // With no records, an empty set is returned and the entity metadata is not loaded.
        if (!allotRecords.isEmpty()) {
            // 维度主键是否为长整型
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            ISimpleProperty primaryKey = entityType.getPrimaryKey();
            boolean isLongId = primaryKey instanceof LongProp;
            if (isLongId) {
                allotRecords.forEach(allotRecord -> allotDataIds.add(allotRecord.getLong(DIMENSIONID)));
            } else {
                allotRecords.forEach(allotRecord -> allotDataIds.add(allotRecord.getString(DIMENSIONID)));
            }
        }
        return allotDataIds;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Completes the actions that beforeDoOperation or closedCallBack postponed to a
        // confirmation, keyed by callback id.
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (StringUtils.equals(RESET_SETTING_CONFIRM, callBackId) && event.getResult() == MessageBoxResult.Yes) {
            // Reset deletes the progress units of each currently selected scheme, one delete per
            // scheme.
            ListSelectedRowCollection selectedRows = getSelectedRows();
            for (ListSelectedRow selectedRow : selectedRows) {
                QFilter qFilter = new QFilter("initialscheme", "=", selectedRow.getPrimaryKeyValue());
                DeleteServiceHelper.delete("imic_progressunit", qFilter.toArray());
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("重置成功", "InitialSchemeListPlugin_9", "imsc-imic-platform"));
        } else if (StringUtils.equals(ENABLE_CONFIRM, callBackId)) {
                // The enable confirmation is handled for any answer, so the cached id is cleared
                // even on cancel.
                this.schemeEnableConfirm(event);
        } else if (StringUtils.equals(DELETE_CONFIRM, callBackId) && event.getResult() == MessageBoxResult.Yes) {
            // Deletes the ids cached by deleteConfirm through the delete operation.
            String deleteSchemeList = this.getView().getPageCache().get("deleteSchemeList");
            List<Object> deleteSchemeIdList = (List<Object>) JSON.parse(deleteSchemeList);
            OperateOption option =OperateOption.create();
            // References from the listed entities are ignored so they do not block deleting a
            // scheme.
            option.setVariableValue("ignorerefentityids", "imic_progressunit,imic_assignrecord,imic_taskdispatchrecord,imic_checkresultrecord");
            OperationResult result =
                    OperationServiceHelper.executeOperate("delete", "imic_initialscheme", deleteSchemeIdList.toArray(new Object[]{}), option);
            if (result.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "InitialSchemeListPlugin_10", "imsc-imic-platform"));
            } else {
                StringBuilder errorMessage = new StringBuilder();
                errorMessage.append(ResManager.loadKDString("删除失败", "InitialSchemeListPlugin_11", "imsc-imic-platform")).append(',');
                // Each error or validation entry is appended after "delete failed,".
                result.getAllErrorOrValidateInfo().forEach(errorMessage::append);
                this.getView().showErrorNotification(errorMessage.toString());
            }
            // The list is redrawn after success and after failure.
            this.getView().updateView("billlistap");
        } else if (StringUtils.equals(DELETE_COMPLETE_UNIT, callBackId) ) {
            // Only a confirmation saves anything. A cancel drops the whole allotment, including
            // newly picked data.
            if (event.getResult() == MessageBoxResult.Yes) {
                String dimensionSelectId = this.getPageCache().get("dimensionSelectId");
                String deleteCompleteRecordForDimensionId = this.getPageCache().get("deletedDataIds");
                List<Object> selectIds = (List<Object>) JSON.parse(dimensionSelectId);
                List<Object> deletedDmsnIds = (List<Object>) JSON.parse(deleteCompleteRecordForDimensionId);
                boolean isIdLongType = Boolean.parseBoolean(this.getPageCache().get("isIdLongType"));
                // Restores the key type lost in JSON so removal checks and subtraction compare
                // equal values.
                if (isIdLongType) {
                    selectIds = selectIds.stream().map(id -> Long.valueOf(String.valueOf(id))).collect(Collectors.toList());
                    deletedDmsnIds = deletedDmsnIds.stream().map(id -> Long.valueOf(String.valueOf(id))).collect(Collectors.toList());
                } else {
                    selectIds = selectIds.stream().map(String::valueOf).collect(Collectors.toList());
                    deletedDmsnIds = deletedDmsnIds.stream().map(String::valueOf).collect(Collectors.toList());
                }
                this.updateAllotRecords(selectIds, deletedDmsnIds);
            }
            // Both cached lists are removed after either answer.
            this.getPageCache().remove("dimensionSelectId");
            this.getPageCache().remove("deletedDataIds");
        }

    }

    /**
     * 启用确认回调，确认后对缓存中的方案执行启用操作。
     *
     * @param event 消息框回调事件
     */
    private void schemeEnableConfirm(MessageBoxClosedEvent event) {
        // On confirmation the enable operation runs for the cached id, parsed as a long.
        if (event.getResult() == MessageBoxResult.Yes) {
            String enableSchemeId = this.getView().getPageCache().get("enableSchemeId");
            OperationResult enableResult = OperationServiceHelper.executeOperate("enable", "imic_initialscheme", new Object[]{Long.valueOf(enableSchemeId)}, OperateOption.create());
            if (enableResult.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("启用成功", "InitialSchemeListPlugin_12", "imsc-imic-platform"));
                this.getView().updateView("billlistap");
            } else {
                String message = enableResult.getMessage();
                // When the result message is blank or the text "null", the message of the first
                // error or validation entry is shown instead.
                if (StringUtils.isBlank(message) || StringUtils.equals(message, "null")) {
                    message = enableResult.getAllErrorOrValidateInfo().get(0).getMessage();
                }
                String errorMessage = String.format(ResManager.loadKDString("启用失败，%s", "InitialSchemeListPlugin_14", "imsc-imic-platform"), message);
                this.getView().showErrorNotification(errorMessage);
            }
        }
        // Removed on every answer so a later confirmation cannot reuse a stale id.
        this.getView().getPageCache().remove("enableSchemeId");
    }

}
