/*
 * Maintains an initialization scheme made of step cards ("itemgroup"), each holding a nested grid
 * of task items ("imic_initentry_items"). The plugin fills and reads the dialogs for page
 * parameters and data-judgement conditions, and it clears fields that depend on the chosen task
 * item. It also guards save, enable, delete and the item operations. When a guard finds progress,
 * assignment or dispatch records, it cancels the pending action, keeps any row indexes in the page
 * cache and shows an OK/Cancel confirm tagged with a callback id. confirmCallBack later matches
 * that id and either re-invokes the operation or applies the cached row change. Dialog results
 * come back through closedCallBack, keyed by action id.
 */
package kd.imsc.imic.formplugin.initialscheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.imsc.imbd.formplugin.tpl.ImbdBdTplEditPlugin;
import kd.imsc.imic.business.ShowFormHelper;
import kd.imsc.imic.common.InitIalSchemeHelper;
import kd.imsc.imic.common.LockUtils;
import kd.imsc.imic.common.StringUtils;
import kd.imsc.imic.common.taskdispatch.TaskDispatchConst;

/**
 * 初始化方案编辑插件：维护步骤与任务项，并在保存、启用、删除、任务项启/禁用时，
 * 对已分配、已标记完成或已下达的记录进行提示确认。
 */
public class InitialSchemeFormPlugin extends ImbdBdTplEditPlugin implements
    BeforeF7SelectListener {

    /**
     * 应用
     */
    private static final String BIZ_APP = "bizapp";

    /**
     * 是否启用初始化维度管理
     */
    private static final String USE_DIMENSION = "usedimension";

    /**
     * 参数
     */
    private static final String PAGE_PARAM = "pageparam";

    /**
     * 数据判定依据
     */
    private static final String JUDGE_BASIS = "datajudgebasis";

    /**
     * 页面参数表单
     */
    private static final String PAGE_ENTER_PARAM_BILL = "imic_pageparam";

    /**
     * 确认：维度变更
     */
    private static final String CONFIRM_DIMENSION_CHANGED = "dimension_changed";

    /**
     * 缓存：准备删除的步骤行下标
     */
    private static final String CONFIRM_CACHE_DELETE_STEP = "cacheDeleteStep";

    /**
     * 确认：任务项删除/禁用
     */
    private static final String CONFIRM_ITEM_TASK = "taskDeleteConfirm";
    /**
     * 缓存：准备任务删除的entry行下标
     */
    private static final String CONFIRM_CACHE_DELETE_TASK = "cacheDeleteTask";

    /**
     * 确认：步骤删除
     */
    private static final String CONFIRM_STEP_DELETE = "stepDeleteConfirm";

    /**
     * 确认：不使用维度管理时禁用当前应用下其他方案
     */
    private static final String CONFIRM_NOT_USE_DIMENSION = "_notUseDmsnConfirm";

    /**
     * Runs once when the view is built. It wires up each hook that later handlers depend on: bar
     * item clicks, button clicks and the F7 lookup on the task item field.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the save bar item lets beforeItemClick inspect a save before any operation
        // starts, so the dimension and other-scheme confirmations can stop it first.
        addItemClickListeners("bar_save");
        this.addClickListeners(PAGE_PARAM, JUDGE_BASIS);
        BasedataEdit initItem = this.getView().getControl("inititem");
        // This class is its own F7 listener, so beforeF7Select below narrows the form list that
        // the task item lookup shows.
        initItem.addBeforeF7SelectListener(this);
    }

    /**
     * 按钮点击事件
     *
     * @param evt:
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 获取控件
        Control control = (Control)evt.getSource();
        String controlKey = control.getKey();
        // 获取分录中选定行的行号
        int rowIndex = getModel().getEntryCurrentRowIndex("imic_initentry_items");
        int parentIndex = getModel().getEntryCurrentRowIndex("itemgroup");
        if (PAGE_PARAM.equals(controlKey)) {
            // 点击页面参数，弹出页面参数维护弹框
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(PAGE_ENTER_PARAM_BILL);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 获取：任务项、模型标识、表单标识
            DynamicObject initItem = (DynamicObject)this.getModel().getValue("inititem", rowIndex, parentIndex);
            if (initItem != null) {
                String modelType = initItem.getString("modeltype");
                String formNum = initItem.getString("number");
                formShowParameter.setCustomParam("modeltype", modelType);
                formShowParameter.setCustomParam("formnumber", formNum);
            } else {
                // With no task item, the model type is sent as a single space and no form number
                // is sent at all.
                formShowParameter.setCustomParam("modeltype", " ");
            }
            // The row's current page parameters go to the dialog so it can show them. The dialog's
            // return data comes back in closedCallBack under "pageParamCallBack".
            formShowParameter.setCustomParam("entrypageparams", this.getModel().getValue("pageparam", rowIndex, parentIndex));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "pageParamCallBack"));
            this.getView().showForm(formShowParameter);
        } else if (JUDGE_BASIS.equals(controlKey)) {
            // 点击数据判定依据,弹出值编辑框
            DynamicObject initItem = (DynamicObject)this.getModel().getValue("inititem", rowIndex, parentIndex);
            // Falls back to a single space when the row has no task item, so the dialog always
            // receives a non-null number.
            String initItemNumber = initItem == null ? " " : initItem.getString("number");
            // 获取此行缓存的json字符串(主要是实体和表达式值一一对应的映射关系)
            String conditionJson = (String)this.getModel().getValue("datajudgebasisdesc_tag", rowIndex, parentIndex);
            DynamicObject dimensionType = (DynamicObject)this.getModel().getValue("dimensiontype");
            // The dimension type is a header field, not a row field, so it is read without row
            // indexes; it is a space when none is set.
            String dimensionNumber = dimensionType == null ? " " : dimensionType.getString("number");
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("imic_data_judgebasis");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("initItemNumber", initItemNumber);
            formShowParameter.setCustomParam("conditionJson", conditionJson);
            formShowParameter.setCustomParam("dimensionNumber", dimensionNumber);
            // The returned condition string reaches receiveCondition through closedCallBack under
            // "dataJudgeBasisCallBack".
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "dataJudgeBasisCallBack"));
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // An opener can pass the application id as a custom parameter, and a new scheme takes it
        // as its bizapp. When the parameter is absent the field keeps its default.
        Object bizAppId = this.getView().getFormShowParameter().getCustomParam(BIZ_APP);
        if (bizAppId != null) {
            this.getModel().setValue(BIZ_APP, bizAppId);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 默认第一个分组
        CardEntry cardEntry = this.getControl("itemgroup");
        // Focuses the first step card so that the nested item grid and the step row index read by
        // click and propertyChanged refer to a real step after loading.
        cardEntry.selectRows(new int[] {0}, 0);
    }

    /**
     * 属性值改变事件
     *
     * @param e：参数对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 获得属性改变的属性名称以及新旧值
        String key = e.getProperty().getName();
        // Only the first entry of the change set is used as the new value.
        Object newValue = e.getChangeSet()[0].getNewValue();
        // 获取分录中选定行的行号
        int parentIndex = getModel().getEntryCurrentRowIndex("itemgroup");
        int itemIndex = getModel().getEntryCurrentRowIndex("imic_initentry_items");
        // A new or cleared task item makes the row's page parameters and judgement basis
        // meaningless, so all of them are reset on the same item row.
        if (StringUtils.equals(key, "inititem")) {
            // 任务项改变或清除时，清除掉页面参数
            getModel().setValue("pageparam", null, itemIndex, parentIndex);
            // 任务项改变或清除时，清除掉数据判定依据
            deleteRowDataJudgeBasisInfo(parentIndex, itemIndex);
        } else if (StringUtils.equals(key, JUDGE_BASIS) && StringUtils.isBlank((String)newValue)) {
            //数据判定依据清除时，清除掉数据判定依据描述值
            getModel().setValue("datajudgebasisdesc", null, itemIndex, parentIndex);
            // Clearing both the visible description and the full JSON tag keeps the judgement
            // dialog from reopening with the old condition.
            getModel().setValue("datajudgebasisdesc_tag", null, itemIndex, parentIndex);
        } else if (StringUtils.equals(key, USE_DIMENSION)) {
            // Unboxes the new checkbox value of the "use dimension" flag.
            boolean useDimension = (boolean)newValue;
            // Only switching the flag on sets the dimension type, to "bos_org". Switching it off
            // leaves any earlier dimension type in place.
            if (useDimension) {
                // 默认维度类型为组织
                getModel().setValue("dimensiontype", "bos_org");
            }
        }
    }

    /**
     * 清除当前行数据判定依据相关信息
     *
     * @param parentIndex
     * @param itemIndex
     */
    private void deleteRowDataJudgeBasisInfo(int parentIndex, int itemIndex) {
        // All three judgement columns are cleared together, so the visible text, the basis and the
        // hidden JSON never disagree for a row.
        getModel().setValue(JUDGE_BASIS, null, itemIndex, parentIndex);
        getModel().setValue("datajudgebasisdesc", null, itemIndex, parentIndex);
        getModel().setValue("datajudgebasisdesc_tag", null, itemIndex, parentIndex);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Handles toolbar clicks before their operation runs. A branch that needs user
        // confirmation cancels the click, and confirmCallBack starts the operation again with
        // invokeOperation rather than through another bar click.
        super.beforeItemClick(evt);
        final String opKey = evt.getOperationKey();
        if (StringUtils.equals("save", opKey)) {
            // 保存时，检测方案的是否启用维度、维度类型，是否发生变化。
            // 若已分配或者已经下达了，提示用户是否确认修改。
            if (isDmsnChanged()) {
                // 阻止程序
                evt.setCancel(true);
                // Returning skips the new-scheme check; that check is not reached again when the
                // confirmed save is re-invoked from the callback.
                return;
            }
            // 新建时不启用维度配置，提示将禁用当前应用下其他方案
            boolean useDimension = (boolean)this.getModel().getValue(USE_DIMENSION);
            // Status ADDNEW means the form was opened to create a scheme, so the other-scheme
            // check below runs only for new records.
            boolean isAddNew = this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW);
            if (isAddNew && !useDimension) {
                // The application comes from the bound data entity, so a new scheme without bizapp
                // set would fail here.
                String appId = (String)this.getModel().getDataEntity().getDynamicObject(BIZ_APP).getPkValue();
                // Looks for any enabled scheme in the same application that does not use
                // dimensions. Example: app A has one enabled scheme with usedimension false, so a
                // new dimensionless scheme for A gets the confirm.
                boolean isNeedDisable = QueryServiceHelper.exists("imic_initialscheme", new QFilter("bizapp", "=", appId)
                    .and("enable", "=", Boolean.TRUE).and(USE_DIMENSION, "=", Boolean.FALSE).toArray());
                if (isNeedDisable) {
                    String tips = ResManager.loadKDString("\u65b0\u589e\u65e0\u7ef4\u5ea6\u7ba1\u7406\u7684\u65b9\u6848\u65f6\uff0c\u5c06\u7981\u7528\u5f53\u524d\u5e94\u7528\u4e0b\u5176\u4ed6\u521d\u59cb\u5316\u65b9\u6848\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u7ee7\u7eed\u3002",
                        "InitialSchemeFormPlugin_0", "imsc-imic-platform", new Object[] {});
                    // The callback id becomes "save_notUseDmsnConfirm", which confirmCallBack
                    // answers by invoking save with a fresh OperateOption.
                    this.getView().showConfirm(tips, MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(opKey + CONFIRM_NOT_USE_DIMENSION, this));
                    // The click is cancelled whether or not the user later confirms; only the
                    // callback can continue the save.
                    evt.setCancel(true);
                }
            }
        } else if (StringUtils.equals("enable", opKey)) {
            // 已为可用状态时仅提示；不使用维度管理时，提示将禁用当前应用下其他方案
            boolean enable = StringUtils.equals("1", (String)this.getModel().getValue("enable"));
            // When the scheme is already enabled, a tip is shown and the click is cancelled, so
            // the enable operation never runs.
            if (enable) {
                this.getView().showTipNotification(ResManager.loadKDString("\u6570\u636e\u5df2\u4e3a\u53ef\u7528\u72b6\u6001", "InitialSchemeFormPlugin_6", "imsc-imic-platform", new Object[] {}));
                evt.setCancel(true);
                return;
            }
            boolean useDimension = (boolean)this.getModel().getValue(USE_DIMENSION);
            // 使用维度管理时，跳过该环节
            if (!useDimension) {
                // The application is read from the model and its primary key filters the schemes.
                DynamicObject app = (DynamicObject)this.getModel().getValue(BIZ_APP);
                QFilter qFilter = new QFilter("bizapp", "=", app.getPkValue());
                // The scheme's own id is excluded with "not in", so only other schemes of the same
                // application count.
                Object pkValue = this.getModel().getDataEntity(false).getPkValue();
                //不包含当前id
                qFilter.and(new QFilter("id", "not in", pkValue));
                // Unlike the save branch, this query does not filter on enable or usedimension;
                // any other scheme in the app triggers the confirm.
                boolean exists = QueryServiceHelper.exists("imic_initialscheme", qFilter.toArray());
                if (!exists) {
                    // With no other scheme in the application, enable goes ahead without a prompt.
                    return;
                }
                String tips = ResManager.loadKDString("\u5c06\u7981\u7528\u5f53\u524d\u5e94\u7528\u4e0b\u5176\u4ed6\u521d\u59cb\u5316\u65b9\u6848\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u7ee7\u7eed\u3002", "InitialSchemeFormPlugin_2", "imsc-imic-platform", new Object[] {});
                // The callback id "enable_notUseDmsnConfirm" leads confirmCallBack to invoke
                // enable once the user confirms.
                this.getView().showConfirm(tips, MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(opKey + CONFIRM_NOT_USE_DIMENSION, this));
                evt.setCancel(true);
            }
        } else if (StringUtils.equals("delete", opKey)) {
            // 存在分配、完成或下达记录时，确认是否删除
            Object pkValue = getModel().getDataEntity().getPkValue();
            // The helper is asked whether records exist for this scheme id; only then is the
            // delete interrupted.
            boolean existSchemeRecord = InitIalSchemeHelper.existSchemeRecord(pkValue);
            if (existSchemeRecord) {
                String showTip = ResManager.loadKDString("\u5f53\u524d\u65b9\u6848\u5df2\u5206\u914d/\u5df2\u5b58\u5728\u4efb\u52a1\u6807\u8bb0\u5b8c\u6210/\u5df2\u6709\u4efb\u52a1\u4e0b\u8fbe\u8bb0\u5f55\uff0c\u662f\u5426\u786e\u8ba4\u5220\u9664\uff1f", "InitialSchemeFormPlugin_1", "imsc-imic-platform",
                    new Object[] {});
                // The literal "deleteConfirm" must match the branch in confirmCallBack that
                // re-runs delete with reference checks relaxed.
                this.getView().showConfirm(showTip, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteConfirm", this));
                // Without records the click is not cancelled and the delete runs as usual.
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Handles operations raised from grids and toolbars, branching on the operation key. Every
        // guard that fails cancels the operation through args.
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate)args.getSource();
            // 获取操作标识
            final String opKey = operate.getOperateKey();
            if (StringUtils.equals("deletegroup", opKey)) {
                // Deleting a step may be cancelled and turned into a confirm; the actual row
                // deletion then happens in confirmCallBack.
                beforeDeleteStep(args);
            } else if (StringUtils.equals("deleteconfig", opKey)) {
                // 验证删除引用提示
                beforeItemsOpTaskItem(args, true);
            } else if (StringUtils.equals("preview", opKey) || StringUtils.equals("todispatch", opKey)
                || StringUtils.equals("todispatchrecord", opKey)) {
                // A scheme counts as saved when a stored scheme has the same number. An unsaved
                // new scheme fails this check, so preview and dispatch cannot run against it.
                Object schemeNumber = getModel().getValue("number");
                boolean exists = QueryServiceHelper.exists("imic_initialscheme", new QFilter("number", "=", schemeNumber).toArray());
                if (!exists) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u4fdd\u5b58\u65b9\u6848",
                        "InitialSchemeFormPlugin_7", "imsc-imic-platform", new Object[]{}));
                    args.setCancel(true);
                    return;
                }
                // The scheme id is read only after the saved check passes, so it is the stored
                // scheme's id.
                long schemeId = getModel().getDataEntity().getLong("id");
                if (StringUtils.equals("todispatchrecord", opKey)) {
                    // 判断方案是否有记录
                    QFilter filter = new QFilter("initscheme.id", "=", schemeId);
                    DynamicObject record = QueryServiceHelper.queryOne("imic_taskdispatchrecord", "id", filter.toArray());
                    if (record == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("\u6240\u9009\u65b9\u6848\u6ca1\u6709\u4efb\u52a1\u4e0b\u8fbe\u8bb0\u5f55\u3002",
                            "InitialSchemeFormPlugin_14", "imsc-imic-platform", new Object[]{}));
                        args.setCancel(true);
                        return;
                    }
                }
                if (StringUtils.equals("todispatch", opKey)) {
                    // "0" is the disabled state, so a disabled scheme cannot be dispatched until
                    // it is enabled again.
                    String isEnable = (String)getModel().getValue("enable");
                    if (StringUtils.equals("0", isEnable)) {
                        this.getView().showTipNotification(ResManager.loadKDString("\u65b9\u6848\u5df2\u88ab\u7981\u7528\uff0c\u4e0d\u5141\u8bb8\u8fdb\u884c\u4efb\u52a1\u4e0b\u8fbe\uff0c\u8bf7\u5148\u542f\u7528\u3002",
                            "InitialSchemeFormPlugin_15", "imsc-imic-platform", new Object[]{}));
                        args.setCancel(true);
                        return;
                    }
                }
            } else if (StringUtils.equals("itemenable", opKey)) {
                // Enabling stops when any selected item is already enabled; enableOperateCheck has
                // shown the message by then.
                if (!enableOperateCheck(true)) {
                    args.setCancel(true);
                    return;
                }
            } else if (StringUtils.equals("itemdisenable", opKey)) {
                // Disabling first rejects rows that are already disabled, then checks whether the
                // selected items have completion or dispatch records.
                if (!enableOperateCheck(false)) {
                    args.setCancel(true);
                    return;
                }
                // When records exist this cancels the operation. The confirm's callback then sets
                // the flags itself through setItemsEnable(false), because the operation is not
                // re-invoked.
                beforeItemsOpTaskItem(args, false);
            } else if (StringUtils.equals("save", opKey)) {
                // Save reaches this point both from the toolbar and from the invokeOperation calls
                // in confirmCallBack.
                beforeSave(args);
            }
        }
    }

    /**
     * Runs two checks before a save and cancels on the first one that fails: at least one task
     * item must be enabled, and assigned organizations must still fit the organization view.
     */
    private void beforeSave(BeforeDoOperationEventArgs args) {
        // 验证所有任务项不能全部禁用
        boolean isAllDisEnable = true;
        DynamicObjectCollection schemeGroups = getModel().getDataEntity(true).getDynamicObjectCollection("itemgroup");
        for (DynamicObject schemeGroup : schemeGroups) {
            DynamicObjectCollection schemeItems = schemeGroup.getDynamicObjectCollection("imic_initentry_items");
            for (DynamicObject schemeItem : schemeItems) {
                boolean isEnable = schemeItem.getBoolean("itemenabled");
                if (isEnable) {
                    isAllDisEnable = false;
                    // The break leaves only the inner loop; the outer loop keeps running, but the
                    // flag cannot turn true again.
                    break;
                }
            }
        }
        if (isAllDisEnable) {
            this.getView().showTipNotification(ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\uff0c\u6240\u6709\u4efb\u52a1\u5747\u5df2\u88ab\u7981\u7528\uff0c\u8bf7\u81f3\u5c11\u5f00\u542f\u4e00\u4e2a\u4efb\u52a1\u9879\u3002",
                "InitialSchemeFormPlugin_12", "imsc-imic-platform", new Object[]{}));
            args.setCancel(true);
            return;
        }

        // 编辑时使用了维度且非全部适用，检测已分配组织是否都在组织视图内，否则取消保存并提示
        boolean isAddNew = this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW);
        boolean useDimension = (boolean)this.getModel().getValue(USE_DIMENSION);
        boolean isAllUse = (boolean)this.getModel().getValue("isalluse");
        DynamicObject orgViewType = (DynamicObject)this.getModel().getValue("orgviewtype");

        // This runs only when editing an existing scheme that uses dimensions, is not applicable
        // to all, and has an organization view type set.
        if (!isAddNew && useDimension && !isAllUse && orgViewType != null) {
            Object pkValue = getModel().getDataEntity().getPkValue();
            QFilter qFilter = new QFilter("initialscheme", "=", pkValue);
            // Assignment records link to the scheme through the initialscheme field and give the
            // org id and name.
            DynamicObjectCollection assignRecords =
                QueryServiceHelper.query("imic_assignrecord", "org,org.name", qFilter.toArray());
            if (!assignRecords.isEmpty()) {
                List<Long> assignedOrgIds = new ArrayList<>(10);
                assignRecords.forEach(assignRecord -> assignedOrgIds.add(assignRecord.getLong("org")));
                // All organizations of the view are looked up by the view type's fnumber.
                List<Long> viewTypeOrgIds = OrgUnitServiceHelper.getAllOrg(orgViewType.getString("fnumber"));
                // Keeps the assigned orgs that fall outside the view. Example: assigned [1, 2, 3]
                // and view [1, 3] give tipList [2].
                List<Long> tipList = assignedOrgIds.stream().filter(orgId -> !viewTypeOrgIds.contains(orgId)).collect(Collectors.toList());
                if (!tipList.isEmpty()) {
                    // 组织id与名称的映射
                    Map<Long, String> idNameMapping = new HashMap<>(8);
                    // Duplicate org rows just overwrite the same key with the same name.
                    assignRecords.forEach(assignRecord -> idNameMapping.put(assignRecord.getLong("org"), assignRecord.getString("org.name")));
                    StringBuilder tips = new StringBuilder();
                    for (Long orgId : tipList) {
                        tips.append(idNameMapping.get(orgId)).append(',');
                    }
                    // tipList is not empty here, so the text ends in a comma and the last one can
                    // be removed. Example: "OrgA,OrgB," becomes "OrgA,OrgB".
                    tips.deleteCharAt(tips.lastIndexOf(","));
                    this.getView()
                        .showTipNotification(
                            String.format(ResManager.loadKDString("\u4fdd\u5b58\u5931\u8d25\uff0c\u5df2\u5206\u914d\u7ec4\u7ec7[%s]\u4e0d\u7b26\u5408\u6761\u4ef6\uff0c\u8bf7\u5148\u53d6\u6d88\u5206\u914d\u540e\u518d\u4fee\u6539",
                                "InitialSchemeFormPlugin_13", "imsc-imic-platform", new Object[] {}), tips));
                    // The save is cancelled, and the message lists the org names so the user can
                    // undo those assignments first.
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * Returns true when none of the selected item rows already has the requested state. Otherwise
     * it lists those rows and returns false so the caller cancels. Example: enabling rows 0 and 2,
     * with row 2 already enabled, shows "[3]".
     */
    private boolean enableOperateCheck(boolean isEnable) {
        int groupIndex = getModel().getEntryCurrentRowIndex("itemgroup");
        int[] itemsEntrySelectRows = getItemsEntrySelectRows();
        // The list collects 1-based row numbers for the message, not model indexes.
        List<Integer> showTipRow = new ArrayList<>(10);
        for (int i = 0; i < itemsEntrySelectRows.length; i++) {
            boolean itemEnabled = (boolean)getModel().getValue("itemenabled", itemsEntrySelectRows[i], groupIndex);
            if (isEnable == itemEnabled) {
                // 选择的与提示一致，收集
                showTipRow.add(itemsEntrySelectRows[i] + 1);
            }
        }
        // An empty selection also passes, since nothing is collected.
        if (showTipRow.isEmpty()) {
            return true;
        }
        String status = isEnable ? ResManager.loadKDString("\u542f\u7528", "InitialSchemeFormPlugin_10", "imsc-imic-platform", new Object[] {})
            : ResManager.loadKDString("\u7981\u7528", "InitialSchemeFormPlugin_9", "imsc-imic-platform", new Object[] {});
        // Arrays.toString formats the rows as a bracketed list, such as "[1, 3]", which fills the
        // first placeholder; the state word fills the second.
        String tip = String.format(
            ResManager.loadKDString("\u7b2c%1$s\u884c\u5df2\u7ecf\u4e3a%2$s\u72b6\u6001\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9", "InitialSchemeFormPlugin_11", "imsc-imic-platform", new Object[] {}),
            Arrays.toString(showTipRow.toArray()), status);
        // The message has only an OK button and no callback, so the user has to choose rows again.
        this.getView().showConfirm(tip, MessageBoxOptions.OK);
        return false;
    }

    /**
     * 底部操作栏按钮
     *
     * @param event: 参数对象
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        // Each branch acts only when the operation reports success, so a cancelled or failed
        // operation leaves the form unchanged.
        super.afterDoOperation(event);

        final String opKey = event.getOperateKey();
        // Both dispatch operations share one handler; their checks in beforeDoOperation have
        // already passed when success is reported.
        final boolean isTask = (StringUtils.equals(opKey, "todispatch")
            || StringUtils.equals(opKey, "todispatchrecord")) && event.getOperationResult().isSuccess();

        if (StringUtils.equals("preview", opKey) && event.getOperationResult().isSuccess()) {
            openGuidePreviewForm();
        } else if (StringUtils.equals("itemenable", opKey) && event.getOperationResult().isSuccess()) {
            // The item flags change only here, after the operation succeeded; enableOperateCheck
            // has made sure every selected row actually changes state.
            setItemsEnable(true);
        } else if (StringUtils.equals("itemdisenable", opKey) && event.getOperationResult().isSuccess()) {
            setItemsEnable(false);
        } else if (StringUtils.equals("save", opKey) && event.getOperationResult().isSuccess()) {
            // A successful save switches the form to view mode.
            this.getView().setStatus(OperationStatus.VIEW);
        } else if (isTask) {
            // 任务下达、任务下达记录
            taskDispatch(opKey);
        }
    }

    /**
     * 任务下达、任务下达记录
     * 
     * @param opKey:
     */
    private void taskDispatch(String opKey) {
        // The scheme id is the only parameter passed to the dispatch page or the record list.
        long schemeId = getModel().getDataEntity().getLong("id");
        Map<String, Object> customParams = new HashMap<>(1);
        customParams.put("schemeid", schemeId);
        if (StringUtils.equals(opKey, "todispatch")) {
            // A lock keyed by the scheme id guards dispatch. When it cannot be taken and
            // LockUtils.checkLock returns true, the dispatch page is not opened; otherwise it
            // opens anyway.
            boolean isSuccessLock = LockUtils.requireLock(String.valueOf(schemeId), "default_netctrl",
                "imic_initialscheme", "todispatch");
            if (!isSuccessLock) {
                if (LockUtils.checkLock(String.valueOf(schemeId), "default_netctrl", "imic_initialscheme", this.getView())) {
                    return;
                }
            }
            // Opens the dispatch form in a new main tab, with the scheme id as a custom parameter.
            FormShowParameter showParameter = ShowFormHelper.showForm("imic_taskdispatch", null, null,
                ShowType.MainNewTabPage, null, customParams);
            this.getView().showForm(showParameter);
        } else {
            // The record list uses the tree-list form "imic_taskdispatchtreelist" and receives the
            // same scheme id parameter.
            ListShowParameter listShowParameter =
                ShowFormHelper.showListForm("imic_taskdispatchrecord", "imic_taskdispatchtreelist", null,
                    ShowType.MainNewTabPage, false, true, customParams, null, null, null);
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * 设置任务项的状态
     * 
     * @param enable:
     */
    private void setItemsEnable(boolean enable) {
        // Sets the flag on whichever item rows are selected when it is called. It is called after
        // the item operations and from the disable confirm callback, so the selection should not
        // change in between.
        int[] itemsEntrySelectRows = getItemsEntrySelectRows();
        int groupIndex = getModel().getEntryCurrentRowIndex("itemgroup");
        for (int itemsEntrySelectRow : itemsEntrySelectRows) {
            getModel().setValue("itemenabled", enable, itemsEntrySelectRow, groupIndex);
        }
    }

    /**
     * 打开向导页预览
     */
    private void openGuidePreviewForm() {
        // Opens the guide preview in a new tab. It passes the scheme id and a "preview" marker;
        // the scheme was saved before preview could pass beforeDoOperation.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("imic_initguide_preview");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        showParameter.setCustomParam("initSchemeId", pkValue);
        showParameter.setCustomParam("preview", "preview");
        this.getView().showForm(showParameter);
    }

    /**
     * 步骤删除之前的校验
     *
     * @param args
     */
    private void beforeDeleteStep(BeforeDoOperationEventArgs args) {
        // The step to delete is the currently focused step card.
        int stepRow = getModel().getEntryCurrentRowIndex("itemgroup");
        DynamicObjectCollection stepEntrys = getModel().getEntryEntity("itemgroup");
        DynamicObject step = stepEntrys.get(stepRow);
        // A step whose key is 0 has never been saved, so no stored record can point to it and the
        // delete goes ahead without a prompt.
        if (step == null || Long.valueOf(0).equals(step.getPkValue())) {
            return;
        }
        DynamicObjectCollection taskEntrys = step.getDynamicObjectCollection("imic_initentry_items");
        // Collects the primary keys of the step's task items; these are the detail ids that
        // progress and dispatch records point to.
        List<Object> taskEntryIds = taskEntrys.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        if (!taskEntryIds.isEmpty()) {
            // Completion marks live in progress units linked by initialschemeentryid.detailid, and
            // dispatches in dispatch records linked by the INITTASK_ID field. Either one triggers
            // the confirm.
            boolean existsComplete = QueryServiceHelper.exists("imic_progressunit",
                new QFilter("initialschemeentryid.detailid", "in", taskEntryIds).toArray());
            boolean existsDispatch = QueryServiceHelper.exists("imic_taskdispatchrecord",
                new QFilter(TaskDispatchConst.INITTASK_ID, "in", taskEntryIds).toArray());
            if (existsComplete || existsDispatch) {
                args.setCancel(true);
                // The row index is kept as a string, because confirmCallBack needs to know which
                // step to delete once the user answers.
                this.getView().getPageCache().put(CONFIRM_CACHE_DELETE_STEP, String.valueOf(stepRow));
                String tips = String.format(
                    ResManager.loadKDString(
                        "\u201c%s\u201d\u6b65\u9aa4\u4e0b\u5df2\u6709\u4efb\u52a1\u6807\u8bb0\u5b8c\u6210\u6216\u5df2\u4e0b\u8fbe\uff0c\u5220\u9664\u6b65\u9aa4\u9879\u5c06\u5728\u4fdd\u5b58\u65f6\u6e05\u7a7a\u6240\u6709\u76f8\u5173\u4efb\u52a1\u9879\u7684\u5b8c\u6210\u8bb0\u5f55\u548c\u4e0b\u8fbe\u8bb0\u5f55\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u7ee7\u7eed\u5220\u9664",
                        "InitialSchemeFormPlugin_3", "imsc-imic-platform", new Object[] {}),
                    step.getString("stepname"));
                // "stepDeleteConfirm" equals CONFIRM_STEP_DELETE, the id confirmCallBack checks
                // before deleting the cached row.
                this.getView().showConfirm(tips, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("stepDeleteConfirm", this));
            }
        }
    }

    /**
     * 任务项删除或禁用之前的校验
     *
     * @param args
     * @param isDelete
     */
    private void beforeItemsOpTaskItem(BeforeDoOperationEventArgs args, boolean isDelete) {
        // Checks the selected task items of the focused step before they are deleted or disabled.
        // When saved items have records it cancels the operation, caches the selection and asks
        // for confirmation.
        int stepRow = getModel().getEntryCurrentRowIndex("itemgroup");
        int[] selectRows = getItemsEntrySelectRows();
        List<Object> taskEntryIds = new ArrayList<>(8);
        // 显示的任务项名字可能是多语的
        StringBuilder itemsName = new StringBuilder();
        // Visits each selected row in the current step and skips empty or unsaved rows.
        for (int i : selectRows) {
            DynamicObject taskItem = getModel().getEntryRowEntity("imic_initentry_items", i, stepRow);
            // A key of 0L marks an unsaved row, which has no records to check and adds no name to
            // the message.
            if (taskItem != null && !taskItem.getPkValue().equals(0L)) {
                taskEntryIds.add(taskItem.getPkValue());
                String itemName =
                    ((OrmLocaleValue)getModel().getValue("itemname", i, stepRow)).getLocaleValue();
                itemsName.append(itemName).append(',');
            }
        }
        // When every selected row is unsaved, there is nothing to check and the operation
        // continues.
        if (taskEntryIds.isEmpty()) {
            return;
        }
        boolean existsComplete = QueryServiceHelper.exists("imic_progressunit",
            new QFilter("initialschemeentryid.detailid", "in", taskEntryIds).toArray());
        boolean existsDispatch = QueryServiceHelper.exists("imic_taskdispatchrecord",
            new QFilter(TaskDispatchConst.INITTASK_ID, "in", taskEntryIds).toArray());
        if (existsComplete || existsDispatch) {
            // At least one name was added, so a trailing comma is there to remove.
            itemsName.deleteCharAt(itemsName.lastIndexOf(","));
            args.setCancel(true);
            // The whole selection, including any unsaved rows, is cached as a JSON array such as
            // "[0,2]" for the delete callback.
            this.getView().getPageCache().put(CONFIRM_CACHE_DELETE_TASK, JSON.toJSONString(selectRows));
            // 删除与禁用，提示显示不同
            String opName = isDelete
                ? ResManager.loadKDString("\u5220\u9664", "InitialSchemeFormPlugin_8", "imsc-imic-platform", new Object[] {})
                : ResManager.loadKDString("\u7981\u7528", "InitialSchemeFormPlugin_9", "imsc-imic-platform", new Object[] {});
            String tips = String.format(
                ResManager.loadKDString(
                    "\u201c%1$s\u201d\u4efb\u52a1\u5df2\u7ecf\u6807\u8bb0\u5b8c\u6210\u6216\u5df2\u4e0b\u8fbe\uff0c%2$s\u4efb\u52a1\u9879\u5c06\u5728\u4fdd\u5b58\u65f6\u6e05\u7a7a\u8be5\u4efb\u52a1\u9879\u5b8c\u6210\u8bb0\u5f55\u548c\u4e0b\u8fbe\u8bb0\u5f55\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u7ee7\u7eed%3$s",
                    "InitialSchemeFormPlugin_4", "imsc-imic-platform", new Object[] {}),
                itemsName, opName, opName);
            // The suffix makes the callback ids "taskDeleteConfirmdelete" and
            // "taskDeleteConfirmenable", which confirmCallBack tells apart.
            String opSuffix = isDelete ? "delete" : "enable";
            this.getView().showConfirm(tips, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(CONFIRM_ITEM_TASK + opSuffix, this));
        }
    }

    /**
     * 获取当前界面的任务项选择的行号
     *
     * @return:
     */
    private int[] getItemsEntrySelectRows() {
        // The returned indexes are rows within the nested item grid of the focused step.
        EntryGrid entryGrid = this.getView().getControl("imic_initentry_items");
        return entryGrid.getSelectRows();
    }

    /**
     * 保存前校验维度是否变更，需要用户确认时弹出确认框
     *
     * @return：是否需要取消本次保存
     */
    private boolean isDmsnChanged() {
        // 判断当前数据是否已存在于数据库
        boolean isModify = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if (isModify) {
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            // 加载数据库中的方案
            DynamicObject initIalScheme = BusinessDataServiceHelper.loadSingle("imic_initialscheme",
                "id,bizapp,number,name,usedimension,dimensiontype,isalluse,enable",
                new QFilter[] {new QFilter("id", "=", pkValue)});
            // 页面新值
            boolean useDimension = (boolean)this.getModel().getValue(USE_DIMENSION);
            DynamicObject dimensionType = (DynamicObject)this.getModel().getValue("dimensiontype");
            boolean isAllUse = (boolean)this.getModel().getValue("isalluse");

            // 页面值与DB值比较
            boolean changeUse = useDimension != initIalScheme.getBoolean(USE_DIMENSION);
            boolean changeDimension = false;
            boolean changeAllUse = isAllUse != initIalScheme.getBoolean("isalluse");

            // 维度类型可能为空
            if (useDimension && dimensionType != null) {
                DynamicObject typeDb = (DynamicObject)initIalScheme.get("dimensiontype");
                // A stored type of null counts as a change, and so does a different primary key.
                changeDimension = typeDb == null || !dimensionType.getPkValue().equals(typeDb.getPkValue());
            }
            // Example: usedimension is stored false and checked now, so changeUse is true and the
            // record check runs.
            boolean isDmsnChanged = changeUse || changeDimension || changeAllUse;
            if (isDmsnChanged) {
                // 变化了再去验证记录是否存在
                boolean existSchemeRecord = InitIalSchemeHelper.existSchemeRecord(pkValue);
                if (existSchemeRecord) {
                    String showTip = ResManager.loadKDString("\u542f\u7528\u7ef4\u5ea6\u7ba1\u7406\u6216\u4fee\u6539\u7ef4\u5ea6\u7c7b\u578b\u5c06\u91cd\u7f6e\u65b9\u6848\u5b8c\u6210\u8bb0\u5f55\u548c\u4efb\u52a1\u4e0b\u8fbe\u8bb0\u5f55\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u7ee7\u7eed\u4fdd\u5b58\u3002",
                        "InitialSchemeFormPlugin_5", "imsc-imic-platform", new Object[] {});
                    this.getView()
                        .showConfirm(showTip, MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener(CONFIRM_DIMENSION_CHANGED, this));
                    // true tells beforeItemClick to cancel the save. A change with no existing
                    // records returns false and the save goes on without a prompt.
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Matches the callback id set by the confirm that was shown. Most branches act only on
        // Yes, and the two cache branches clear their cache on any answer.
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // On Yes, save is invoked directly. It runs beforeDoOperation and beforeSave but not
        // beforeItemClick, so the dimension confirm is not shown again.
        if (StringUtils.equals(CONFIRM_DIMENSION_CHANGED, callBackId) && e.getResult() == MessageBoxResult.Yes) {
            // 维度变更，用户选择是之后，再触发一次保存，走后续流程。否，直接不处理。
            this.getView().invokeOperation("save");
        } else if (StringUtils.equals("deleteConfirm", callBackId) && e.getResult() == MessageBoxResult.Yes) {
            // 允许删除
            OperateOption option = OperateOption.create();
            // The delete option names the progress, assignment, dispatch and check-result entities
            // in ignorerefentityids, the references the user has accepted.
            option.setVariableValue("ignorerefentityids",
                "imic_progressunit,imic_assignrecord,imic_taskdispatchrecord,imic_checkresultrecord");
            this.getView().invokeOperation("delete", option);
        } else if (StringUtils.equals(CONFIRM_STEP_DELETE, callBackId)) {
            // 取删除步骤的操作
            if (e.getResult() == MessageBoxResult.Yes) {
                // The cached string is the step index stored by beforeDeleteStep; it is parsed
                // back to an int for the row deletion.
                String cachedDeleteStepStr = getPageCache().get(CONFIRM_CACHE_DELETE_STEP);
                int stepIndex = Integer.parseInt(cachedDeleteStepStr);
                getModel().deleteEntryRow("itemgroup", stepIndex);
            }
            // The cache is emptied on Yes and on Cancel, so a later confirm never reuses a stale
            // index.
            this.getView().getPageCache().put(CONFIRM_CACHE_DELETE_STEP, "");
        } else if (StringUtils.equals(CONFIRM_ITEM_TASK + "delete", callBackId)) {
            // 取删除任务的操作
            if (e.getResult() == MessageBoxResult.Yes) {
                String cachedDeleteTaskStr = getPageCache().get(CONFIRM_CACHE_DELETE_TASK);
                // Turns the cached JSON array back into an int array. The (int) cast relies on
                // fastjson returning Integer for small whole numbers.
                JSONArray taskIndexes = JSON.parseArray(cachedDeleteTaskStr);
                int[] indexes = new int[taskIndexes.size()];
                for (int i = 0; i < taskIndexes.size(); i++) {
                    indexes[i] = (int)taskIndexes.get(i);
                }
                // Deletes the cached item rows from the nested grid in one call.
                getModel().deleteEntryRows("imic_initentry_items", indexes);
            }
            // Emptied after either answer, like the step cache.
            this.getView().getPageCache().put(CONFIRM_CACHE_DELETE_TASK, "");
        } else if (StringUtils.equals("enable" + CONFIRM_NOT_USE_DIMENSION, callBackId)
            && e.getResult() == MessageBoxResult.Yes) {
            // 不使用维度管理时，确认后执行启用
            this.getView().invokeOperation("enable");
        } else if (StringUtils.equals("save" + CONFIRM_NOT_USE_DIMENSION, callBackId)
            && e.getResult() == MessageBoxResult.Yes) {
            // Re-runs the save that the new-scheme prompt stopped; beforeDoOperation still applies
            // the beforeSave checks.
            this.getView().invokeOperation("save", OperateOption.create());
        } else if (StringUtils.equals(CONFIRM_ITEM_TASK + "enable", callBackId)
            && e.getResult() == MessageBoxResult.Yes) {
            // The itemdisenable operation was cancelled earlier, so confirming sets the flags to
            // false on the currently selected rows without running that operation.
            this.setItemsEnable(false);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Routes dialog results by action id; a dialog closed without return data changes nothing.
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // Page parameters are written only when the dialog returned data.
        if (returnData != null && "pageParamCallBack".equals(actionId)) {
            this.getModel().setValue(PAGE_PARAM, returnData);
        } else if (StringUtils.equals("dataJudgeBasisCallBack", actionId)) {
            if (returnData != null) {
                // The returned object is converted to a string and stored as the row's condition.
                receiveCondition(returnData.toString());
            }
        }
    }

    /**
     * 接收弹窗参数
     *
     * @param conditionJson：json字符串参数
     */
    private void receiveCondition(String conditionJson) {
        // A blank result is ignored, so the row keeps its earlier condition.
        if (StringUtils.isNotBlank(conditionJson)) {
            // 控制字段长度
            int filterDescLimit = 2000;
            String limitString = conditionJson;
            if (conditionJson.length() > filterDescLimit) {
                limitString = conditionJson.substring(0, filterDescLimit);
            }
            // Only the item row index is used here, without the step index that click passes.
            int row = this.getModel().getEntryCurrentRowIndex("imic_initentry_items");
            this.getModel().setValue("datajudgebasisdesc_tag", conditionJson, row);
            this.getModel().setValue("datajudgebasisdesc", limitString, row);
            // The basis is set to a non-blank value, so the propertyChanged branch that clears
            // blank judgement values does not fire.
            this.getModel().setValue(JUDGE_BASIS, limitString, row);

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the task item lookup is changed; other F7 fields keep their default list.
        if (StringUtils.equals("inititem", evt.getProperty().getName())) {
            // 查询 masterid 为空的表单元数据
            QFilter[] masterIdFilter =
                new QFilter("masterid", "=", "null").or("masterid", "=", " ").toArray();
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bos_formmeta", masterIdFilter, null, -1);

            QFilter idFilter = new QFilter("id", "in", ids);
            // 应用和业务云黑名单
            QFilter appBlackFilter = null;
            // The blacklist keys are used as application ids, and the cloud blacklist keys as
            // bizcloud values.
            Map<String, String> appBlacklist = RunModeServiceHelper.getAppBlacklist();
            if (!appBlacklist.isEmpty()) {
                appBlackFilter = new QFilter("id", "in", appBlacklist.keySet());
            }
            QFilter cloudBlackFilter = null;
            Map<String, String> cloudBlacklist = RunModeServiceHelper.getCloudBlacklist();
            if (!cloudBlacklist.isEmpty()) {
                cloudBlackFilter = new QFilter("bizcloud", "in", cloudBlacklist.keySet());
            }
            // Combines the two blacklist filters. When both exist they are joined with OR; when
            // one exists it is used alone; when neither exists the result is null.
            QFilter blackListFilter = appBlackFilter == null ? cloudBlackFilter
                : cloudBlackFilter == null ? appBlackFilter : appBlackFilter.or(cloudBlackFilter);
            // With no blacklist the id list is empty, and the "bizappid in" filter then takes an
            // empty list.
            List<Object> appBlackListId = blackListFilter == null ? new ArrayList<>()
                : QueryServiceHelper.queryPrimaryKeys("bos_devportal_bizapp", blackListFilter.toArray(), null, -1);
            QFilter blackIdsFilter = new QFilter("bizappid", "in", appBlackListId);
            List<Object> formmetaId =
                QueryServiceHelper.queryPrimaryKeys("bos_formmeta", blackIdsFilter.toArray(), null, -1);
            // Removes from the lookup the forms that belong to blacklisted applications.
            QFilter blackFormIdFilter = new QFilter("id", "not in", formmetaId);

            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            // setFilter sets the main filter to the id list, and the blacklist exclusion is added
            // to the list's QFilters, so both apply.
            showParameter.getListFilterParameter().setFilter(idFilter);
            showParameter.getListFilterParameter().getQFilters().add(blackFormIdFilter);
            DynamicObject app = (DynamicObject)this.getModel().getValue(BIZ_APP);
            if (app != null) {
                // When the scheme has an application, its id goes to the lookup as "nodeid".
                showParameter.setCustomParam("nodeid", app.getPkValue());
            }
            showParameter.setCustomParam("onlyvisible", Boolean.FALSE);
            showParameter.setCustomParam("onlydeployed", Boolean.FALSE);
            // The lookup opens in the tree-list F7 form instead of its default list form, with the
            // filters and custom parameters set above.
            showParameter.setFormId("bos_devp_formtreelistf7");
        }
    }

}
