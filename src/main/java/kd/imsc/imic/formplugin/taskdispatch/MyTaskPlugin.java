/*
 * Shows the current user's dispatched task records as entry rows and splits them into all, marked
 * and unmarked lists. Each load starts from a filter on the current user as charge user with
 * dispatch status 1. Tree-node clicks, refresh, search and the guide's close callback add the node
 * and container filters kept in the page cache, then call initTaskEntry. initTaskEntry loads
 * records and progress units, builds and caches the three model lists, updates the count labels
 * and fills the grid. Label clicks reread the cached lists instead of querying again. Toolbar
 * operations open an initialization guide for the current row, whose close reloads the list, and
 * export all rows or the selected rows to an Excel workbook offered for download.
 */
package kd.imsc.imic.formplugin.taskdispatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.imbd.formplugin.AbstractImbdBdTreeListPlugin;
import kd.imsc.imic.business.taskdispatch.TaskDispatchHelper;
import kd.imsc.imic.common.FileUtils;
import kd.imsc.imic.common.StringUtils;
import kd.imsc.imic.common.fileimport.FileImportUtils;
import kd.imsc.imic.common.fileimport.Header;
import kd.imsc.imic.common.fileimport.ImportEntity;
import kd.imsc.imic.common.taskdispatch.DispatchTaskModel;
import kd.imsc.imic.common.taskdispatch.MarkStatusEnum;
import kd.imsc.imic.common.taskdispatch.TaskDispatchConst;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class MyTaskPlugin extends AbstractImbdBdTreeListPlugin implements FilterContainerInitListener, TreeNodeClickListener, RowClickEventListener, SearchClickListener {

	/**
	 * Page cache key for the serialized tree root. createSchemeTree writes it, and treeNodeClick
	 * reads it to find the clicked node by id.
	 */
	private static final String TREE_NODE_CACHE = "treenodecache";
	private static final String TASK_ENTRY = "taskentry";
	/**
	 * Page cache key for the JSON map from "all", "mark" and "unmark" to model lists.
	 * createTaskModelMap rewrites it on every load, and click reads it.
	 */
	private static final String TASK_MODELMAP = "taskmodelmap";
	/**
	 * Page cache key for the filter from the last search click. It holds only the search
	 * conditions, because click(SearchClickEvent) caches it before adding the node filter and the
	 * user and status conditions.
	 */
	private static final String CONTAINER_FILTER = "containerfilter";
	/**
	 * Page cache key for the filter of the last clicked tree node. It is removed when a node
	 * yields no filter, so later reloads stop applying the old one.
	 */
	private static final String NODE_FILTER = "nodefilter";
	private static final String FILTERCONTAINERAP = "filtercontainerap";

	/**
	 * These are both the label control keys and the keys of the cached task-model map, which lets
	 * click use the label key directly as the map key.
	 */
	private List<String> markTaskLabelKeys = Arrays.asList("all", "mark", "unmark");

	@Override
	public void registerListener(EventObject e) {
		// The three labels get click listeners so click(EventObject) can switch lists. The tbmain
		// toolbar routes refresh and close through itemClick.
		super.registerListener(e);
		TreeView tree = this.getView().getControl("treeview");
		tree.addTreeNodeClickListener(this);
		EntryGrid entryGrid = this.getView().getControl(TASK_ENTRY);
		entryGrid.addRowClickListener(this);
		this.addClickListeners("all", "mark", "unmark");
		this.addItemClickListeners("tbmain");
	}

	@Override
    public void initialize() {
        super.initialize();
        
        // The container is bound to the dispatch record entity, so its columns and search filters
        // refer to the same fields that initTaskEntry queries.
        FilterContainer fc = this.getControl(FILTERCONTAINERAP);
        if(fc != null) {
            fc.getContext();
            fc.setBillFormId("imic_taskdispatchrecord");
            fc.addFilterContainerInitListener(this);
            fc.addBeforeF7SelectListener(this::filterContainerBeforeF7Select);
            fc.addSearchClickListener(this);
        }
    }
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// First load: nothing is cached yet, so only the user and status conditions apply.
		this.createSchemeTree();
		QFilter filter = new QFilter(TaskDispatchConst.CHARGEUSER_ID, "=", RequestContext.get().getCurrUserId())
				.and("dispatchstatus", "=", "1");
		this.initTaskEntry(filter, false, false, null, null);
	}

	/**
	 * Rebuilds the tree from a fixed "全部" root whose children come from
	 * TaskDispatchHelper.buildTreeNode. The focused node id is read before rebuilding so that node
	 * can be expanded again afterwards.
	 */
	private void createSchemeTree() {
		TreeView treeView = this.getControl("treeview");
		String focusNodeId = treeView.getTreeState().getFocusNodeId();
		TreeNode root = new TreeNode("", "rootNode", ResManager.loadKDString("全部", "MyTaskPlugin_0", "imsc-imic-platform"), "root");
		root.setIsOpened(true);
		root.setChildren(new ArrayList<>(1));
		TreeNode treeNode = TaskDispatchHelper.buildTreeNode(root);
		// The root is cached as JSON after buildTreeNode has run, so treeNodeClick looks up nodes
		// in the same structure the helper produced.
		this.getPageCache().put(TREE_NODE_CACHE, SerializationUtils.toJsonString(root));
		treeView.addNode(treeNode);
		treeView.updateNode(treeNode);
		if(StringUtils.isNotBlank(focusNodeId)) {
		    treeView.expand(focusNodeId);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		// Refresh keeps the current tree selection and search by reapplying both cached filters,
		// reloads the rows, then rebuilds the tree.
		case "barrefresh":
			QFilter filter = new QFilter(TaskDispatchConst.CHARGEUSER_ID, "=", RequestContext.get().getCurrUserId())
					.and("dispatchstatus", "=", "1");
			
			String nodeFilterStr = this.getPageCache().get(NODE_FILTER);
            if(StringUtils.isNotEmpty(nodeFilterStr)) {
                filter.and(QFilter.fromSerializedString(nodeFilterStr));
            }
			
            String containerFilterStr = this.getPageCache().get(CONTAINER_FILTER);
            if(StringUtils.isNotEmpty(containerFilterStr)) {
                filter.and(QFilter.fromSerializedString(containerFilterStr));
            }
			this.initTaskEntry(filter, false, false, null, null);
			this.createSchemeTree();
			break;
		case "barclose":
			this.getView().close();
			break;
		default:
			break;
		}
	}

	/**
	 * Label clicks show one of the three cached lists without a query. If no load has cached the
	 * map yet, nothing changes.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case "all":
		case "mark":
		case "unmark":
			String taskMapStr = this.getPageCache().get(TASK_MODELMAP);
			if(StringUtils.isEmpty(taskMapStr)) {
				return;
			}
			@SuppressWarnings("unchecked")
			Map<String, List<DispatchTaskModel>> taskModelMap = SerializationUtils.fromJsonString(taskMapStr, Map.class);
			List<DispatchTaskModel> taskModels = taskModelMap.get(key);
			this.createTaskEntry(taskModels);
			// The clicked label gets "themeColor" and the other two get "#212121", matching the
			// highlighting initTaskEntry applies to "all".
			for (String labelKey : this.markTaskLabelKeys) {
				if(!key.equals(labelKey)) {
					TaskDispatchHelper.setLabelForceColor(this.getView(), labelKey, "#212121");
				} else {
					TaskDispatchHelper.setLabelForceColor(this.getView(), labelKey, "themeColor");
				}
			}
			break;
		default:
			break;
		}
	}

	public void search(SearchEnterEvent searchEnterEvent) {
	    String text = searchEnterEvent.getText();
	    TaskDispatchHelper.searchTreeText(this.getView(), text);
	}

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		// The node filter replaces any earlier one, while the cached container filter is kept. A
		// tree click therefore narrows the current search instead of clearing it.
		super.treeNodeClick(e);
		String nodeId = e.getNodeId().toString();
		String treeNodeCacheStr = this.getPageCache().get(TREE_NODE_CACHE);
		if(StringUtils.isEmpty(treeNodeCacheStr)) {
			return;
		}
		TreeNode root = SerializationUtils.fromJsonString(treeNodeCacheStr, TreeNode.class);
		// Looks the node up in the cached tree rather than in the view, so a click before
		// createSchemeTree has cached the tree returns early.
		TreeNode clickNode = root.getTreeNode(nodeId, 10);
		QFilter filter = new QFilter(TaskDispatchConst.CHARGEUSER_ID, "=", RequestContext.get().getCurrUserId())
				.and("dispatchstatus", "=", "1");
		QFilter nodeClickFilter = TaskDispatchHelper.getNodeClickFilter(clickNode);
		if(nodeClickFilter != null) {
		    this.getPageCache().put(NODE_FILTER, nodeClickFilter.toSerializedString());
		    filter.and(nodeClickFilter);
		} else {
		    this.getPageCache().remove(NODE_FILTER);
		}
		String containerFilterStr = this.getPageCache().get(CONTAINER_FILTER);
		if(StringUtils.isNotEmpty(containerFilterStr)) {
		    filter.and(QFilter.fromSerializedString(containerFilterStr));
		}
		this.initTaskEntry(filter, false, false, null, null);
	}
	
	/**
	 * Locks the charge-user filter column: no combo items, required, single choice, and a default
	 * of the current user's id as a string.
	 */
	public void filterContainerInit(FilterContainerInitEvent evt) {
        List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            String fieldName = commonFilterColumn.getFieldName();
            if(TaskDispatchConst.CHARGEUSER_ID.equals(fieldName)) {
                ((CommonBaseDataFilterColumn)commonFilterColumn).setComboItems(new ArrayList<>());
                ((CommonBaseDataFilterColumn)commonFilterColumn).setMustInput(true);
                ((CommonBaseDataFilterColumn)commonFilterColumn).setMulti(false);
                commonFilterColumn.setDefaultValue(String.valueOf(RequestContext.get().getCurrUserId()));
            }
        }
    }
	
	/**
	 * Limits the charge-user F7 selection list to the current user's own record by id.
	 */
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        if(TaskDispatchConst.CHARGEUSER_ID.equals(fieldName)) {
            QFilter filter = new QFilter("id", "=", RequestContext.get().getCurrUserId());
            args.getQfilters().add(filter);
        }
    }
	
	/**
	 * The org flags and lists are set only by a search click; other callers pass false and null.
	 * The lists are read only when their flag is true, so null lists are never touched.
	 */
	private void initTaskEntry(QFilter recordFilter, boolean isFilterOrgId, boolean isFilterOrgName, List<Object> filterOrgIds, List<Object> filterOrgNames) {
		String selectRecordProperties = String.join(",", "initscheme", "bizapp", 
				"stepid", "stepname", "inittask", "checkuser", "dispatchorg");
        DynamicObject[] records = BusinessDataServiceHelper.load("imic_taskdispatchrecord", selectRecordProperties, recordFilter.toArray());
        // Collects the scheme ids of the loaded records, skipping records with no scheme. The ids
        // drive the progress-unit query that decides which tasks count as marked.
        List<Long> schemeIds = Arrays.stream(records).filter(record -> {
			return record.getDynamicObject("initscheme") != null;
		}).map(record -> {
			return record.getDynamicObject("initscheme").getLong("id");
		}).collect(Collectors.toList());
		QFilter filter = new QFilter("initialscheme", "in", schemeIds);
		String selectProperties = String.join(",", "initialscheme", "initialschemeentryid", "org");
		DynamicObject[] progresses = BusinessDataServiceHelper.load("imic_progressunit", selectProperties, filter.toArray());
		// Maps a task id to the org ids that have progress for it in dimension schemes, or to null
		// for non-dimension schemes. For example, units (task 7, org 101), (task 7, org 102) and a
		// non-dimension unit for task 9 give {7=[101,102], 9=null}.
		Map<Long, List<Long>> taskOrgMarkMap = new HashMap<>(16);
		for (DynamicObject progress : progresses) {
			DynamicObject scheme = progress.getDynamicObject("initialscheme");
			boolean useDimension = scheme.getBoolean("usedimension");
			DynamicObject task = progress.getDynamicObject("initialschemeentryid");
			// Progress units without a task entry cannot mark anything, so they are skipped.
			if(task == null) {
				continue;
			}
			long taskId = task.getLong("id");
			if(useDimension) {
				DynamicObject org = progress.getDynamicObject("org");
				// A dimension-scheme unit with no org adds no key, so it does not mark its task.
				if(org != null) {
					long orgId = org.getLong("id");
					taskOrgMarkMap.putIfAbsent(taskId, new ArrayList<>(16));
					taskOrgMarkMap.get(taskId).add(orgId);
				}
			} else {
				taskOrgMarkMap.put(taskId, null);
			}
		}
		Map<String, List<DispatchTaskModel>> taskModelMap = this.createTaskModelMap(records, taskOrgMarkMap, isFilterOrgId, isFilterOrgName, filterOrgIds, filterOrgNames);
		List<DispatchTaskModel> taskModels = taskModelMap.get("all");
		List<DispatchTaskModel> markTaskModels = taskModelMap.get("mark");
		List<DispatchTaskModel> unMarkTaskModels = taskModelMap.get("unmark");
		// The counts come from the freshly built lists, so the labels always match the cached map.
		this.setTaskSizeLabelVal(taskModels.size(), markTaskModels.size(), unMarkTaskModels.size());
		// A reload always shows the full list, so "all" is highlighted and the others are reset.
		for (String labelKey : this.markTaskLabelKeys) {
			TaskDispatchHelper.setLabelForceColor(this.getView(), labelKey, "all".equals(labelKey) ? "themeColor" : "#212121");
		}
		// createTaskEntry returns early without refreshing the view when the list is empty. The
		// explicit update below still shows the cleared grid.
		this.createTaskEntry(taskModels);
		this.getView().updateView(TASK_ENTRY);
	}

	/**
	 * Builds the all/mark/unmark lists and caches them so label clicks can switch lists without
	 * querying again. Dimension schemes give one model per dispatch org that passes the org
	 * filters. Other schemes give one model per record with dispatch org 0. Status "B" is marked
	 * and "A" is unmarked. Records with no scheme, biz app or task are skipped.
	 */
	private Map<String, List<DispatchTaskModel>> createTaskModelMap(DynamicObject[] records, Map<Long, List<Long>> taskOrgMarkMap, boolean isFilterOrgId, boolean isFilterOrgName, List<Object> filterOrgIds, List<Object> filterOrgNames) {
		List<DispatchTaskModel> taskModels = new ArrayList<DispatchTaskModel>(16);
		List<DispatchTaskModel> unMarkTaskModels = new ArrayList<DispatchTaskModel>(16);
		List<DispatchTaskModel> markTaskModels = new ArrayList<DispatchTaskModel>(16);
		Map<String, List<DispatchTaskModel>> taskModelMap = new HashMap<>(4);
		for (DynamicObject record : records) {
			DynamicObject scheme = record.getDynamicObject("initscheme");
			DynamicObject bizApp = record.getDynamicObject("bizapp");
			if(scheme == null || bizApp == null) {
				continue;
			}
			Long schemeId = scheme.getLong("id");
			boolean useDimension = scheme.getBoolean("usedimension");
			long stepId = record.getLong("stepid");
			String stepName = record.getString("stepname");
			DynamicObject task = record.getDynamicObject("inittask");
			if(task == null) {
				continue;
			}
			Long taskId = task.getLong("id");
			String appId = bizApp.getString("id");
			DynamicObject bizCloud = bizApp.getDynamicObject("bizcloud");
			// The cloud id is read from the biz app's cloud. Both end up in each model, although
			// createTaskEntry writes neither to the grid.
			String cloudId = bizCloud.getString("id");
			DynamicObjectCollection checkUsers = record.getDynamicObjectCollection("checkuser");
			// Checker ids are read from the multi-select rows' fbasedataid_id, keeping their
			// order.
			List<Long> checkerUserIds = checkUsers.stream().map(checker -> {
				return checker.getLong("fbasedataid_id");
			}).collect(Collectors.toList());
			DynamicObjectCollection dispatchOrgs = record.getDynamicObjectCollection("dispatchorg");
			// An org listed twice keeps one entry. Collectors.toMap throws NullPointerException on
			// a null org name.
			Map<Long, String> orgMap = dispatchOrgs.stream().collect(Collectors.toMap(dispatchOrg -> {
				return dispatchOrg.getLong("fbasedataid_id");
			}, dispatchOrg -> {
				return dispatchOrg.getDynamicObject("fbasedataid").getString("name");
			}, (existing, replacement) -> existing));
			if(useDimension) {
				for (Map.Entry<Long, String> orgEntry : orgMap.entrySet()) {
					Long dispatchOrgId = orgEntry.getKey();
					String orgName = orgEntry.getValue();
					// An org is dropped when an id filter is active and its id is not among the
					// selected ones. For example, filterOrgIds [101] drops org 102.
					boolean idFilter = isFilterOrgId && !filterOrgIds.contains(dispatchOrgId);
					boolean matchName = false;
					if(isFilterOrgName) {
						for (Object filterOrgName : filterOrgNames) {
							// Name filtering is by substring, and one matching text is enough to
							// keep the org. For example, the text "Sales" keeps an org named "East
							// Sales Dept".
							if(orgName.contains((String) filterOrgName)) {
								matchName = true;
								break;
							}
						}
					}
					boolean nameFilter = isFilterOrgName && !matchName;
					if(idFilter || nameFilter) {
						continue;
					}
					DispatchTaskModel taskModel = this.createTaskModel(appId, cloudId, schemeId, stepId, stepName, taskId, checkerUserIds, dispatchOrgId);
					// A dimension row is marked only when progress exists for this task and this
					// exact org. With {7=[101,102]}, task 7 with org 101 is marked, with org 103
					// it is unmarked, and a task mapped to null stays unmarked.
					boolean mark = taskOrgMarkMap.containsKey(taskId) && taskOrgMarkMap.get(taskId) != null && taskOrgMarkMap.get(taskId).contains(dispatchOrgId);
					if(mark) {
						taskModel.setMarkStatus("B");
						markTaskModels.add(taskModel);
					} else {
						taskModel.setMarkStatus("A");
						unMarkTaskModels.add(taskModel);
					}
					taskModels.add(taskModel);
				}
			} else {
				DispatchTaskModel taskModel = this.createTaskModel(appId, cloudId, schemeId, stepId, stepName, taskId, checkerUserIds, 0L);
				// Here any key counts as progress, whether its value is null or a list.
				if(taskOrgMarkMap.containsKey(taskId)) {
					taskModel.setMarkStatus("B");
					markTaskModels.add(taskModel);
				} else {
					taskModel.setMarkStatus("A");
					unMarkTaskModels.add(taskModel);
				}
				taskModels.add(taskModel);
			}
		}
		taskModelMap.put("all", taskModels);
		taskModelMap.put("mark", markTaskModels);
		taskModelMap.put("unmark", unMarkTaskModels);
		this.getPageCache().put(TASK_MODELMAP, SerializationUtils.toJsonString(taskModelMap));
		return taskModelMap;
	}

	private DispatchTaskModel createTaskModel(String appId, String cloudId, Long schemeId, Long stepId, String stepName, Long taskId, List<Long> checkerUserIds, Long dispatchOrgId) {
		DispatchTaskModel taskModel = new DispatchTaskModel();
		taskModel.setAppId(appId);
		taskModel.setCloudId(cloudId);
		taskModel.setSchemeId(schemeId);
		// The step id is stored as text; createTaskEntry parses it back with Long.valueOf.
		taskModel.setStepId(String.valueOf(stepId));
		taskModel.setStepName(stepName);
		taskModel.setTaskId(taskId);
		taskModel.setCheckerUserIds(checkerUserIds);
		taskModel.setDispatchOrgId(dispatchOrgId);
		return taskModel;
	}

	private void setTaskSizeLabelVal(int allTaskSize, int markTaskSize, int unMarkTaskSize) {
		// Each label text takes its count through the %s placeholder.
		String allTaskLabel = ResManager.loadKDString("全部（%s）个", "MyTaskPlugin_1", "imsc-imic-platform", allTaskSize);
		String markTaskLabel = ResManager.loadKDString("已完成（%s）个", "MyTaskPlugin_2", "imsc-imic-platform", markTaskSize);
		String unMarkTaskLabel = ResManager.loadKDString("未完成（%s）个", "MyTaskPlugin_3", "imsc-imic-platform", unMarkTaskSize);
		TaskDispatchHelper.setLabelVal(this.getView(), "all", allTaskLabel);
		TaskDispatchHelper.setLabelVal(this.getView(), "mark", markTaskLabel);
		TaskDispatchHelper.setLabelVal(this.getView(), "unmark", unMarkTaskLabel);
	}

	/**
	 * Replaces all grid rows with the given models, using row index i for model i.
	 */
	private void createTaskEntry(List<DispatchTaskModel> taskModels) {
		this.getModel().deleteEntryData(TASK_ENTRY);
		// endInit is called on the empty path too, so the model never stays in init mode.
		this.getModel().beginInit();
		if(taskModels.isEmpty()) {
			this.getModel().endInit();
			return;
		}
		// The rows are created in one batch before the loop so that setValue can address every
		// index from 0 to size minus 1.
		this.getModel().batchCreateNewEntryRow(TASK_ENTRY, taskModels.size());
		for (int i = 0; i < taskModels.size(); i++) {
			DispatchTaskModel taskModel;
			// models read back from the page cache arrive as maps
			if(taskModels.get(i) instanceof Map) {
				// A JSON round trip turns a cached map element into a DispatchTaskModel. Models
				// built in this request are used as they are.
				taskModel = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(taskModels.get(i)), DispatchTaskModel.class);
			} else {
				taskModel = taskModels.get(i);
			}
			Long schemeId = taskModel.getSchemeId();
			String stepId = taskModel.getStepId();
			String stepName = taskModel.getStepName();
			Long taskId = taskModel.getTaskId();
			List<Long> checkerUserIds = taskModel.getCheckerUserIds();
			Long dispatchOrgId = taskModel.getDispatchOrgId();
			String markStatus = taskModel.getMarkStatus();
			this.getModel().setValue("initscheme", schemeId, i);
			this.getModel().setValue("stepid", Long.valueOf(stepId), i);
			this.getModel().setValue("stepname", stepName, i);
			this.getModel().setValue("inittask", taskId, i);
			// checkuser is multi-select, so it is given an array of user ids.
			this.getModel().setValue("checkuser", checkerUserIds.toArray(), i);
			this.getModel().setValue("dispatchorg", dispatchOrgId, i);
			this.getModel().setValue("markstatus", markStatus, i);
		}
		this.getModel().endInit();
		this.getView().updateView(TASK_ENTRY);
	}

	/**
	 * Turns the filter container's search into a record filter and org lists, caches the search
	 * part, then reloads. The filter starts as "1 = 1" so every condition can be ANDed onto it.
	 */
	@Override
	public void click(SearchClickEvent evt) {
		FilterParameter filterParameter = evt.getFilterParameter();
		QFilter filter = new QFilter("1", "=", 1);
		List<QFilter> qFilters = filterParameter.getQFilters();
		List<Object> filterOrgIds = new ArrayList<>(16);
		boolean isFilterOrgId = false;
		for (QFilter qFilter : qFilters) {
			String property = qFilter.getProperty();
			// Org id conditions are also remembered so that dimension schemes can drop
			// non-matching orgs in createTaskModelMap. A multi-select value arrives as a list and
			// a single choice as one value.
			if("dispatchorg.fbasedataid.id".equals(property)) {
				isFilterOrgId = true;
				Object value = qFilter.getValue();
				if(value instanceof List) {
					filterOrgIds.addAll((List<Object>)value);
				} else {
					filterOrgIds.add(value);
				}
			}
			// Every common filter, including the org id one, is also ANDed into the record query.
			filter.and(qFilter);
		}
		List<QFilter> fastFilters = evt.getFastQFilters();
		List<QFilter> andFilters = new ArrayList<>(16);
		List<QFilter> orFilters = new ArrayList<>(16);
		this.translateFastFilter(fastFilters, andFilters, orFilters);
		boolean isFilterOrgName = false;
		List<Object> filterOrgNames = new ArrayList<>(16);
		for (QFilter qFilter : andFilters) {
			String property = qFilter.getProperty();
			// Single-property fast filters on the org name feed the name list, and all of them are
			// ANDed into the query.
			if("dispatchorg.fbasedataid.name".equals(property)) {
				isFilterOrgName = true;
				Object value = qFilter.getValue();
				filterOrgNames.add(value);
			}
			filter.and(qFilter);
		}
		QFilter chainedOrFilter = null;
		QFilter orgFilter = null;
		// All multi-property fast filters are chained into one OR condition. When several target
		// the org name, the last one is kept.
		for (QFilter orFilter : orFilters) {
			String property = orFilter.getProperty();
			if("dispatchorg.fbasedataid.name".equals(property)) {
				orgFilter = orFilter;
			}
			if(chainedOrFilter == null) {
				chainedOrFilter = orFilter;
			} else {
				chainedOrFilter.or(orFilter);
			}
		}
		// The org-name OR value becomes a name filter only if some dispatch record matches it.
		// This avoids filtering orgs by a text that matched only other properties.
		if(orgFilter != null) {
			boolean exists = QueryServiceHelper.exists("imic_taskdispatchrecord", new QFilter[] {orgFilter});
			if(exists) {
				isFilterOrgName = true;
				Object value = orgFilter.getValue();
				filterOrgNames.add(value);
			}
		}
		if(chainedOrFilter != null) {
			filter.and(chainedOrFilter);
		}
		// Cached before the node filter and the user and status conditions are added, so refresh,
		// tree clicks and the guide callback can combine it with the current node filter
		// themselves.
		this.getPageCache().put(CONTAINER_FILTER, filter.toSerializedString());
		String nodeFilterStr = this.getPageCache().get(NODE_FILTER);
        if(StringUtils.isNotEmpty(nodeFilterStr)) {
            filter.and(QFilter.fromSerializedString(nodeFilterStr));
        }
		filter.and(TaskDispatchConst.CHARGEUSER_ID, "=", Long.valueOf(RequestContext.get().getCurrUserId()))
				.and("dispatchstatus", "=", "1");
		this.initTaskEntry(filter, isFilterOrgId, isFilterOrgName, filterOrgIds, filterOrgNames);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String opKey = operate.getOperateKey();
		// Export needs a selection. Cancelling here keeps afterDoOperation's export branch from
		// running without selected rows.
		if("export".equals(opKey)) {
			EntryGrid entryGrid = this.getControl(TASK_ENTRY);
			int[] selectRows = entryGrid.getSelectRows();
			if(selectRows.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择分录行。", "MyTaskPlugin_4", "imsc-imic-platform"));
				args.setCancel(true);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String opKey = args.getOperateKey();
		// The current row index is read for every operation, but only the guide uses it.
		int currentRowIndex = this.getModel().getEntryCurrentRowIndex(TASK_ENTRY);
		if("toguide".equals(opKey)) {
			this.toGuide(currentRowIndex);
		} else if("allexport".equals(opKey)) {
			// Full export takes every entry row of the data entity, while selected export maps the
			// grid's selected indexes to entry rows.
			DynamicObjectCollection taskEntrys = this.getModel().getDataEntity(true).getDynamicObjectCollection(TASK_ENTRY);
			List<DynamicObject> taskData = new ArrayList<>(taskEntrys);
			this.exportTaskData(taskData);
		} else if("export".equals(opKey)) {
			EntryGrid entryGrid = this.getControl(TASK_ENTRY);
			int[] selectRows = entryGrid.getSelectRows();
			DynamicObjectCollection taskEntry = this.getModel().getEntryEntity(TASK_ENTRY);
			List<DynamicObject> taskData = IntStream.of(selectRows).mapToObj(taskEntry::get).collect(Collectors.toList());
			this.exportTaskData(taskData);
		}
	}

	/**
	 * Opens the scheme's guide form for one row, falling back to "imic_initguide" when the scheme
	 * names none. A row without a scheme does nothing.
	 */
	private void toGuide(int currentRowIndex) {
		DynamicObject scheme = (DynamicObject) this.getModel().getValue("initscheme", currentRowIndex);
		if(scheme == null) {
			return;
		}
		Long stepId = (Long)this.getModel().getValue("stepid", currentRowIndex);
		String initGuide = scheme.getString("initguide");
		initGuide = StringUtils.isNotBlank(initGuide) ? initGuide : "imic_initguide";
		DynamicObject bizApp = scheme.getDynamicObject("bizapp");
		String appNum = bizApp.getString("number");
		String appName = bizApp.getString("name");
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setCaption(ResManager.loadKDString("初始化向导_%s", "MyTaskPlugin_5", "imsc-imic-platform", appName));
		formShowParameter.setCustomParam("initAppId", appNum);
		formShowParameter.setCustomParam("stepid", stepId);
		// The "toguide" action id makes closedCallBack reload the list when the guide closes.
		CloseCallBack closeCallBack = new CloseCallBack(this, "toguide");
		formShowParameter.setCloseCallBack(closeCallBack);
		// The "pbd" app opens srm_init non-modally with an isFrom marker. Other apps open the
		// guide in a new main tab.
		if("pbd".equals(appNum)) {
			formShowParameter.setFormId("srm_init");
			formShowParameter.getOpenStyle().setShowType(ShowType.NonModal);
			formShowParameter.setCustomParam("isFrom", "imic");
		} else {
			DynamicObject org = (DynamicObject) this.getModel().getValue("dispatchorg", currentRowIndex);
			DynamicObject initScheme = (DynamicObject) this.getModel().getValue("initscheme", currentRowIndex);
			formShowParameter.setFormId(initGuide);
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			// Org and scheme parameters are passed only when the row has a dispatch org.
			if(org != null) {
				formShowParameter.setCustomParam("dispatchOrgId", org.getPkValue());
				formShowParameter.setCustomParam("initAppId", initScheme.get("bizapp.number"));
				formShowParameter.setCustomParam("dispatchSchemeId", initScheme.getPkValue());
			}
		}
		this.getView().showForm(formShowParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// Reloads with the cached node and container filters so marks are recomputed from the
		// progress units after the guide closes. Unlike refresh, the tree is not rebuilt.
		if("toguide".equals(actionId)) {
			QFilter filter = new QFilter(TaskDispatchConst.CHARGEUSER_ID, "=", RequestContext.get().getCurrUserId())
					.and("dispatchstatus", "=", "1");
			String nodeFilterStr = this.getPageCache().get(NODE_FILTER);
            if(StringUtils.isNotEmpty(nodeFilterStr)) {
                filter.and(QFilter.fromSerializedString(nodeFilterStr));
            }
            String containerFilterStr = this.getPageCache().get(CONTAINER_FILTER);
            if(StringUtils.isNotEmpty(containerFilterStr)) {
                filter.and(QFilter.fromSerializedString(containerFilterStr));
            }
			this.initTaskEntry(filter, false, false, null, null);
		}
	}
	
    /**
     * Writes one sheet row per entry into the template from getTemplateData, then saves the
     * workbook and sends a download action to the client.
     */
    private void exportTaskData(List<DynamicObject> taskData) {
		if(taskData == null || taskData.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("未找到可导出数据", "MyTaskPlugin_6", "imsc-imic-platform"));
			return;
		}
		FileImportUtils fileImportUtils = FileImportUtils.getInstance(getTemplateData());
        XSSFWorkbook xssfWorkbook = fileImportUtils.createImportTemplate();
        XSSFSheet sheet = xssfWorkbook.getSheetAt(0);
        // Data rows are written from sheet row index 3 onward, one per entry.
        int rowNum = 3;
        for (DynamicObject taskDatum : taskData) {
        	XSSFRow row = fileImportUtils.getRow(sheet, rowNum);
        	DynamicObject scheme = taskDatum.getDynamicObject("initscheme");
        	String schemeNumber = scheme.getString("number");
        	String schemeName = scheme.getString("name");
        	String stepName = taskDatum.getString("stepname");
        	DynamicObject task = taskDatum.getDynamicObject("inittask");
        	String taskName = task.getString("itemname");
        	String markStatus = taskDatum.getString("markstatus");
        	// The stored status code is shown through MarkStatusEnum's name rather than as the raw
        	// code.
        	String markStatusStr = MarkStatusEnum.getName(markStatus);
        	List<String> checkerNums = new ArrayList<>(16);
        	List<String> checkerNames = new ArrayList<>(16);
        	DynamicObjectCollection checkers = taskDatum.getDynamicObjectCollection("checkuser");
			for (DynamicObject checker : checkers) {
				DynamicObject checkerDym = checker.getDynamicObject("fbasedataid");
				if(checkerDym == null) {
					continue;
				}
				// An empty name or number is replaced by placeholder text. This keeps the joined
				// number and name columns in step, so the nth number and the nth name belong to
				// the same checker.
				String checkerName = StringUtils.isEmpty(checkerDym.getString("name")) ? ResManager.loadKDString("名称为空", "MyTaskPlugin_22", "imsc-imic-platform") : checkerDym.getString("name");
				String checkerNum = StringUtils.isEmpty(checkerDym.getString("number")) ? ResManager.loadKDString("工号为空", "MyTaskPlugin_23", "imsc-imic-platform") : checkerDym.getString("number");
				checkerNums.add(checkerNum);
				checkerNames.add(checkerName);
			}
			fileImportUtils.setCellStringValue(fileImportUtils.getCell(row, 0), schemeNumber);
			fileImportUtils.setCellStringValue(fileImportUtils.getCell(row, 1), schemeName);
			fileImportUtils.setCellStringValue(fileImportUtils.getCell(row, 2), stepName);
			fileImportUtils.setCellStringValue(fileImportUtils.getCell(row, 3), taskName);
			fileImportUtils.setCellStringValue(fileImportUtils.getCell(row, 4), markStatusStr);
			// When there are no checkers, columns 5 and 6 stay blank instead of getting an empty
			// join.
			if(!checkerNums.isEmpty() ) {
				fileImportUtils.setCellStringValue(fileImportUtils.getCell(row, 5), String.join(",", checkerNums));
			}
			if(!checkerNames.isEmpty()) {
				fileImportUtils.setCellStringValue(fileImportUtils.getCell(row, 6), String.join(",", checkerNames));
			}
			DynamicObject dispatchOrg = taskDatum.getDynamicObject("dispatchorg");
			// Rows without a dispatch org leave the org number and name columns blank.
			if(dispatchOrg != null) {
				String orgNum = dispatchOrg.getString("number");
				String orgName = dispatchOrg.getString("name");
				fileImportUtils.setCellStringValue(fileImportUtils.getCell(row, 7), orgNum);
				fileImportUtils.setCellStringValue(fileImportUtils.getCell(row, 8), orgName);
			}
        	rowNum++;
		}
        this.getView().showSuccessNotification(ResManager.loadKDString("导出成功", "MyTaskPlugin_7", "imsc-imic-platform"));
        // The saved file's URL gets download permission for imic_mytask before the client is told
        // to download it.
        String url = fileImportUtils.saveFileAsUrl(xssfWorkbook, ResManager.loadKDString("我的任务导出数据", "MyTaskPlugin_8", "imsc-imic-platform"));
        FileUtils.addDownloadPermission("imic_mytask", url, "imic");
        this.getView().getService(IClientViewProxy.class).addAction("download", url);
	}

	private ImportEntity getTemplateData() {
		ImportEntity importData = new ImportEntity();
		
		// A LinkedHashMap keeps the headers in key order "0" to "8", matching the column indexes
		// that exportTaskData writes. Some headers carry a note as their second argument.
		Map<String, Header> headerMap = new LinkedHashMap<String, Header>(16);
		headerMap.put("0", new Header(ResManager.loadKDString("*方案编码", "MyTaskPlugin_9", "imsc-imic-platform"), ResManager.loadKDString("基础资料，支持录入编码。", "MyTaskPlugin_10", "imsc-imic-platform")));
		headerMap.put("1", new Header(ResManager.loadKDString("方案名称", "MyTaskPlugin_11", "imsc-imic-platform"), ""));
		headerMap.put("2", new Header(ResManager.loadKDString("步骤名称", "MyTaskPlugin_12", "imsc-imic-platform"), ""));
		headerMap.put("3", new Header(ResManager.loadKDString("任务项名称", "MyTaskPlugin_13", "imsc-imic-platform"), ""));
		headerMap.put("4", new Header(ResManager.loadKDString("任务状态", "MyTaskPlugin_14", "imsc-imic-platform"), ""));
		headerMap.put("5", new Header(ResManager.loadKDString("检查人.工号", "MyTaskPlugin_15", "imsc-imic-platform"), ResManager.loadKDString("多个基础资料用逗号分隔，支持录入编码。", "MyTaskPlugin_16", "imsc-imic-platform")));
		headerMap.put("6", new Header(ResManager.loadKDString("检查人.姓名", "MyTaskPlugin_17", "imsc-imic-platform"), ""));
		headerMap.put("7", new Header(ResManager.loadKDString("下达组织.编码", "MyTaskPlugin_18", "imsc-imic-platform"), ""));
		headerMap.put("8", new Header(ResManager.loadKDString("下达组织.名称", "MyTaskPlugin_19", "imsc-imic-platform"), ""));
		importData.setSheetHeaderMap(headerMap);
		
		importData.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行查看字段录入要求。", "MyTaskPlugin_20", "imsc-imic-platform"));
		importData.setSheetTitle(ResManager.loadKDString("任务下达", "MyTaskPlugin_21", "imsc-imic-platform"));
		
		return importData;
	}
	
	// Fast filter values look like "prop1,prop2#text"; several texts are separated by '\b'.
	// Multi-property filters are OR-ed, single-property filters are AND-ed.
	private void translateFastFilter(List<QFilter> fastFilters, List<QFilter> andFilters, List<QFilter> orFilters) {
		// For example, "number,name#abc" gives OR filters number LIKE abc and name LIKE abc, while
		// "name#a\bb" gives AND filters name LIKE a and name LIKE b. Empty values are skipped.
		for (QFilter fastFilter : fastFilters) {
			String valueStr = (String) fastFilter.getValue();
			if(StringUtils.isNotEmpty(valueStr)) {
				// The value must contain '#'. Without it, indexOf returns -1 and substring throws
				// StringIndexOutOfBoundsException.
				String property = valueStr.substring(0, valueStr.indexOf("#"));
				String value = valueStr.substring(valueStr.indexOf("#") + 1);
				if(property.contains(",")) {
		        	String[] propertySplit = property.split(",");
		        	for (String prop : propertySplit) {
			        	if(value.contains("\b")) {
			        		String[] texts = value.split("\b");
			        		for (String text : texts) {
			        			QFilter qFilter = new QFilter(prop, "LiKe", text);
			        			orFilters.add(qFilter);
							}
			        	} else {
			        		QFilter qFilter = new QFilter(prop, "LiKe", value);
			        		orFilters.add(qFilter);
			        	}
			        }
		        } else if(value.contains("\b")) {
	        		String[] texts = value.split("\b");
	        		for (String text : texts) {
	        			QFilter qFilter = new QFilter(property, "LiKe", text);
	        			andFilters.add(qFilter);
					}
	        	} else {
	        		QFilter qFilter = new QFilter(property, "LiKe", value);
	        		andFilters.add(qFilter);
	        	}
			}
		}
	}
	
}
