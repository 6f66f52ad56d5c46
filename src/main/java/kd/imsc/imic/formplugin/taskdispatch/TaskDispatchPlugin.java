/*
 * Lets a user assign a responsible user, checkers and, for schemes that use dimensions,
 * organizations to the enabled tasks of an initialization scheme, with tasks grouped by step. On
 * new data it takes the scheme from the "schemeid" custom parameter and loads that scheme's saved
 * dispatch records. From these it builds step models and stores them as JSON in the page cache. It
 * also builds one clickable label per step, plus an "all" label, and fills the task entry grid.
 * Later handlers read their state back from the page cache: label keys, the selected step and task
 * label, and the step model map. Property changes keep that map up to date, and a successful save
 * hands it to TaskDispatchBusiness. Dimension schemes hide the task-count labels and work out each
 * row's unassigned organizations in a package-data listener, while other schemes filter rows into
 * dispatched and undispatched tasks.
 */
package kd.imsc.imic.formplugin.taskdispatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mutex.impl.DataMutexImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.imic.business.ShowFormHelper;
import kd.imsc.imic.business.taskdispatch.TaskDispatchBusiness;
import kd.imsc.imic.business.taskdispatch.TaskDispatchHelper;
import kd.imsc.imic.common.CommonUtil;
import kd.imsc.imic.common.LockUtils;
import kd.imsc.imic.common.StringUtils;
import kd.imsc.imic.common.deliveryinitial.ImicProgressunitConstant;
import kd.imsc.imic.common.taskdispatch.DispatchStepModel;
import kd.imsc.imic.common.taskdispatch.DispatchTaskModel;
import kd.imsc.imic.common.taskdispatch.TaskDispatchConst;

public class TaskDispatchPlugin extends AbstractListPlugin implements BeforeF7SelectListener {
    /**
     * Page-cache key of the JSON list of step label keys: "all" first, then every step id;
     * registerListener, onGetControl and click all read it to recognise the dynamic labels.
     */
    private static final String STEP_LABEL_KEYS_CACHE = "steplabelkeys";
    /**
     * Page-cache key of the JSON list of underline label keys, one per step label, each built as
     * the step label key followed by "underline", in the same order as the step label keys.
     */
    private static final String STEP_LINE_LABEL_KEYS = "steplinelabelkeys";
    /**
     * Container of the three task-count labels, shown only when the scheme does not use
     * dimensions.
     */
    private static final String TASK_PANEL_AP = "taskpanelap";
    /**
     * Container that receives the dynamically built step panels from createStepLabels.
     */
    private static final String STEP_PANEL_AP = "steppanelap";
    private static final String TASK_ENTRY = "taskentry";
    /**
     * Page-cache key of the JSON map from step id to DispatchStepModel, built in step order in
     * afterCreateNewData and rewritten by the cacheStepModel methods; saveDispatchTask sends this
     * string to the business layer.
     */
    private static final String STEP_MODEL_MAP = "stepmodelmap";
    /**
     * Page-cache key of the selected step label key; afterCreateNewData sets it to "all" and
     * clickStepLabel overwrites it.
     */
    private static final String CUR_STEP_LABEL = "cursteplabel";
    /**
     * Page-cache key of the selected task-count label key; it is written only for schemes without
     * dimensions.
     */
    private static final String CUR_TASK_LABEL = "curtasklabel";
    /**
     * Suffix that turns a step label key into its underline label key; createFlexPanelAp builds
     * the same key with the literal "underline", so the two must stay equal.
     */
    private static final String UNDERLINE = "underline";

    /**
     * Keys of the three task-count labels; click sends these keys to clickTaskLabel, and
     * clickTaskLabel recolours each of them.
     */
    private List<String> taskLabelKeys = Arrays.asList("alltasksize", "undispatchtasksize", "dispatchtasksize");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 动态创建的步骤标签点击监听
        String stepLabelKeysStr = this.getPageCache().get(STEP_LABEL_KEYS_CACHE);
        if(StringUtils.isNotEmpty(stepLabelKeysStr)) {
            List<String> stepLabelKeys = SerializationUtils.fromJsonString(stepLabelKeysStr, List.class);
            addClickListeners(stepLabelKeys.toArray(new String[0]));
        }

        this.addClickListeners("alltasksize", "undispatchtasksize", "dispatchtasksize","tbmain");
        this.addItemClickListeners("tbmain");
        // The three base data fields send their F7 events to beforeF7Select, which narrows the
        // lists for dispatchorg and chargeuser.
        BasedataEdit chargeUser = this.getControl("chargeuser");
        chargeUser.addBeforeF7SelectListener(this);
        BasedataEdit checkUser = this.getControl("checkuser");
        checkUser.addBeforeF7SelectListener(this);
        BasedataEdit org = this.getControl("dispatchorg");
        org.addBeforeF7SelectListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Setting initscheme from the raw id and then reading it back gives the resolved scheme
        // object; when it resolves to null, nothing else is built.
        Object schemeId = this.getView().getFormShowParameter().getCustomParam("schemeid");
        this.getModel().setValue("initscheme", schemeId);
        DynamicObject scheme = this.getModel().getDataEntity().getDynamicObject("initscheme");
        if(scheme == null) {
            return;
        }
        boolean useDimension = scheme.getBoolean("usedimension");
        String schemeName = scheme.getString("name");
        DynamicObject bizApp = scheme.getDynamicObject("bizapp");
        DynamicObjectCollection groups = scheme.getDynamicObjectCollection("itemgroup");

        this.getModel().setValue("name", schemeName);
        this.getModel().setValue("bizapp", bizApp);

        // Only dispatch records of this scheme are loaded, with just the fields getStepModel and
        // the grouping below read.
        QFilter recordFilter = new QFilter(TaskDispatchConst.INITSCHEME_ID, "=", schemeId);

        String selectRecordFields = String.join(",", "initscheme", "stepname", "inittask", "dispatchstatus", "chargeuser", "checkuser", "dispatchorg");
        DynamicObject[] records = BusinessDataServiceHelper.load("imic_taskdispatchrecord", selectRecordFields, recordFilter.toArray());
        // Groups saved records that have a task by task id, so each task can be matched with all of
        // its records in getStepModel.
        Map<Long, List<DynamicObject>> taskRecordMap = Arrays.stream(records).filter(record -> record.getDynamicObject("inittask") != null)
                .collect(Collectors.groupingBy(record -> record.getDynamicObject("inittask").getLong("id")));
        List<DispatchStepModel> stepModels = getStepModel(groups,taskRecordMap,useDimension);
        // A LinkedHashMap keeps the step order of the scheme's item groups; if two steps share an
        // id, the later model replaces the earlier one.
        Map<String, DispatchStepModel> stepModelMap = stepModels.stream().collect(Collectors.toMap(DispatchStepModel::getStepId, dispatchStepModel -> dispatchStepModel,(k1,k2)->k2,LinkedHashMap::new));
        // The map is kept as JSON because later requests rebuild their lists from the cache rather
        // than from fields.
        this.getPageCache().put(STEP_MODEL_MAP,SerializationUtils.toJsonString(stepModelMap));
        createStepLabels(stepModels);
        // 默认只显示第一个（全部）标签的下划线
        String stepLineLabelKeysStr = this.getPageCache().get(STEP_LINE_LABEL_KEYS);
        // createStepLabels adds the "all" panel first, so index 0 is "allunderline"; it is shown
        // and every other underline is hidden.
        if(StringUtils.isNotEmpty(stepLineLabelKeysStr)) {
            List<String> stepLineLabelKeys = SerializationUtils.fromJsonString(stepLineLabelKeysStr, List.class);
            String labelLineLabelKey = stepLineLabelKeys.get(0);
            stepLineLabelKeys.remove(labelLineLabelKey);
            this.getView().setVisible(true, labelLineLabelKey);
            this.getView().setVisible(false, stepLineLabelKeys.toArray(new String[0]));
        }
        this.getPageCache().put(CUR_STEP_LABEL,"all");
        // The lists are merged over all steps because the "all" step label is selected at start.
        List<DispatchTaskModel> tasks = new ArrayList<>(16);
        List<DispatchTaskModel> dispatchTasks = new ArrayList<>(16);
        List<DispatchTaskModel> unDispatchTasks = new ArrayList<>(16);
        for (DispatchStepModel stepModel : stepModels) {
            tasks.addAll(stepModel.getTasks());
            dispatchTasks .addAll(stepModel.getDispatchTasks());
            unDispatchTasks.addAll(stepModel.getUnDispatchTasks());
        }
        createTaskEntry(tasks);
        // Dimension schemes hide the task-count panel and show the organization column and the
        // organization-distribution operation column instead.
        this.getView().setVisible(!useDimension,TASK_PANEL_AP);
        this.getView().setVisible(useDimension,"dispatchorg","orgdistribution");
        if(!useDimension) {
            TaskDispatchHelper.setLabelForceColor(this.getView(), "alltasksize", "themeColor");
            this.getPageCache().put(CUR_TASK_LABEL,"alltasksize");
            // The labels show totals over all steps, e.g. 5 tasks of which 2 are dispatched and 3
            // undispatched give the counts 5, 2 and 3.
            setTaskSizeLabelVal(tasks.size(),dispatchTasks.size(),unDispatchTasks.size());
        } else {
            // getDataEntity(true) gives the full entry rows; packageEntryData locks rows whose
            // task already has progress units and registers the listener that fills the
            // unassigned-organization values.
            DynamicObjectCollection taskEntrys = this.getModel().getDataEntity(true).getDynamicObjectCollection(TASK_ENTRY);
            packageEntryData(scheme,taskEntrys);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject scheme = this.getModel().getDataEntity().getDynamicObject("initscheme");
        if(scheme == null) {
            return;
        }
        boolean useDimension = scheme.getBoolean("usedimension");
        // For dimension schemes with "all" selected, each step's cached task list is rebuilt from
        // the grid rows as they stand after binding; "all" is removed first because it is not a
        // key of the step model map.
        if(useDimension) {
            String stepLabelKeysStr = this.getPageCache().get(STEP_LABEL_KEYS_CACHE);
            String stepLabel = this.getPageCache().get(CUR_STEP_LABEL);
            if(StringUtils.isNotEmpty(stepLabelKeysStr) && "all".equals(stepLabel)) {
                List<String> stepLabelKeys = SerializationUtils.fromJsonString(stepLabelKeysStr, List.class);
                stepLabelKeys.remove("all");
                cacheStepModelDimen(stepLabelKeys);
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Before saving, the network-control lock on the scheme is checked: saving goes on when
        // there is no lock info or the lock was taken under the "todispatch" operation key.
        if(StringUtils.equals(evt.getItemKey(), "barsave")){
            DynamicObject scheme = this.getModel().getDataEntity().getDynamicObject("initscheme");

            DataMutexImpl dataMutex = new DataMutexImpl();
            Map<String, String> lockInfo = dataMutex.getLockInfo(String.valueOf(scheme.getPkValue()), "default_netctrl", "imic_initialscheme");
            if (lockInfo == null || StringUtils.equals(lockInfo.get("opkey"), "todispatch")) {
                return;
            }
            String userId = lockInfo.get("userid");
            // The lock holder's user id is turned into a display name, and an empty string is used
            // when no name is found; the message then cancels the click.
            Map<String, Object> userInfo = CommonUtil.getUserInfoById(Long.parseLong(userId));
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s\u6b63\u5728\u7f16\u8f91\u8be5\u8bb0\u5f55\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u6216\u8054\u7cfb\u7cfb\u7edf\u7ba1\u7406\u5458\u3002","TaskDispatchPlugin_13","imsc-imic-platform"), userInfo.getOrDefault("name", "")));
            evt.setCancel(true);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey){
            case "barclose":
                this.getView().close();
                break;
            // After the refresh, dimension schemes need packageEntryData again so the organization
            // column and the locked rows are computed for the reloaded rows, followed by a second
            // grid refresh.
            case "barrefresh":
                this.getView().updateView();
                DynamicObject scheme = this.getModel().getDataEntity().getDynamicObject("initscheme");
                if(scheme == null) {
                    return;
                }
                boolean useDimension = scheme.getBoolean("usedimension");
                if(!useDimension) {
                    return;
                }
                DynamicObjectCollection taskEntrys = this.getModel().getDataEntity(true).getDynamicObjectCollection(TASK_ENTRY);
                packageEntryData(scheme,taskEntrys);
                this.getView().updateView(TASK_ENTRY);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if(args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String opKey = operate.getOperateKey();
            switch (opKey) {
                case "batchsetcharge":
                case "batchsetcheck":
                    // Both batch operations act on the selected grid rows, so with no row selected
                    // the operation is cancelled before afterDoOperation opens the user list.
                    EntryGrid entryGrid = this.getControl("taskentry");
                    int[] selectRows = entryGrid.getSelectRows();
                    if(selectRows.length == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u5206\u5f55\u3002","TaskDispatchPlugin_0", "imsc-imic-platform"));
                        args.setCancel(true);
                    }
                    break;
                case "orgdispatch":
                    // Organization dispatch works on the current row and needs that row to have a
                    // charge user and at least one organization; afterDoOperation reads the charge
                    // user's id without a null check, relying on this test.
                    int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(TASK_ENTRY);
                    Object chargeUser = this.getModel().getValue("chargeuser",entryCurrentRowIndex);
                    DynamicObjectCollection dispatchOrg = (DynamicObjectCollection) this.getModel().getValue("dispatchorg",entryCurrentRowIndex);
                    if(chargeUser == null || dispatchOrg.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u5f55\u5165\u8d23\u4efb\u4eba\u548c\u7ec4\u7ec7\u3002","TaskDispatchPlugin_1", "imsc-imic-platform"));
                        args.setCancel(true);
                    }
                    break;
                // Validation before save: each row that has checkers, or in dimension mode
                // checkers or organizations, must have a charge user. The seq values of failing
                // rows are collected and reported together.
                case "save":
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taskentry");
                    ArrayList<Integer> rowList = new ArrayList<>();
                    DynamicObject scheme = this.getModel().getDataEntity().getDynamicObject("initscheme");
                    if(scheme == null) {
                        return;
                    }
                    boolean useDimension = scheme.getBoolean("usedimension");
                    for (DynamicObject entryRowData : entryEntity) {
                        // 已分配检查人（或组织）的行必须填写责任人
                        MulBasedataDynamicObjectCollection checkUser = (MulBasedataDynamicObjectCollection) entryRowData.get("checkuser");
                        MulBasedataDynamicObjectCollection disPatchOrg = (MulBasedataDynamicObjectCollection) entryRowData.get("dispatchorg");
                        if(useDimension) {
                            // A dimension row with neither checkers nor organizations counts as
                            // unassigned and needs no charge user.
                            if(checkUser.isEmpty() && disPatchOrg.isEmpty()) {
                                continue;
                            }
                            Object chargeUserRow = entryRowData.get("chargeuser");
                            if(Objects.isNull(chargeUserRow)) {
                                Integer seq = entryRowData.getInt("seq");
                                rowList.add(seq);
                            }
                        } else {
                            if(checkUser.isEmpty()) {
                                continue;
                            }
                            Object chargeUserRow = entryRowData.get("chargeuser");
                            if(Objects.isNull(chargeUserRow)) {
                                Integer seq = entryRowData.getInt("seq");
                                rowList.add(seq);
                            }
                        }
                    }
                    if(!rowList.isEmpty()) {
                        String tip = useDimension ? ResManager.loadKDString("\u7b2c%s\u884c\u5df2\u5206\u914d\u68c0\u67e5\u4eba\u6216\u7ec4\u7ec7\uff0c\u8d23\u4efb\u4eba\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u8bf7\u586b\u5199\u3002","TaskDispatchPlugin_11", "imsc-imic-platform")
                                : ResManager.loadKDString("\u7b2c%s\u884c\u5df2\u5206\u914d\u68c0\u67e5\u4eba\uff0c\u8d23\u4efb\u4eba\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u8bf7\u586b\u5199\u3002","TaskDispatchPlugin_12", "imsc-imic-platform");
                        // Arrays.toString gives text such as "[2, 5]", which fills the %s of the
                        // localized message.
                        this.getView().showTipNotification(String.format(tip, Arrays.toString(rowList.toArray(new Integer[0]))));
                        args.setCancel(true);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The current row is read before dispatching on the action id; only the orgdispatch
        // callback uses it.
        int currentRowIndex = this.getView().getModel().getEntryCurrentRowIndex(TASK_ENTRY);
        switch (actionId) {
            case "batchsetcharge":
                batchFillChargeUserOrChecker("chargeuser",closedCallBackEvent);
                break;
            case "batchsetcheck":
                batchFillChargeUserOrChecker("checkuser",closedCallBackEvent);
                break;
            case "orgdispatch":
                orgDisPatchBack(closedCallBackEvent, currentRowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Handles the return from the organization dialog, which comes back either as selected list
     * rows or as a map holding a charge user and organizations.
     */
    private void orgDisPatchBack(ClosedCallBackEvent closedCallBackEvent, int currentRowIndex) {
        Object returnData = closedCallBackEvent.getReturnData();
        if(returnData == null) {
            return;
        }
        // List-row result: the chosen organization ids are added to the organization ids already
        // on the current row, and the combined array is written back to that row.
        if(returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if(selectedRows == null) {
                return;
            }
            List<Object> selectOrgIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            DynamicObjectCollection dispatchOrgs = (DynamicObjectCollection) this.getModel().getValue("dispatchorg", currentRowIndex);
            List<Object> dispatchOrgIds = dispatchOrgs.stream().map(dispatchOrg -> dispatchOrg.get("fbasedataid_id")).collect(Collectors.toList());
            dispatchOrgIds.addAll(selectOrgIds);
            this.getModel().setValue("dispatchorg", dispatchOrgIds.toArray(), currentRowIndex);
        } else if(returnData instanceof Map) {
            DynamicObject task = (DynamicObject)this.getModel().getValue("inittask",currentRowIndex) ;
            if(task == null) {
                return;
            }
            long taskId = task.getLong("id");
            // 返回了责任人和组织：同任务同责任人的行合并组织，否则插入新行
            Map<String,Object> returnDataMap = (Map<String, Object>) returnData;
            // The map value must be a Long, since the cast to long unboxes it; the returned
            // organization list is changed in place below.
            long returnChargeUserId = (long)returnDataMap.get("chargeuserid");
            List<Object> returnOrgIds = (List<Object>) returnDataMap.get("dispatchorg");
            int rowIndex = -1;
            DynamicObjectCollection taskEntrys = this.getModel().getDataEntity(true).getDynamicObjectCollection(TASK_ENTRY);
            for (int i = 0; i < taskEntrys.size(); i++) {
                DynamicObject taskEntry = taskEntrys.get(i);
                DynamicObject entryTask = taskEntry.getDynamicObject("inittask");
                DynamicObject chargeUser = taskEntry.getDynamicObject("chargeuser");
                if (entryTask == null || chargeUser == null) {
                    continue;
                }
                long entryTaskId = entryTask.getLong("id");
                long entryChargeUserId = chargeUser.getLong("id");
                // Example: the current row's task is 7 and the returned user is 3; if row 4 holds
                // task 7 for user 3 with organization 10 and 11 was returned, row 4 is set to [11,
                // 10].
                if (entryTaskId == taskId && entryChargeUserId == returnChargeUserId) {
                    DynamicObjectCollection dispatchOrgs = taskEntry.getDynamicObjectCollection("dispatchorg");
                    List<Object> dispatchOrgIds = dispatchOrgs.stream().map(dispatchOrg -> dispatchOrg.get("fbasedataid_id")).collect(Collectors.toList());
                    returnOrgIds.addAll(dispatchOrgIds);
                    rowIndex = i;
                    break;
                }
            }
            if (rowIndex != -1) {
                this.getModel().setValue("dispatchorg", returnOrgIds.toArray(), rowIndex);
                return;
            }
            // The new row copies the step id, step name and task of the current row so it groups
            // under the same step in cacheStepModelDimen.
            int insertRow = this.getModel().insertEntryRow(TASK_ENTRY, currentRowIndex + 1);
            Object stepId = this.getModel().getValue("stepid",currentRowIndex);
            Object stepName = this.getModel().getValue("stepname",currentRowIndex);
            this.getModel().setValue("stepid",stepId,insertRow);
            this.getModel().setValue("stepname",stepName,insertRow);
            this.getModel().setValue("inittask",task,insertRow);
            this.getModel().setValue("chargeuser",returnChargeUserId,insertRow);
            this.getModel().setValue("dispatchorg",returnOrgIds.toArray(),insertRow);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if(args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String opKey = operate.getOperateKey();
            // The operation key becomes the callback action id, so closedCallBack can route the
            // dialog result by the same key.
            CloseCallBack closeCallBack = new CloseCallBack(this, opKey);
            StyleCss styleCss = new StyleCss();
            switch (opKey) {
                case "batchsetcharge":
                case "batchsetcheck":
                    // The charge user dialog is single-select and the checker dialog is
                    // multi-select, which matches how batchFillChargeUserOrChecker uses the first
                    // id or all ids.
                    boolean multiSelect = StringUtils.equals("batchsetcheck", opKey);
                    styleCss.setHeight("580px");
                    styleCss.setWidth("960px");
                    ListShowParameter listShowParameter = ShowFormHelper.showListForm("bos_user", "bos_usertreelistf7", closeCallBack, ShowType.Modal, true, multiSelect, null, null, styleCss, null);
                    this.getView().showForm(listShowParameter);
                    break;
                case "orgdispatch":
                    int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(TASK_ENTRY);
                    // undispatchorg_tag holds the JSON list of unassigned organization ids that
                    // the package-data listener writes; when it is empty there is nothing to offer
                    // and no dialog opens.
                    String unDispatchOrgStr = (String) this.getModel().getValue("undispatchorg_tag",entryCurrentRowIndex);
                    if(StringUtils.isEmpty(unDispatchOrgStr)) {
                        return;
                    }
                    List<Long> orgIds = SerializationUtils.fromJsonString(unDispatchOrgStr, List.class);
                    // The dialog list is limited to the row's unassigned organizations.
                    QFilter filter = new QFilter("id", "in", orgIds);
                    // The row's charge user id is passed as the chargeuserid parameter;
                    // orgDisPatchBack's map branch reads a value under that same key.
                    DynamicObject chargeUser = (DynamicObject) this.getModel().getValue("chargeuser", entryCurrentRowIndex);
                    long chargeUserId = chargeUser.getLong("id");
                    Map<String, Object> params = new HashMap<>(1);
                    params.put("chargeuserid", chargeUserId);
                    String caption = ResManager.loadKDString("\u672a\u5206\u914d\u7ec4\u7ec7","TaskDispatchPlugin_9", "imsc-imic-platform");
                    styleCss.setHeight("650px");
                    styleCss.setWidth("700px");
                    ListShowParameter showParameter = ShowFormHelper.showListForm("imic_undispatchorg_new",
                            "imic_undispatchlistf7", closeCallBack, ShowType.Modal,
                            true, true, params, filter, styleCss, caption);
                    this.getView().showForm(showParameter);
                    break;
                case "save":
                    // Dispatch records are written only after the form save has succeeded, using
                    // the cached step model map.
                    if (args.getOperationResult().isSuccess()) {
                        saveDispatchTask();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // 步骤标签是动态创建的，需在此返回控件实例，点击事件才能生效
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        String stepLabelKeysStr = this.getPageCache().get(STEP_LABEL_KEYS_CACHE);
        if(StringUtils.isNotEmpty(stepLabelKeysStr)) {
            List<String> stepLabelKeys = SerializationUtils.fromJsonString(stepLabelKeysStr, List.class);
            // Only keys in the cached step label list get a Label that is bound to this view and
            // listens for clicks; other keys are left to the base class.
            if(stepLabelKeys.contains(key)) {
                Label label = new Label();
                label.setKey(key);
                label.setView(this.getView());
                label.addClickListener(this);
                e.setControl(label);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The clicked control's key decides the route: step labels first, then the three
        // task-count labels; any other key does nothing here.
        String key = ((Control) evt.getSource()).getKey();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject scheme = dataEntity.getDynamicObject("initscheme");
        if(scheme == null) {
            return;
        }
        boolean useDimension = scheme.getBoolean("usedimension");
        String stepLabelKeysStr = this.getPageCache().get(STEP_LABEL_KEYS_CACHE);
        // An empty list stands in when the cache has no step keys yet, so contains is always safe
        // to call.
        List<String> stepLabelKeys = new ArrayList<>(16);
        if(StringUtils.isNotEmpty(stepLabelKeysStr)) {
            stepLabelKeys = SerializationUtils.fromJsonString(stepLabelKeysStr, List.class);
        }
        if(stepLabelKeys.contains(key)) {
            clickStepLabel(scheme, stepLabelKeys, key, useDimension);
        } else if(taskLabelKeys.contains(key)){
            clickTaskLabel(key, useDimension);
        }
    }

    /**
     * Selecting a step highlights its label, shows only its underline, rebuilds the grid for that
     * step and then refreshes either the organization data or the task counts.
     */
    private void clickStepLabel(DynamicObject scheme, List<String> stepLabelKeys, String key, boolean useDimension) {
        this.getPageCache().put(CUR_STEP_LABEL,key);
        // 选中的标签显示主题色，其他标签恢复默认颜色
        for (String labelKey : stepLabelKeys) {
            if (!key.equals(labelKey)) {
                TaskDispatchHelper.setLabelForceColor(this.getView(), labelKey, "#212121");
                continue;
            }
            TaskDispatchHelper.setLabelForceColor(this.getView(), labelKey, "themeColor");
        }
        // 只显示选中标签的下划线
        String labelLineLabelKey = key + UNDERLINE;
        String stepLineLabelKeysStr = this.getPageCache().get(STEP_LINE_LABEL_KEYS);
        if(StringUtils.isNotEmpty(stepLineLabelKeysStr)) {
            List<String> stepLineLabelKeys = SerializationUtils.fromJsonString(stepLineLabelKeysStr, List.class);
            // Removing the selected underline key from the list leaves exactly the ones to hide.
            stepLineLabelKeys.remove(labelLineLabelKey);
            this.getView().setVisible(true, labelLineLabelKey);
            this.getView().setVisible(false, stepLineLabelKeys.toArray(new String[0]));
        }
        // Dimension schemes have no task-count filter, so they always show every task of the step;
        // other schemes keep the task-count label last chosen.
        String taskLabelKey = useDimension?"alltasksize" : this.getPageCache().get(CUR_TASK_LABEL);
        List<DispatchTaskModel> tasks = new ArrayList<>(16);
        List<DispatchTaskModel> dispatchTasks = new ArrayList<>(16);
        List<DispatchTaskModel> unDispatchTasks = new ArrayList<>(16);
        reCreateEntryLabelClick(key,taskLabelKey,tasks,dispatchTasks,unDispatchTasks);
        // In dimension mode the rebuilt rows need packageEntryData again so their organization
        // values and row locks match the new rows.
        if(useDimension) {
            DynamicObjectCollection taskEntrys = this.getModel().getDataEntity(true).getDynamicObjectCollection(TASK_ENTRY);
            packageEntryData(scheme,taskEntrys);
            this.getView().updateView(TASK_ENTRY);
        } else {
            // The counts cover only the selected step, or every step when "all" is selected,
            // because reCreateEntryLabelClick fills the lists that way.
            setTaskSizeLabelVal(tasks.size(),dispatchTasks.size(),unDispatchTasks.size());
        }
    }

    /**
     * Task-count labels only filter rows for schemes without dimensions; for dimension schemes a
     * click here changes nothing.
     */
    private void clickTaskLabel(String key, boolean useDimension) {
        if(useDimension) {
            return;
        }
        this.getPageCache().put(CUR_TASK_LABEL,key);

        for (String labelKey : taskLabelKeys) {
            if (!key.equals(labelKey)) {
                TaskDispatchHelper.setLabelForceColor(this.getView(), labelKey, "#212121");
                continue;
            }
            TaskDispatchHelper.setLabelForceColor(this.getView(), labelKey, "themeColor");
        }
        // The new task filter is combined with the step already selected.
        String stepLabelKey = this.getPageCache().get(CUR_STEP_LABEL);
        List<DispatchTaskModel> tasks = new ArrayList<>(16);
        List<DispatchTaskModel> dispatchTasks = new ArrayList<>(16);
        List<DispatchTaskModel> unDispatchTasks = new ArrayList<>(16);
        reCreateEntryLabelClick(stepLabelKey,key,tasks,dispatchTasks,unDispatchTasks);
    }

    /**
     * Fills the three output lists for the given step key, or merged over all steps for "all",
     * then rebuilds the grid from the list chosen by the task label key.
     */
    private void reCreateEntryLabelClick(String stepLabelKey, String taskLabelKey, List<DispatchTaskModel> tasks, List<DispatchTaskModel> dispatchTasks, List<DispatchTaskModel> unDispatchTasks) {
        String groupStepModelStr = this.getPageCache().get(STEP_MODEL_MAP);
        if(StringUtils.isEmpty(groupStepModelStr)) {
            return;
        }
        // Parsed with Map.class, the values come back as generic JSON structures, so each one is
        // serialized again and parsed as DispatchStepModel before use.
        Map<String, DispatchStepModel> stepModelMap = SerializationUtils.fromJsonString(groupStepModelStr, Map.class);
        if("all".equals(stepLabelKey)) {
            for (Map.Entry<String, DispatchStepModel> stepModelEntry : stepModelMap.entrySet()) {
                String stepModelStr = SerializationUtils.toJsonString(stepModelEntry.getValue());
                DispatchStepModel stepModel = SerializationUtils.fromJsonString(stepModelStr, DispatchStepModel.class);
                tasks.addAll(stepModel.getTasks());
                dispatchTasks.addAll(stepModel.getDispatchTasks());
                unDispatchTasks.addAll(stepModel.getUnDispatchTasks());
            }
        } else {
            String stepModelStr = SerializationUtils.toJsonString(stepModelMap.get(stepLabelKey));
            DispatchStepModel stepModel = SerializationUtils.fromJsonString(stepModelStr, DispatchStepModel.class);
            tasks.addAll(stepModel.getTasks());
            dispatchTasks.addAll(stepModel.getDispatchTasks());
            unDispatchTasks.addAll(stepModel.getUnDispatchTasks());
        }
        List<DispatchTaskModel> taskModels = new ArrayList<>(16);
        // A task label key that matches none of the three leaves taskModels empty, so
        // createTaskEntry clears the grid.
        if("alltasksize".equals(taskLabelKey)) {
            taskModels = tasks;
        } else if("dispatchtasksize".equals(taskLabelKey)) {
            taskModels = dispatchTasks;
        } else if("undispatchtasksize".equals(taskLabelKey)) {
            taskModels = unDispatchTasks;
        }
        createTaskEntry(taskModels);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change in the set is read, with its new value and its row.
        Object newValue = changeSet[0].getNewValue();
        int rowIndex = changeSet[0].getRowIndex();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject scheme = dataEntity.getDynamicObject("initscheme");
        boolean useDimension = scheme.getBoolean("usedimension");
        DynamicObjectCollection taskEntrys = dataEntity.getDynamicObjectCollection(TASK_ENTRY);
        // The changed row's step id selects the step model to update in the cache.
        Long stepIdLong = (Long)this.getModel().getValue("stepid", rowIndex);
        String stepId = String.valueOf(stepIdLong);
        switch (propertyName){
            case "chargeuser":
            case "checkuser":
                // Rows without a task have nothing to store, so changes on them are ignored.
                DynamicObject task = (DynamicObject)this.getModel().getValue("inittask",rowIndex) ;
                if(task == null) {
                    return;
                }
                long taskId = task.getLong("id");
                // In dimension mode the step's task list is rebuilt from its grid rows; otherwise
                // the single task model in the cache is patched and the step's dispatched and
                // undispatched lists are rebuilt.
                if (useDimension) {
                    cacheStepModelDimen(Collections.singletonList(stepId));
                } else {
                    cacheStepModelNoDimen(newValue, propertyName, stepId, taskId);
                }
                break;
            case "dispatchorg":
                if(!useDimension) {
                    return;
                }
                // The organization values are computed again first, so each row's isdispatchallorg
                // flag reflects the new assignment before rows are removed.
                packageEntryData(scheme,taskEntrys);
                this.getView().updateView(TASK_ENTRY);
                // 删除组织已全部分配且本行未选组织的行
                List<Integer> deleteRows = new ArrayList<>(16);
                // A row is removed when its task's organizations are all assigned and this row has
                // none, e.g. a row added for a task whose last organization was then picked on
                // another row.
                for (int i = 0; i < taskEntrys.size(); i++) {
                    DynamicObject taskEntry = taskEntrys.get(i);
                    boolean isDisAllOrg = taskEntry.getBoolean("isdispatchallorg");
                    DynamicObjectCollection dispatchOrgs = taskEntry.getDynamicObjectCollection("dispatchorg");
                    if(isDisAllOrg && dispatchOrgs.isEmpty()) {
                        deleteRows.add(i);
                    }
                }
                if(!deleteRows.isEmpty()) {
                    this.getModel().deleteEntryRows(TASK_ENTRY,deleteRows.stream().mapToInt(deleteRow->deleteRow).toArray());
                }
                // The cache is rebuilt after the deletion so removed rows no longer appear in the
                // step's task list.
                cacheStepModelDimen(Collections.singletonList(stepId));
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        int row = evt.getRow();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject scheme = dataEntity.getDynamicObject("initscheme");
        if(scheme == null) {
            return;
        }
        boolean useDimension = scheme.getBoolean("usedimension");
        DynamicObject task = (DynamicObject)this.getModel().getValue("inittask",row) ;
        if(task == null) {
            return;
        }
        long taskId = task.getLong("id");
        DynamicObjectCollection taskEntrys = dataEntity.getDynamicObjectCollection(TASK_ENTRY);
        switch (key){
            case "dispatchorg":
                // Organization lists are narrowed in both modes; charge user lists are narrowed
                // only in dimension mode, where one task can span several rows.
                dispatchOrgF7(scheme, taskEntrys, row, taskId, formShowParameter);
                break;
            case "chargeuser":
                if(!useDimension) {
                    return;
                }
                chargeUserF7(taskEntrys, row, taskId, formShowParameter);
                break;
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        Object schemeId = this.getView().getFormShowParameter().getCustomParam("schemeid");
        // The lock on the scheme id, held under the "todispatch" operation key, is released when
        // the page closes.
        LockUtils.releaseLock(String.valueOf(schemeId), "default_netctrl", "imic_initialscheme","todispatch");
    }


    /**
     * Limits the organization F7 of a row to organizations that apply to its task and are not yet
     * used on another row of the same task.
     */
    private void dispatchOrgF7(DynamicObject scheme, DynamicObjectCollection taskEntrys, int row, long taskId, ListShowParameter formShowParameter) {
        List<Long> allDispatchOrgIds = new ArrayList<>(16);
        // 收集同一任务其他行已分配的组织
        for (int i = 0; i < taskEntrys.size(); i++) {
            if(row == i) {
                continue;
            }
            DynamicObject taskEntry = taskEntrys.get(i);
            DynamicObject entryTask = taskEntry.getDynamicObject("inittask");
            if(entryTask == null) {
                continue;
            }
            long entryTaskId = entryTask.getLong("id");
            if(taskId == entryTaskId) {
                DynamicObjectCollection dispatchOrgs = taskEntry.getDynamicObjectCollection("dispatchorg");
                List<Long> dispatchOrgIds = dispatchOrgs.stream().map(dispatchOrg -> dispatchOrg.getLong("fbasedataid_id")).collect(Collectors.toList());
                allDispatchOrgIds.addAll(dispatchOrgIds);
            }
        }
        Set<DynamicObject> schemes = new HashSet<>(1);
        schemes.add(scheme);
        Map<Long, List<Long>> taskApplyOrgMap = TaskDispatchHelper.getTaskApplyOrgMap(schemes);
        // Example: organizations 1, 2 and 3 apply to the task and another row of it already has 2,
        // so the list offers 1 and 3; the row's own organizations stay selectable because this row
        // is skipped.
        List<Long> taskApplyOrgList = taskApplyOrgMap.get(taskId);
        // 只能选择尚未分配的组织
        taskApplyOrgList.removeAll(allDispatchOrgIds);
        QFilter orgIdFilter = new QFilter("id", "in", taskApplyOrgList);
        formShowParameter.getListFilterParameter().getQFilters().add(orgIdFilter);
        // setMustInput marks the organization field as required in the list.
        formShowParameter.setMustInput(true);
    }

    /**
     * Keeps one charge user from appearing twice for the same task by filtering out the charge
     * users of the task's other rows.
     */
    private void chargeUserF7(DynamicObjectCollection taskEntrys, int row, long taskId, ListShowParameter formShowParameter) {
        List<Long> chargeUserIds = new ArrayList<>(16);
        for (int i = 0; i < taskEntrys.size(); i++) {
            if(row == i) {
                continue;
            }
            DynamicObject taskEntry = taskEntrys.get(i);
            DynamicObject entryTask = taskEntry.getDynamicObject("inittask");
            if(entryTask == null) {
                continue;
            }
            long entryTaskId = entryTask.getLong("id");
            if(taskId == entryTaskId) {
                DynamicObject chargeUser = taskEntry.getDynamicObject("chargeuser");
                if(chargeUser != null) {
                    chargeUserIds.add(chargeUser.getLong("id"));
                }
            }
        }
        // 同一任务下责任人不能重复
        if(!chargeUserIds.isEmpty()) {
            QFilter chargerUserFilter = new QFilter("id", "not in", chargeUserIds);
            formShowParameter.getListFilterParameter().getQFilters().add(chargerUserFilter);
        }
    }

    /**
     * Builds one fixed-size flex panel per step, plus the leading "all" panel, adds them to the
     * step container and caches their label keys for later requests.
     */
    private void createStepLabels(List<DispatchStepModel> stepModels) {
        Container stepPanelAp = this.getControl(STEP_PANEL_AP);
        List<Map<String, Object>> items = new ArrayList<>(16);
        List<String> stepLabelKeys = new ArrayList<>(16);
        List<String> stepLineLabelKeys = new ArrayList<>(16);
        // The text loaded for key TaskDispatchPlugin_10 becomes the caption of the leading "all"
        // panel.
        String allStepName = ResManager.loadKDString("\u5168\u90e8","TaskDispatchPlugin_10", "imsc-imic-platform");
        // "all" is added first so index 0 of both cached lists belongs to the "all" panel, which
        // afterCreateNewData relies on.
        stepLabelKeys.add("all");
        FlexPanelAp allFlexPanelAp =  createFlexPanelAp("all", allStepName,stepLineLabelKeys);
        items.add(allFlexPanelAp.createControl());
        for (DispatchStepModel stepModel : stepModels) {
            String stepId = stepModel.getStepId();
            stepLabelKeys.add(stepId);
            String stepName = stepModel.getStepName();
            FlexPanelAp flexPanelAp = createFlexPanelAp(stepId, stepName,stepLineLabelKeys);
            items.add(flexPanelAp.createControl());
        }
        stepPanelAp.addControls(items);
        IPageCache pageCache = this.getPageCache();
        // Both key lists go to the page cache because registerListener, onGetControl, click and
        // clickStepLabel read them on later requests.
        pageCache.put(STEP_LABEL_KEYS_CACHE,SerializationUtils.toJsonString(stepLabelKeys));
        pageCache.put(STEP_LINE_LABEL_KEYS,SerializationUtils.toJsonString(stepLineLabelKeys));
    }

    /**
     * Returns a column flex panel holding a clickable step label over a 2px underline label, and
     * adds the underline key to the given list.
     */
    private FlexPanelAp createFlexPanelAp(String stepId, String stepName,List<String> stepLineLabelKeys) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setHeight(new LocaleString("32px"));
        flexPanelAp.setWidth(new LocaleString("144px"));
        flexPanelAp.setDirection("column");
        // The panel key gets a "flex" suffix while the label itself uses the bare step id, which
        // is the key click and onGetControl compare against.
        flexPanelAp.setKey(stepId+"flex");
        flexPanelAp.setGrow(0);
        flexPanelAp.setShrink(0);
        // 步骤名称标签
        LabelAp stepLabel = new LabelAp();
        stepLabel.setKey(stepId);
        stepLabel.setName(new LocaleString(stepName));
        stepLabel.setWidth(new LocaleString("144px"));
        stepLabel.setHeight(new LocaleString("30px"));
        stepLabel.setGrow(0);
        stepLabel.setShrink(1);
        stepLabel.setFontSize(14);
        stepLabel.setClickable(true);
        stepLabel.setLabelStyle("1");
        stepLabel.setTextAlign("center");
        // The "all" label starts in the theme colour, matching the "all" value afterCreateNewData
        // stores as the selected step.
        if("all".equals(stepId)) {
            stepLabel.setForeColor("themeColor");
        }
        Padding padding = new Padding();
        padding.setTop("5px");
        Style style = new Style();
        style.setPadding(padding);
        stepLabel.setStyle(style);
        flexPanelAp.getItems().add(stepLabel);
        // 下划线标签
        LabelAp underLineLabel = new LabelAp();
        // Built with the literal "underline", the same text as the UNDERLINE constant that
        // clickStepLabel uses to find it.
        String lineLabelKey = stepId + "underline";
        stepLineLabelKeys.add(lineLabelKey);
        underLineLabel.setKey(lineLabelKey);
        underLineLabel.setHeight(new LocaleString("2px"));
        underLineLabel.setWidth(new LocaleString("144px"));
        underLineLabel.setBackColor("#5582F3");
        flexPanelAp.getItems().add(underLineLabel);
        return flexPanelAp;
    }

    private void setTaskSizeLabelVal(int allTaskSize, int dispatchTaskSize, int unDispatchTaskSize) {
        // Each count fills the %s of a localized template and the result is written into the
        // matching task-count label.
        String allTaskLabel = ResManager.loadKDString("\u5168\u90e8\u4efb\u52a1\uff08%s\uff09","TaskDispatchPlugin_2", "imsc-imic-platform", new Object[]{allTaskSize});
        String dispatchTaskLabel = ResManager.loadKDString("\u5df2\u4e0b\u8fbe\u4efb\u52a1\uff08%s\uff09","TaskDispatchPlugin_3", "imsc-imic-platform", new Object[]{dispatchTaskSize});
        String unDispatchTaskLabel = ResManager.loadKDString("\u672a\u4e0b\u8fbe\u4efb\u52a1\uff08%s\uff09","TaskDispatchPlugin_4", "imsc-imic-platform", new Object[]{unDispatchTaskSize});
        TaskDispatchHelper.setLabelVal(this.getView(), "alltasksize", allTaskLabel);
        TaskDispatchHelper.setLabelVal(this.getView(), "dispatchtasksize", dispatchTaskLabel);
        TaskDispatchHelper.setLabelVal(this.getView(), "undispatchtasksize", unDispatchTaskLabel);
    }

    /**
     * Replaces every grid row with one row per task model and refreshes the grid once at the end.
     */
    private void createTaskEntry(List<DispatchTaskModel> tasks) {
        // Old rows are deleted first, so an empty list leaves an empty grid.
        this.getModel().deleteEntryData(TASK_ENTRY);
        int taskEntrySize = tasks.size();
        if(taskEntrySize == 0) {
            return;
        }
        // Rows are created in one batch and filled while the model is in init mode, between
        // beginInit and endInit.
        this.getModel().beginInit();
        this.getModel().batchCreateNewEntryRow(TASK_ENTRY, taskEntrySize);
        for (int i = 0; i < tasks.size(); i++) {
            DispatchTaskModel taskModel = tasks.get(i);
            String stepId = taskModel.getStepId();
            String stepName = taskModel.getStepName();
            Long taskId = taskModel.getTaskId();
            Long chargeUserId = taskModel.getChargeUserId();
            List<Long> checkerUserIds = taskModel.getCheckerUserIds();
            List<Long> orgIds = taskModel.getDispatchOrgIds();
            this.getModel().setValue("stepid", stepId, i);
            this.getModel().setValue("stepname", stepName, i);
            // Task, charge user, checkers and organizations are set by id; a charge user id of 0
            // is the value getStepModel uses when a task has no charge user.
            this.getModel().setValue("inittask", taskId, i);
            this.getModel().setValue("chargeuser", chargeUserId, i);
            this.getModel().setValue("checkuser", checkerUserIds.toArray(), i);
            this.getModel().setValue("dispatchorg", orgIds.toArray(), i);
        }
        this.getModel().endInit();
        this.getView().updateView(TASK_ENTRY);
    }

    /**
     * Writes the users chosen in the dialog into every selected grid row: chargeuser gets the
     * first chosen id and checkuser gets all of them.
     */
    private void batchFillChargeUserOrChecker(String filPropName,ClosedCallBackEvent closedCallBackEvent) {
        if(closedCallBackEvent.getReturnData()==null){
            return;
        }
        ListSelectedRowCollection selectedUsers=(ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        // Primary keys go through String to Long so any key type returned by the list becomes a
        // Long id.
        List<Long> userIdList=selectedUsers.stream().map(selectedUser->Long.valueOf(String.valueOf(selectedUser.getPrimaryKeyValue()))).collect(Collectors.toList());
        EntryGrid entryGrid=this.getControl(TASK_ENTRY);
        // The target rows are the grid rows still selected when the dialog closes, which
        // beforeDoOperation required to be at least one.
        int[] rows=entryGrid.getSelectRows();
        Long[] userIdArr=userIdList.toArray(new Long[0]);
        Long userId=userIdList.get(0);
        for(int rowIndex:rows){
            if(StringUtils.equals("chargeuser",filPropName)){
                this.getModel().setValue(filPropName,userId,rowIndex);
            }else if(StringUtils.equals("checkuser",filPropName)){
                this.getModel().setValue(filPropName,userIdArr,rowIndex);
            }
        }
    }

    /**
     * Rebuilds the task list of each given step in the cached map from that step's current grid
     * rows; the other steps, and the dispatched and undispatched lists, are left as they were.
     */
    private void cacheStepModelDimen(List<String> stepIds) {
        String groupStepModelStr = this.getPageCache().get(STEP_MODEL_MAP);
        if(StringUtils.isNotEmpty(groupStepModelStr)) {
            Map<String, DispatchStepModel> stepModelMap = SerializationUtils.fromJsonString(groupStepModelStr, Map.class);
            DynamicObjectCollection taskEntrys = this.getModel().getDataEntity(true).getDynamicObjectCollection(TASK_ENTRY);
            // Rows are grouped by step id with their grid order kept, so each rebuilt task list
            // follows the grid order.
            Map<String,List<DynamicObject>> groupTaskMap = taskEntrys.stream().collect(Collectors.groupingBy(taskEntry -> taskEntry.getString("stepid"), LinkedHashMap::new,Collectors.toCollection(ArrayList::new)));
            for (String stepId : stepIds) {
                // A step with no rows in the grid, e.g. while another step's label is selected,
                // keeps its cached tasks unchanged.
                if(!groupTaskMap.containsKey(stepId) || groupTaskMap.get(stepId) == null) {
                    continue;
                }
                List<DynamicObject> groupTaskEntrys = groupTaskMap.get(stepId);
                List<DispatchTaskModel> tasks = new ArrayList<>(16);
                for (DynamicObject taskEntry : groupTaskEntrys) {
                    String stepName = taskEntry.getString("stepname");
                    DynamicObject task = taskEntry.getDynamicObject("inittask");
                    long taskId = task.getLong("id");
                    DynamicObject chargeUser = taskEntry.getDynamicObject("chargeuser");
                    // 0 marks a row without a charge user, the same value getStepModel uses.
                    long chargeUserId = 0L;
                    if(chargeUser != null) {
                        chargeUserId = chargeUser.getLong("id");
                    }
                    DynamicObjectCollection checkers = taskEntry.getDynamicObjectCollection("checkuser");
                    List<Long> checkerIds = checkers.stream().map(checker -> checker.getLong("fbasedataid_id")).collect(Collectors.toList());
                    DynamicObjectCollection dispatchOrgs = taskEntry.getDynamicObjectCollection("dispatchorg");
                    List<Long> dispatchOrgIds = dispatchOrgs.stream().map(dispatchOrg -> dispatchOrg.getLong("fbasedataid_id")).collect(Collectors.toList());
                    List<Object> unDispatchOrgIds = new ArrayList<>(16);
                    String unDispatchOrgStr = taskEntry.getString("undispatchorg_tag");
                    if(StringUtils.isNotEmpty(unDispatchOrgStr)) {
                        unDispatchOrgIds = SerializationUtils.fromJsonString(unDispatchOrgStr, List.class);
                    }
                    // The tag's JSON ids may come back as Integer or Long, so each passes through
                    // String to become a Long.
                    List<Long> unDispatchOrgLongIds = unDispatchOrgIds.stream().map(orgId -> Long.valueOf(String.valueOf(orgId))).collect(Collectors.toList());
                    DispatchTaskModel taskModel = createTaskModel(stepId, stepName, taskId, chargeUserId, checkerIds, dispatchOrgIds, unDispatchOrgLongIds);
                    tasks.add(taskModel);
                }
                String stepModelStr = SerializationUtils.toJsonString(stepModelMap.get(stepId));
                DispatchStepModel stepModel = SerializationUtils.fromJsonString(stepModelStr, DispatchStepModel.class);
                stepModel.setTasks(tasks);
                stepModelMap.put(stepId,stepModel);
            }
            this.getPageCache().put(STEP_MODEL_MAP,SerializationUtils.toJsonString(stepModelMap));
        }
    }

    /**
     * Applies one charge user or checker change to the matching task model of the cached step,
     * sorts the step's tasks again into dispatched and undispatched, and for charge user changes
     * refreshes the count labels.
     */
    private void cacheStepModelNoDimen(Object newValue, String propertyName, String stepId, long taskId) {
        String stepLabelKey = this.getPageCache().get(CUR_STEP_LABEL);
        String groupStepModelStr = this.getPageCache().get(STEP_MODEL_MAP);
        if(StringUtils.isEmpty(groupStepModelStr)) {
            return;
        }
        Map<String, DispatchStepModel> stepModelMap = SerializationUtils.fromJsonString(groupStepModelStr, Map.class);
        String stepModelStr = SerializationUtils.toJsonString(stepModelMap.get(stepId));
        DispatchStepModel stepModel =  SerializationUtils.fromJsonString(stepModelStr, DispatchStepModel.class);
        List<DispatchTaskModel> tasks = stepModel.getTasks();
        List<DispatchTaskModel> dispatchTasks = new ArrayList<>(16);
        List<DispatchTaskModel> unDispatchTasks = new ArrayList<>(16);
        // A cleared field gives null: a cleared charge user becomes 0 and cleared checkers become
        // an empty list.
        Long chargeUserId=0L;
        List<Long> checkerUserIds = new ArrayList<>(16);
        if(newValue!=null) {
            if("chargeuser".equals(propertyName)) {
                DynamicObject chargeUser = (DynamicObject)newValue;
                chargeUserId = chargeUser.getLong("id");
            } else {
                DynamicObjectCollection checkUsers = (DynamicObjectCollection)newValue ;
                checkerUserIds = checkUsers.stream().map(checker -> checker.getLong("fbasedataid_id")).collect(Collectors.toList());
            }
        }
        // Each model with the changed task id is updated; every task with a charge user other than
        // 0 counts as dispatched. Example: three tasks, task 1 already assigned, user 5 set on
        // task 2, gives 2 dispatched and 1 undispatched.
        for (DispatchTaskModel taskModel : tasks) {
            // 更新实体
            if(taskId == taskModel.getTaskId()) {
                if("chargeuser".equals(propertyName)) {
                    taskModel.setChargeUserId(chargeUserId);
                } else {
                    taskModel.setCheckerUserIds(checkerUserIds);
                }
            }
            // 更新已下达与未下达
            if(taskModel.getChargeUserId()!=0){
                dispatchTasks.add(taskModel);
            } else {
                unDispatchTasks.add(taskModel);
            }
        }
        stepModel.setDispatchTasks(dispatchTasks);
        stepModel.setUnDispatchTasks(unDispatchTasks);
        stepModelMap.put(stepId,stepModel);
        List<DispatchTaskModel> allTasks = new ArrayList<>(16);
        List<DispatchTaskModel> allDispatchTasks =new ArrayList<>(16);
        List<DispatchTaskModel> allUnDispatchTasks = new ArrayList<>(16);
        // Only a charge user change can move a task between dispatched and undispatched, so only
        // then are the count labels updated.
        if("chargeuser".equals(propertyName)) {
            // 指派负责人，还需要更新标签上数字
            if("all".equals(stepLabelKey)) {
                for (Map.Entry<String, DispatchStepModel> stepModelEntry : stepModelMap.entrySet()) {
                    String stepDataStr = SerializationUtils.toJsonString(stepModelEntry.getValue());
                    DispatchStepModel stepData = SerializationUtils.fromJsonString(stepDataStr, DispatchStepModel.class);
                    allTasks.addAll(stepData.getTasks());
                    allDispatchTasks.addAll(stepData.getDispatchTasks());
                    allUnDispatchTasks.addAll(stepData.getUnDispatchTasks());
                }
                setTaskSizeLabelVal(allTasks.size(),allDispatchTasks.size(),allUnDispatchTasks.size());
            } else {
                setTaskSizeLabelVal(tasks.size(),dispatchTasks.size(),unDispatchTasks.size());
            }
        }
        this.getPageCache().put(STEP_MODEL_MAP,SerializationUtils.toJsonString(stepModelMap));
    }

    /**
     * Works out, for each task in the grid, the applicable organizations not yet assigned on any
     * of its rows, locks rows whose task already has progress units, and registers a package-data
     * listener that shows the results per row.
     */
    private void packageEntryData(DynamicObject scheme, DynamicObjectCollection taskEntrys) {
        Set<DynamicObject> schemes = new HashSet<>(1);
        schemes.add(scheme);
        // 处理汇报组织
        Map<Long, List<Long>> taskApplyOrgMap = TaskDispatchHelper.getTaskApplyOrgMap(schemes);
        Map<Long, List<Long>> taskOrgMap = new HashMap<>(16);
        List<Long> taskIdList = taskEntrys.stream()
                .filter(m -> m.getDynamicObject("inittask") != null)
                .map(m -> m.getDynamicObject("inittask").getLong("id"))
                .collect(Collectors.toList());
        // Progress units linked to the grid's tasks are fetched in one query; a task with at least
        // one unit counts as issued.
        DynamicObjectCollection progressUnit = QueryServiceHelper.query("imic_progressunit",
                "id,initialschemeentryid as taskid,initialschemeentryid.itemname as itemname,dimension as orgid",
                new QFilter[]{new QFilter(ImicProgressunitConstant.schemeEntryDetailId, "in", taskIdList)});
        // With several units per task, the first one is kept; only the presence of the task id is
        // used.
        Map<Long, DynamicObject> taskIdMap = progressUnit.stream().collect(
                Collectors.toMap(
                        m -> m.getLong("taskid"),
                        Function.identity(),
                        (existing, replacement) -> existing,
                        HashMap::new));
        int rowIndex = 0;
        for (DynamicObject taskEntry : taskEntrys) {
            DynamicObject entryTask = taskEntry.getDynamicObject("inittask");
            if(entryTask != null) {
                long taskId = entryTask.getLong("id");
                DynamicObjectCollection dispatchOrgs = taskEntry.getDynamicObjectCollection("dispatchorg");
                List<Long> dispatchOrgIds = dispatchOrgs.stream().map(dispatchOrg -> dispatchOrg.getLong("fbasedataid_id")).collect(Collectors.toList());
                // Organizations of every row of the same task are pooled, so several rows of a
                // task count together.
                taskOrgMap.putIfAbsent(taskId,new ArrayList<>(16));
                taskOrgMap.get(taskId).addAll(dispatchOrgIds);
                // 已下达,不能再编辑了
                if (taskIdMap.containsKey(taskId)) {
                    // rowIndex follows the loop position, so the disabled fields belong to the row
                    // being read.
                    this.getView().setEnable(Boolean.FALSE, rowIndex, "chargeuser", "checkuser", "dispatchorg");
                }
            }
            rowIndex ++;
        }
        // 本次汇报策列中，任务对应的未分配的组织
        Map<Long, List<Long>> newTaskOrgMap = new HashMap<>(16);
        // Unassigned organizations are the task's applicable ones minus all pooled ones, e.g.
        // applicable [1, 2, 3] with rows holding [1] and [3] leaves [2]; a task with no assigned
        // organization keeps its whole applicable list.
        for (Map.Entry<Long, List<Long>> taskOrgEntry : taskOrgMap.entrySet()) {
            Long taskId = taskOrgEntry.getKey();
            List<Long> dispatchOrgList = taskOrgEntry.getValue();
            List<Long> applyOrgList = taskApplyOrgMap.get(taskId);
            if(dispatchOrgList.isEmpty()) {
                newTaskOrgMap.put(taskId,applyOrgList);
                continue;
            }
            applyOrgList.removeAll(dispatchOrgList);
            newTaskOrgMap.put(taskId,applyOrgList);
        }
        EntryGrid entryGrid = this.getControl(TASK_ENTRY);
        // The listener runs as row cells are packaged for display, and fills three cells per row
        // from newTaskOrgMap.
        entryGrid.addPackageDataListener(new Consumer<PackageDataEvent>() {
            @Override
            public void accept(PackageDataEvent e) {
                DynamicObject rowData = e.getRowData();
                DynamicObject task = rowData.getDynamicObject("inittask");
                if(task == null) {
                    return;
                }
                long taskId = task.getLong("id");
                List<Long> unDispatchOrgs = newTaskOrgMap.get(taskId);
                // 组织分配操作列显示未分配组织数
                if(e.getSource() instanceof OperationColumn && "orgdistribution".equals(((OperationColumn) e.getSource()).getKey())) {
                    // The first item of the organization-distribution column shows the unassigned
                    // count, or a fixed text when none is left, and is locked in that case so the
                    // dialog cannot open.
                    List<OperationColItem> operationColItems = (List<OperationColItem>)e.getFormatValue();
                    OperationColItem operationColItem = operationColItems.get(0);
                    if(unDispatchOrgs.isEmpty()) {
                        operationColItem.setOperationName(new LocaleString(ResManager.loadKDString("\u5df2\u5168\u90e8\u5206\u914d","TaskDispatchPlugin_5", "imsc-imic-platform")));
                        operationColItem.setLocked(true);
                    } else {
                        String operationName =  ResManager.loadKDString("\u672a\u5206\u914d\u7ec4\u7ec7\uff08%s\uff09","TaskDispatchPlugin_6", "imsc-imic-platform", new Object[]{unDispatchOrgs.size()});
                        operationColItem.setOperationName(new LocaleString(operationName));
                        operationColItem.setLocked(false);
                    }
                } else if (e.getSource() instanceof LargeTextEdit && "undispatchorg".equals(((LargeTextEdit) e.getSource()).getKey())) {
                    // The unassigned ids are stored on the row as JSON, which afterDoOperation and
                    // cacheStepModelDimen read back.
                    rowData.set("undispatchorg_tag",SerializationUtils.toJsonString(unDispatchOrgs));
                } else if(e.getSource() instanceof FieldEdit && "isdispatchallorg".equals(((FieldEdit) e.getSource()).getKey())) {
                    // The flag is true when no organization is left, which propertyChanged uses to
                    // delete rows left without organizations.
                    rowData.set("isdispatchallorg",unDispatchOrgs.isEmpty());
                }
            }
        });
    }

    /**
     * Turns each item group of the scheme into a step model with one task model per saved record
     * of each enabled item, or one blank model for an item without records.
     */
    private List<DispatchStepModel> getStepModel(DynamicObjectCollection groups, Map<Long, List<DynamicObject>> taskRecordMap, boolean useDimension) {
        List<DispatchStepModel> stepModels = new ArrayList<>(16);
        for (DynamicObject group : groups) {
            String stepId = group.getString("id");
            String stepName = group.getString("stepname");
            DynamicObjectCollection entryItems = group.getDynamicObjectCollection("imic_initentry_items");
            List<DynamicObject> enableItems = entryItems.stream().filter(item -> item.getBoolean("itemenabled")).collect(Collectors.toList());
            // Steps whose items are all disabled get no model, so they also get no label and no
            // rows.
            if(enableItems.isEmpty()) {
                continue;
            }
            DispatchStepModel stepModel = new DispatchStepModel();
            stepModel.setStepName(stepName);
            stepModel.setStepId(stepId);
            List<DispatchTaskModel> tasks = new ArrayList<>(16);
            List<DispatchTaskModel> unDisPatchTasks = new ArrayList<>(16);
            List<DispatchTaskModel> dispatchTasks = new ArrayList<>(16);
            for (DynamicObject entryItem : entryItems) {
                boolean enable = entryItem.getBoolean("itemenabled");
                if(!enable) {
                    continue;
                }
                long taskId = entryItem.getLong("id");
                List<DynamicObject> recordList = taskRecordMap.get(taskId);
                long chargeUserId = 0L;
                List<Long> checkerIds = new ArrayList<>(16);
                List<Long> dispatchOrgIds = new ArrayList<>(16);
                List<Long> unDispatchOrgIds = new ArrayList<>(16);
                ///如果任务之前已分配就从记录获取信息
                if (recordList != null && !recordList.isEmpty()) {
                    for (DynamicObject record : recordList) {
                        DynamicObject chargeUser = record.getDynamicObject("chargeuser");
                        String dispatchStatus = record.getString("dispatchstatus");
                        chargeUserId = chargeUser != null ? chargeUser.getLong("id") : 0L;
                        DynamicObjectCollection checkers = record.getDynamicObjectCollection("checkuser");
                        // The charge user, checkers and orgs are read again from each record, so
                        // every record's model carries only that record's values.
                        checkerIds = checkers.stream().map(checker -> checker.getLong("fbasedataid_id")).collect(Collectors.toList());
                        if (useDimension) {
                            DynamicObjectCollection dispatchOrgs = record.getDynamicObjectCollection("dispatchorg");
                            dispatchOrgIds = dispatchOrgs.stream().map(dispatchOrg -> dispatchOrg.getLong("fbasedataid_id")).collect(Collectors.toList());
                        }
                        DispatchTaskModel taskModel = createTaskModel(stepId, stepName, taskId, chargeUserId, checkerIds, dispatchOrgIds, unDispatchOrgIds);
                        tasks.add(taskModel);
                        // Without dimensions a record with status "1" counts as dispatched and one
                        // with an empty status or "0" as undispatched; any other status appears
                        // only in the full task list.
                        if(!useDimension) {
                            if ("1".equals(dispatchStatus)) {
                                dispatchTasks.add(taskModel);
                            } else if (StringUtils.isEmpty(dispatchStatus) || "0".equals(dispatchStatus)) {
                                unDisPatchTasks.add(taskModel);
                            }
                        }
                    }
                } else {
                    // An item with no saved record becomes one model with charge user 0 and no
                    // checkers or organizations; without dimensions it counts as undispatched.
                    DispatchTaskModel taskModel = createTaskModel(stepId, stepName, taskId, chargeUserId, checkerIds, dispatchOrgIds, unDispatchOrgIds);
                    tasks.add(taskModel);
                    if (!useDimension) {
                        unDisPatchTasks.add(taskModel);
                    }
                }
            }
            // In dimension mode the dispatched and undispatched lists stay empty, since only the
            // full task list is used there.
            stepModel.setTasks(tasks);
            stepModel.setDispatchTasks(dispatchTasks);
            stepModel.setUnDispatchTasks(unDisPatchTasks);
            stepModels.add(stepModel);
        }
        return stepModels;
    }

    /**
     * Builds a task model from the given values; the id lists are stored as passed.
     */
    private DispatchTaskModel createTaskModel(String stepId, String stepName, long taskId, long chargeUserId, List<Long> checkerIds, List<Long> dispatchOrgIds, List<Long> unDispatchOrgIds) {
        DispatchTaskModel taskModel = new DispatchTaskModel();
        taskModel.setStepId(stepId);
        taskModel.setStepName(stepName);
        taskModel.setTaskId(taskId);
        taskModel.setChargeUserId(chargeUserId);
        taskModel.setCheckerUserIds(checkerIds);
        taskModel.setDispatchOrgIds(dispatchOrgIds);
        taskModel.setUnDispatchOrgIds(unDispatchOrgIds);
        return taskModel;
    }

    /**
     * Saves the cached step model map as dispatch records for the scheme after a successful form
     * save.
     */
    private void saveDispatchTask() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject bizApp = dataEntity.getDynamicObject("bizapp");
        DynamicObject scheme = dataEntity.getDynamicObject("initscheme");
        if(scheme == null) {
            return;
        }
        long schemeId = scheme.getLong("id");
        boolean useDimension = scheme.getBoolean("usedimension");
        String selectProperties = String.join(",", "id", "number");
        // Every user and organization is loaded with id and number and mapped by id for the
        // business save to look up.
        DynamicObjectCollection users = QueryServiceHelper.query("bos_user", selectProperties, null);
        Map<Long, DynamicObject> userMap = users.stream().collect(Collectors.toMap(user -> user.getLong("id"), user -> user));
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", selectProperties, null);
        Map<Long, DynamicObject> orgMap = orgs.stream().collect(Collectors.toMap(org -> org.getLong("id"), org -> org));
        // The record entity's metadata and its checker and organization collection properties are
        // passed on for building multi-base data values on the records.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("imic_taskdispatchrecord");
        DynamicCollectionProperty checkerUserProperty = (DynamicCollectionProperty)dataEntityType.getProperty("checkuser");
        DynamicCollectionProperty dispatchOrgProperty = (DynamicCollectionProperty)dataEntityType.getProperty("dispatchorg");
        String groupStepModelStr = this.getPageCache().get(STEP_MODEL_MAP);
        // Without a cached step model map there is nothing to save, and no success message is
        // shown.
        if(StringUtils.isEmpty(groupStepModelStr)) {
            return;
        }
        try {
            TaskDispatchBusiness.saveDispatchTask(groupStepModelStr, checkerUserProperty, userMap, dispatchOrgProperty, orgMap, useDimension, bizApp, scheme, schemeId, dataEntityType);
        } catch (Exception e) {
            // Any exception from the business save is turned into a KDBizException whose localized
            // message includes the original message.
            throw new KDBizException(ResManager.loadKDString("\u4fdd\u5b58\u6570\u636e\u51fa\u73b0\u5f02\u5e38\uff1a%s",
                    "TaskDispatchPlugin_7", "imsc-imic-platform", new Object[]{e.getMessage()}));
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002","TaskDispatchPlugin_8", "imsc-imic-platform"));
    }
}
