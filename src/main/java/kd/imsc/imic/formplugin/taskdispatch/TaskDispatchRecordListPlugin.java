/*
 * Runs a task-dispatch list page made of a scheme tree, a three-row card entry of summary panels
 * and a bill list of dispatch records. initialize builds the tree and stores its root as JSON in
 * the page cache. refreshNode, getFocusNode and showTaskDispatchAp rebuild the tree from that
 * cached JSON, so they need initialize to have run, and the last two return early when the cache
 * is empty. Clicking a node with no children counts its dispatched ("1") and undispatched ("0")
 * tasks into labels, and clicking a card row narrows the bill list by status. The scheme custom
 * parameter and filter-container searches cache a serialized filter that both the counts and the
 * bill-list filter AND in.
 */
package kd.imsc.imic.formplugin.taskdispatch;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imsc.imbd.formplugin.AbstractImbdBdTreeListPlugin;
import kd.imsc.imic.business.ShowFormHelper;
import kd.imsc.imic.business.taskdispatch.TaskDispatchHelper;
import kd.imsc.imic.business.workbench.ImicWorkBenchCache;
import kd.imsc.imic.common.StringUtils;
import kd.imsc.imic.common.taskdispatch.TaskDispatchConst;

/**
 * <h1>任务分配列表 表单插件</h1>
 *
 */
public class TaskDispatchRecordListPlugin extends AbstractImbdBdTreeListPlugin implements RowClickEventListener, TreeNodeClickListener, SearchClickListener {

	/**
	 * 树节点缓存key
	 */
	private static final String TREE_NODE_CACHE = "treenodecache";

	/**
	 * Card-entry panel keys; afterCreateNewData keeps this one on row 0 (all tasks), the next on
	 * row 1 (dispatched) and the one after on row 2 (undispatched).
	 */
	private static final String ALL_TASK_PANEL_AP = "alltaskpanelap";

	private static final String DISPATCH_PANEL_AP = "dispatchpanelap";

	private static final String UNDISPATCH_PANEL_AP = "undispatchpanelap";

	/**
	 * Task summary panel, shown only when the current tree node has no children.
	 */
	private static final String TASK_DISPATCH_AP = "taskdispatchap";

	/**
	 * Tip panel, hidden for good once the current user closes it through the vectorclose control.
	 */
	private static final String TIP_PANEL_AP = "tippanelap";

	private static final String ABSTRACT_LABEL = "abstract";

	/**
	 * Page-cache key for a serialized QFilter, written by filterContainerInit or a search and
	 * ANDed into the filters of showTaskDispatchAp and filterBillList.
	 */
	private static final String CONTAINER_FILTER = "containerfilter";

	private static final String FILTERCONTAINERAP = "filtercontainerap";

	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
		final CardEntry cardEntry = this.getControl("taskentry");
		cardEntry.addRowClickListener(this);
		final Vector closeVector = this.getControl("vectorclose");
		closeVector.addClickListener(this);
		// The filter container may be absent, so the search listener is only added when the
		// control exists.
		final FilterContainer fc = this.getControl(FILTERCONTAINERAP);
		if (fc != null) {
			fc.addSearchClickListener(this);
		}
	}

	@Override
	public void initialize() {
		super.initialize();
		final TreeView tree = this.getControl("treeview");
		final TreeNode root = this.getTreeModel().getRoot();
		// The root's children are reset before the root is handed to
		// TaskDispatchHelper.buildTreeNode.
		root.setChildren(new ArrayList<>(1));
		final TreeNode treeNode = TaskDispatchHelper.buildTreeNode(root);
		// The root is serialized after buildTreeNode runs, so the cached JSON holds whatever that
		// call attached; every later node lookup reads this copy rather than the live tree model.
		this.getPageCache().put(TREE_NODE_CACHE, SerializationUtils.toJsonString(root));
		tree.addNode(treeNode);
	}

	/**
	 * Recomputes the summary and reloads the bill list for the current node, then takes the node's
	 * children from the cached tree for the refresh event.
	 */
	public void refreshNode(final RefreshNodeEvent e) {
		final Object currentNodeId = this.getTreeModel().getCurrentNodeId();
		this.showTaskDispatchAp(currentNodeId.toString());
		final BillList billList = this.getView().getControl("billlistap");
		billList.refreshData();
		final String treeNodeCacheStr = this.getPageCache().get(TREE_NODE_CACHE);
		if (StringUtils.isEmpty(treeNodeCacheStr)) {
			return;
		}
		final TreeNode root = SerializationUtils.fromJsonString(treeNodeCacheStr, TreeNode.class);
		final TreeNode clickNode = root.getTreeNode(String.valueOf(currentNodeId), 10);
		e.setChildNodes(clickNode.getChildren());
	}

	@Override
	public void filterContainerInit(final FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		final List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
		for (final FilterColumn commonFilterColumn : commonFilterColumns) {
			final String fieldName = commonFilterColumn.getFieldName();
			// When the page is opened with a "schemeid" custom parameter, the scheme column
			// defaults to it and the same equality filter is cached. Counts and bill-list
			// filtering are then scoped to that scheme before any search.
			if (TaskDispatchConst.INITSCHEME_ID.equals(fieldName)) {
				final Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeid");
				if (schemeId != null) {
					commonFilterColumn.setDefaultValue(schemeId.toString());
					final QFilter filter = new QFilter(TaskDispatchConst.INITSCHEME_ID, "=", schemeId);
					this.getPageCache().put(CONTAINER_FILTER, filter.toSerializedString());
				}
			}
		}
	}

	@Override
	public void afterCreateNewData(final EventObject e) {
		// 每个卡片行只保留对应的面板
		final CardEntry cardEntry = this.getControl("taskentry");
		// Each card row keeps one panel: row 0 all tasks, row 1 dispatched, row 2 undispatched.
		// filterBillList maps clicked rows to statuses in this same order.
		cardEntry.setChildVisible(false, 0, new String[]{DISPATCH_PANEL_AP, UNDISPATCH_PANEL_AP});
		cardEntry.setChildVisible(false, 1, new String[]{ALL_TASK_PANEL_AP, UNDISPATCH_PANEL_AP});
		cardEntry.setChildVisible(false, 2, new String[]{ALL_TASK_PANEL_AP, DISPATCH_PANEL_AP});

		// The summary stays hidden until a node is chosen, and the tip shows unless the user
		// already has a closetipbtn record.
		this.getView().setVisible(false, new String[]{TASK_DISPATCH_AP});
		final String closeTipBtn = ImicWorkBenchCache.queryRecord("closetipbtn", RequestContext.get().getCurrUserId());
		final boolean showTipAp = StringUtils.isEmpty(closeTipBtn);
		this.getView().setVisible(showTipAp, new String[]{TIP_PANEL_AP});
	}

	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		final FormOperate operate = (FormOperate) args.getSource();
		final String opKey = operate.getOperateKey();
		// The todispatch operation is cancelled with an error notification unless the user holds
		// this permission item on imic_initialscheme within the page's app.
		if ("todispatch".equals(opKey)) {
			final long currUserId = RequestContext.get().getCurrUserId();
			final String appId = this.getView().getFormShowParameter().getAppId();
			final String entityNumber = "imic_initialscheme";
			final String permItemId = "4AQ5OZC07IJO";
			final boolean permission = PermissionServiceHelper.checkPermission(Long.valueOf(currUserId), appId, entityNumber, permItemId);
			if (!permission) {
				this.getView().showErrorNotification(ResManager.loadKDString("无“初始化方案”的“任务下达”权限，请联系管理员。", "TaskDispatchRecordListPlugin_0", "imsc-imic-platform"));
				args.setCancel(true);
			}
		}
	}

	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		final String opKey = args.getOperateKey();
		// After delete only the panels and counts are recomputed; refresh also reloads the bill
		// list.
		if ("delete".equals(opKey)) {
			final Object currentNodeId = this.getTreeModel().getCurrentNodeId();
			this.showTaskDispatchAp(currentNodeId.toString());
		} else if ("refresh".equals(opKey)) {
			final Object currentNodeId = this.getTreeModel().getCurrentNodeId();
			this.showTaskDispatchAp(currentNodeId.toString());
			final BillList billList = this.getView().getControl("billlistap");
			billList.refreshData();
		} else if ("todispatch".equals(opKey)) {
			final Map<String, Object> customParams = new HashMap<>(1);
			final BillList billList = this.getControl("billlistap");
			final ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			if (selectedRows == null || selectedRows.isEmpty()) {
				return;
			}
			final Object recordId = selectedRows.get(0).getPrimaryKeyValue();
			// Only the initscheme property is loaded, which is all that is read to get the scheme
			// id.
			final DynamicObject record = BusinessDataServiceHelper.loadSingle("imic_taskdispatchrecord", "initscheme", new QFilter("id", "=", recordId).toArray());
			if (record == null) {
				return;
			}
			final DynamicObject scheme = record.getDynamicObject("initscheme");
			if (scheme == null) {
				return;
			}
			final long schemeId = scheme.getLong("id");
			customParams.put("schemeid", schemeId);
			final FormShowParameter showParameter = ShowFormHelper.showForm("imic_taskdispatch", null, null, ShowType.MainNewTabPage, null, customParams);
			this.getView().showForm(showParameter);
		}
	}

	@Override
	public void click(final EventObject evt) {
		super.click(evt);
		final Control source = (Control) evt.getSource(); // 事件源
		final String key = source.getKey();
		// Storing the control key as the user's closetipbtn record makes the value non-empty.
		// afterCreateNewData and showTaskDispatchAp then keep the tip hidden on later loads.
		if ("vectorclose".equalsIgnoreCase(key)) {
			this.getView().setVisible(false, new String[]{TIP_PANEL_AP});
			ImicWorkBenchCache.updateRecord("closetipbtn", key, RequestContext.get().getCurrUserId());
		}
	}

	@Override
	public void treeNodeClick(final TreeNodeEvent evt) {
		final String nodeId = evt.getNodeId().toString();
		this.showTaskDispatchAp(nodeId);
	}

	/**
	 * Builds the list filter for the focused node through TaskDispatchHelper. The node passed in
	 * is null when the tree cache is empty.
	 */
	protected QFilter nodeClickFilter() {
		final TreeNode focusNode = this.getFocusNode();
		return TaskDispatchHelper.getNodeClickFilter(focusNode);
	}

	private TreeNode getFocusNode() {
		final Object currentNodeId = this.getTreeModel().getCurrentNodeId();
		final String treeNodeCacheStr = this.getPageCache().get(TREE_NODE_CACHE);
		if (StringUtils.isEmpty(treeNodeCacheStr)) {
			return null;
		}
		final TreeNode root = SerializationUtils.fromJsonString(treeNodeCacheStr, TreeNode.class);
		return root.getTreeNode((String) currentNodeId, 10);
	}

	private void showTaskDispatchAp(final String nodeId) {
		final String treeNodeCacheStr = this.getPageCache().get(TREE_NODE_CACHE);
		if (StringUtils.isEmpty(treeNodeCacheStr)) {
			return;
		}
		final TreeNode root = SerializationUtils.fromJsonString(treeNodeCacheStr, TreeNode.class);
		final TreeNode clickNode = root.getTreeNode(nodeId, 10);
		final List<TreeNode> children = clickNode.getChildren();
		final String closeTipBtn = ImicWorkBenchCache.queryRecord("closetipbtn", RequestContext.get().getCurrUserId());
		// 如果是子节点则显示任务分发和任务明细面板
		// 如果不是子节点或者已经关闭当前提示则不显示提示面板
		final boolean showTaskAp = children == null || children.isEmpty();
		final boolean showTipAp = !showTaskAp && StringUtils.isEmpty(closeTipBtn);
		this.getView().setVisible(showTaskAp, new String[]{TASK_DISPATCH_AP});
		this.getView().setVisible(showTipAp, new String[]{TIP_PANEL_AP});
		if (showTaskAp) {
			// The node id must parse as a Long scheme id. Counts use that scheme ANDed with any
			// cached container filter.
			final Long schemeId = Long.valueOf(nodeId);
			final QFilter recordFilter = new QFilter(TaskDispatchConst.INITSCHEME_ID, "=", schemeId);
			final String containerFilterStr = this.getPageCache().get(CONTAINER_FILTER);
			if (StringUtils.isNotEmpty(containerFilterStr)) {
				recordFilter.and(QFilter.fromSerializedString(containerFilterStr));
			}
			this.setTaskDispatchInfo(recordFilter);
		}
		final CardEntry cardEntry = this.getControl("taskentry");
		cardEntry.selectRows(-1);
	}

	private void setTaskDispatchInfo(final QFilter recordFilter) {
		// 查询所有任务分发记录
		boolean useDimension = false;
		final String recordProperties = String.join(",", "initscheme", "inittask", "dispatchstatus");
		final DynamicObject[] records = BusinessDataServiceHelper.load("imic_taskdispatchrecord", recordProperties, recordFilter.toArray());
		// 按分配状态归集任务
		final Map<String, Set<Long>> taskMap = new HashMap<>(16);
		for (final DynamicObject record : records) {
			final DynamicObject initScheme = record.getDynamicObject("initscheme");
			useDimension = initScheme.getBoolean("usedimension");
			final String dispatchStatus = record.getString("dispatchstatus");
			final long taskId = record.getLong(TaskDispatchConst.INITTASK_ID);
			// Task ids go into one set per status, so repeated records of a task in the same
			// status count once. For example, (task 5,"1"), (task 5,"1") and (task 7,"0") give
			// dispatched 1 and undispatched 1.
			taskMap.putIfAbsent(dispatchStatus, new HashSet<>(16));
			taskMap.get(dispatchStatus).add(taskId);
		}
		int dispatchTaskSize = 0;
		int unDispatchTaskSize = 0;
		if (taskMap.containsKey("1") && taskMap.get("1") != null) {
			dispatchTaskSize = taskMap.get("1").size();
		}
		if (taskMap.containsKey("0") && taskMap.get("0") != null) {
			unDispatchTaskSize = taskMap.get("0").size();
		}
		// The total is the sum of the two sets. A task with records in both statuses counts twice,
		// and statuses other than "1" and "0" are not counted; the example above gives 2.
		final int allTaskSize = dispatchTaskSize + unDispatchTaskSize;

		String dispatchTaskTip;
		String unDispatchTaskTip;
		if (useDimension) {
			dispatchTaskTip = ResManager.loadKDString("已分配了全部组织并设置了责任人的任务项数量。", "TaskDispatchRecordListPlugin_2", "imsc-imic-platform");
			unDispatchTaskTip = ResManager.loadKDString("未分配全部组织或未设置责任人的任务项数量。", "TaskDispatchRecordListPlugin_3", "imsc-imic-platform");
		} else {
			dispatchTaskTip = ResManager.loadKDString("已分配责任人的任务项数量。", "TaskDispatchRecordListPlugin_4", "imsc-imic-platform");
			unDispatchTaskTip = ResManager.loadKDString("未分配责任人的任务项数量。", "TaskDispatchRecordListPlugin_5", "imsc-imic-platform");
		}
		// 设置显示
		final IFormView view = this.getView();
		TaskDispatchHelper.setLabelVal(view, "dispatchtasksize", String.valueOf(dispatchTaskSize));
		TaskDispatchHelper.setLabelVal(view, "undispatchtasksize", String.valueOf(unDispatchTaskSize));
		TaskDispatchHelper.setLabelVal(view, "alltasksize", String.valueOf(allTaskSize));

		// The abstract label shows the total through the %s placeholder, e.g. 全部任务（2）.
		final String abstractTip = ResManager.loadKDString("全部任务（%s）", "TaskDispatchRecordListPlugin_1", "imsc-imic-platform", allTaskSize);
		TaskDispatchHelper.setLabelVal(view, ABSTRACT_LABEL, abstractTip);
		TaskDispatchHelper.setLabelTip(view, "dispatchtasktip", dispatchTaskTip);
		TaskDispatchHelper.setLabelTip(view, "undispatchtasktip", unDispatchTaskTip);
	}

	@Override
	public void search(final SearchEnterEvent searchEnterEvent) {
		final String searchText = searchEnterEvent.getText();
		TaskDispatchHelper.searchTreeText(this.getView(), searchText);
	}

	@Override
	public void entryRowClick(final RowClickEvent evt) {
		final int row = evt.getRow();
		this.filterBillList(row);
	}

	/**
	 * 根据分配状态过滤单据列表
	 *
	 * @param row 分录行号
	 */
	private void filterBillList(final int row) {
		final List<String> dispatchStatus = new ArrayList<>(4);
		// Row numbers follow the panel layout from afterCreateNewData: row 0 lists both statuses,
		// row 1 only "1" and row 2 only "0". Any other row leaves the status list empty.
		if (row == 0) {
			dispatchStatus.add("1");
			dispatchStatus.add("0");
		} else if (row == 1) {
			dispatchStatus.add("1");
		} else if (row == 2) {
			dispatchStatus.add("0");
		}
		final QFilter dispatchStatusFilter = new QFilter("dispatchstatus", "in", dispatchStatus);

		final Object currentNodeId = this.getTreeModel().getCurrentNodeId();
		// The current tree node must have a numeric scheme id here.
		final Long schemeId = Long.valueOf(currentNodeId.toString());
		final QFilter recordFilter = new QFilter(TaskDispatchConst.INITSCHEME_ID, "=", schemeId);

		final String containerFilterStr = this.getPageCache().get(CONTAINER_FILTER);
		if (StringUtils.isNotEmpty(containerFilterStr)) {
			recordFilter.and(QFilter.fromSerializedString(containerFilterStr));
		}
		final BillList billList = this.getView().getControl("billlistap");
		recordFilter.and(dispatchStatusFilter);
		// The combined scheme, container and status filter replaces the list's query filter. The
		// selection is cleared before reloading, so no rows stay selected from the previous
		// filter.
		billList.setQueryFilterParameter(new FilterParameter(recordFilter, null));
		billList.clearSelection();
		billList.refreshData();
	}

	@Override
	public void click(final SearchClickEvent evt) {
		final String currentNodeId = this.getTreeModel().getCurrentNodeId().toString();
		final FilterParameter filterParameter = evt.getFilterParameter();
		final List<QFilter> qFilters = filterParameter.getQFilters();
		final List<QFilter> fastFilters = evt.getFastQFilters();
		// 合并筛选条件
		final QFilter filter = new QFilter("1", "=", 1);
		for (final QFilter qFilter : qFilters) {
			filter.and(qFilter);
		}
		// 缓存筛选条件
		this.getPageCache().put(CONTAINER_FILTER, filter.toSerializedString());
		// Counts are recomputed under the new cached filter. Fast filters are not merged into that
		// filter, and when any are present the summary panel is hidden instead.
		this.showTaskDispatchAp(currentNodeId);
		if (!fastFilters.isEmpty()) {
			this.getView().setVisible(false, new String[]{TASK_DISPATCH_AP});
		}

	}
}
