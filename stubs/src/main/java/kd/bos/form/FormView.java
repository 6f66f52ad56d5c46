// Stand-in for the host platform: the server side of an open form or list. Built from the form's metadata
// JSON ("plugins", "operations", "controls"; a list lists "entity" or the show parameter's bill form with the
// entity's "listPlugins"), it creates the plug-ins, runs the host's events and the user's actions, and keeps
// what the client would show (notifications, confirms, visibility, enable state, control state, shown forms,
// client actions). Each user action is one request: controls are made anew and listeners registered again.
package kd.bos.form;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.TreeListModel;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {
    /** Generic list forms: they list the show parameter's bill form with the entity's "listPlugins". */
    private static final Set<String> GENERIC_LISTS = Set.of("bos_list", "bos_treelist");
    private static final Set<String> ENTITY_OPERATIONS = Set.of("save", "delete", "enable", "disable");

    private final FormShowParameter param;
    private final FormView parent;
    private final boolean list;
    private final String entityId;
    private final JSONObject controls;
    private final JSONObject operations = new JSONObject();
    private final DataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final IPageCache pageCache = new IPageCache();
    private final IClientViewProxy clientViewProxy = new IClientViewProxy();
    private final Map<String, Control> controlCache = new HashMap<>();
    private final Map<String, Map<String, Object>> controlState = new LinkedHashMap<>();
    private final Set<String> runtimeControls = new HashSet<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final Deque<Object[]> confirms = new ArrayDeque<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<Object> openChildren = new ArrayList<>();
    private TreeListModel treeModel;
    private Object returnData;
    private boolean closed;

    /** Target of an F7 picker opened by openF7: its return is set into the field. */
    private record F7(String field, int row, boolean multi) {
    }

    public FormView(FormShowParameter param, FormView parent) {
        this.param = param;
        this.parent = parent;
        JSONObject own = EntityMetadataCache.getMetadataJson(param.getFormId());
        String billFormId = param instanceof ListShowParameter lp ? lp.getBillFormId() : null;
        list = own == null || "list".equals(own.getString("type"));
        entityId = own == null ? billFormId : list ? own.getString("entity") : param.getFormId();
        JSONObject entity = list ? EntityMetadataCache.getMetadataJson(entityId) : own;
        if (own == null) {
            own = JSONObject.parseObject("{controls:{billlistap:{type:'billlist'},filtercontainerap:{type:'filtercontainer'}}}");
            if ("bos_treelist".equals(param.getFormId())) {
                own.getJSONObject("controls").put("treeview", new JSONObject(Map.of("type", "treeview")));
            }
            own.put("plugins", entity == null ? null : entity.get("listPlugins"));
        }
        controls = own.getJSONObject("controls") == null ? new JSONObject() : own.getJSONObject("controls");
        for (JSONObject source : new JSONObject[] {list ? entity : null, own}) {
            if (source != null && source.getJSONObject("operations") != null) {
                operations.putAll(source.getJSONObject("operations"));
            }
        }
        DynamicObject data = null;
        if (own.containsKey("fields") || own.containsKey("entries")) {
            data = param.getPkId() == null ? null : BusinessDataServiceHelper.loadSingle(param.getPkId(), param.getFormId());
            if (data == null) {
                data = BusinessDataServiceHelper.newDynamicObject(param.getFormId());
                JSONObject fields = own.getJSONObject("fields");
                for (String field : fields == null ? Set.<String>of() : fields.keySet()) {
                    if (fields.getJSONObject(field).containsKey("default")) {
                        data.set(field, fields.getJSONObject(field).get("default"));
                    }
                }
                param.setPkId(null);
                param.setStatus(OperationStatus.ADDNEW);
            } else if (param.getStatus() == OperationStatus.ADDNEW) {
                param.setStatus(OperationStatus.EDIT);
            }
        }
        model = new DataModel(data, this::firePropertyChanged);
        if (list && controls.values().stream().anyMatch(c -> "treeview".equals(((JSONObject) c).getString("type")))) {
            treeModel = new TreeListModel();
        }
        JSONArray names = own.getJSONArray("plugins");
        for (Object name : names == null ? List.of() : names) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName((String) name).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + name, e);
            }
        }
    }

    /** Runs the host's opening events: registerListener, initialize, filter container and tree toolbar set-up,
     * afterCreateNewData (new data), beforeBindData, binding, afterBindData. */
    public FormView open() {
        request();
        initFilterContainer();
        if (treeModel != null) {
            eachList(p -> p.initTreeToolbar(new EventObject(this)));
        }
        if (param.getPkId() == null) {
            each(p -> p.afterCreateNewData(new EventObject(this)));
        }
        each(p -> p.beforeBindData(new EventObject(this)));
        updateView();
        each(p -> p.afterBindData(new EventObject(this)));
        return this;
    }

    /** Starts a request: controls are made anew, plug-ins register their listeners and initialise again. */
    public void request() {
        if (closed) {
            throw new IllegalStateException(param.getFormId() + " is closed");
        }
        controlCache.clear();
        each(p -> p.registerListener(new EventObject(this)));
        each(AbstractFormPlugin::initialize);
    }

    private void each(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    private void eachList(Consumer<AbstractListPlugin> event) {
        each(p -> {
            if (p instanceof AbstractListPlugin l) {
                event.accept(l);
            }
        });
    }

    private void firePropertyChanged(PropertyChangedArgs e) {
        each(p -> p.propertyChanged(e));
    }

    // ---- the view as the plug-ins use it

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = key == null ? null : controlCache.get(key);
        if (control == null && key != null) {
            control = createControl(key);
            if (control != null) {
                controlCache.put(key, control);
            }
        }
        return (T) control;
    }

    private Control createControl(String key) {
        JSONObject def = controls.getJSONObject(key);
        DynamicProperty prop = model.getProperty(key);
        String type = def != null ? def.getString("type") : prop != null ? prop.getFieldType() : null;
        if (type == null) {
            OnGetControlArgs args = new OnGetControlArgs(key);
            each(p -> p.onGetControl(args));
            if (args.getControl() != null || !runtimeControls.contains(key)) {
                return args.getControl();
            }
            type = "label";
        }
        Control control = switch (type) {
            case "basedata", "mulbasedata" -> new BasedataEdit();
            case "combo" -> new ComboEdit();
            case "largetext" -> new LargeTextEdit();
            case "entry", "entrygrid" -> new EntryGrid();
            case "cardentry" -> new CardEntry();
            case "label" -> new Label();
            case "button" -> new Button();
            case "vector" -> new Vector();
            case "container", "flexpanel" -> new Container();
            case "treeview" -> new TreeView();
            case "billlist" -> new BillList();
            case "filtercontainer" -> new FilterContainer();
            case "filtergrid" -> new FilterGrid();
            case "progressbar" -> new ProgressBar();
            case "image" -> new Image();
            case "operationcolumn" -> new OperationColumn();
            default -> prop != null ? new FieldEdit() : new Control();
        };
        control.setKey(key);
        control.setView(this);
        return control;
    }

    /** Makes the keys of a control added at run time (and of its items) known to the view. */
    @SuppressWarnings("unchecked")
    public void addRuntimeControl(Map<String, Object> item) {
        runtimeControls.add((String) item.get("key"));
        ((List<Map<String, Object>>) item.getOrDefault("items", List.of())).forEach(this::addRuntimeControl);
    }

    private String keyOfType(String type, String fallback) {
        return controls.keySet().stream().filter(k -> type.equals(controls.getJSONObject(k).getString("type")))
            .findFirst().orElse(fallback);
    }

    public Map<String, Object> getControlState(String key) {
        return controlState.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public <T> T getService(Class<T> type) {
        return type.isInstance(clientViewProxy) ? type.cast(clientViewProxy) : null;
    }

    @Override
    public OperationResult invokeOperation(String operationKey) {
        return invokeOperation(operationKey, OperateOption.create());
    }

    /** beforeDoOperation (cancel stops), the operation by its type, afterDoOperation with the result. */
    @Override
    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        JSONObject op = operations.getJSONObject(operationKey);
        String type = op == null ? "donothing" : op.getString("type");
        FormOperate operate = new FormOperate(operationKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        each(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = new OperationResult();
        // Only the save, delete, enable and disable operation types reach the operation service
        // here, and deleteentry only removes the selected entry rows; any other type runs nothing
        // and keeps a fresh OperationResult, whereas the platform also carries out other operation
        // types such as submit and audit.
        if (ENTITY_OPERATIONS.contains(type) && list) {
            result = OperationServiceHelper.executeOperate(operationKey, entityId, selectedListRows().getPrimaryKeyValues(), option);
        } else if (ENTITY_OPERATIONS.contains(type)) {
            DynamicObject data = model.getDataEntity();
            result = OperationServiceHelper.executeOperate(operationKey, param.getFormId(), new DynamicObject[] {data}, option);
            DynamicObject stored = result.isSuccess() && !"delete".equals(type) ? BusinessDataServiceHelper.loadSingle(data.getPkValue(), param.getFormId()) : null;
            if (stored != null) {
                model.setDataEntity(stored);
                param.setPkId(stored.getPkValue());
                if (param.getStatus() == OperationStatus.ADDNEW) {
                    param.setStatus(OperationStatus.EDIT);
                }
            }
        } else if ("deleteentry".equals(type)) {
            String entry = op.getString("entry");
            model.deleteEntryRows(entry, model.getSelectRows(entry));
        }
        if (!result.isSuccess()) {
            showErrorNotification(result.getAllErrorOrValidateInfo().stream().map(e -> e.getMessage())
                .collect(Collectors.joining("; ", result.getMessage() == null ? "" : result.getMessage() + ": ", "")));
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operationKey, result);
        each(p -> p.afterDoOperation(after));
        if (list) {
            updateView(keyOfType("billlist", "billlistap"));
        }
        return result;
    }

    /** Records the shown form; opens it as a child view when it has metadata (or is a generic list of an entity). */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        boolean opens = EntityMetadataCache.getMetadataJson(parameter.getFormId()) != null
            || parameter instanceof ListShowParameter lp && GENERIC_LISTS.contains(lp.getFormId())
            && EntityMetadataCache.getMetadataJson(lp.getBillFormId()) != null;
        if (opens) {
            FormView child = new FormView(parameter, this);
            openChildren.add(child);
            child.open();
        } else {
            openChildren.add(parameter);
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** pageRelease, then the parent's closedCallBack with the CloseCallBack's action id and the return data. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        each(p -> p.pageRelease(new EventObject(this)));
        closed = true;
        if (parent != null) {
            parent.childClosed(this, param.getCloseCallBack(), returnData);
        }
    }

    private void childClosed(Object child, CloseCallBack callBack, Object data) {
        openChildren.remove(child);
        if (callBack == null) {
            return;
        }
        request();
        if (callBack.getPlugin() instanceof AbstractFormPlugin plugin) {
            plugin.closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), data));
        } else if (callBack.getPlugin() instanceof F7 f7 && data instanceof ListSelectedRowCollection rows && !rows.isEmpty()) {
            model.setValue(f7.field(), f7.multi() ? rows.getPrimaryKeyValues() : rows.get(0).getPrimaryKeyValue(), f7.row());
        }
    }

    @Override
    public void setStatus(OperationStatus status) {
        param.setStatus(status);
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, value);
        }
    }

    /** Binds everything again: list rows and the package data of every entry. */
    @Override
    public void updateView() {
        if (list) {
            updateView(keyOfType("billlist", "billlistap"));
        }
        model.getEntries().forEach(this::updateView);
    }

    /** An entry: calls its package-data listeners for each row and column control; a list: reads its rows again. */
    @Override
    public void updateView(String key) {
        Control control = getControl(key);
        if (control instanceof BillList billList) {
            billList.refreshData();
        } else if (control instanceof EntryGrid grid && model.isEntry(key) && !model.getEntryEntity(key).isEmpty()
            && !grid.getPackageDataListeners().isEmpty()) {
            DynamicObjectCollection rows = model.getEntryEntity(key);
            List<String> columns = new ArrayList<>(controls.keySet().stream()
                .filter(k -> key.equals(controls.getJSONObject(k).getString("entry"))).toList());
            rows.getDynamicObjectType().getProperties().forEach(p -> columns.add(p.getName()));
            for (int i = 0; i < rows.size(); i++) {
                for (String column : columns) {
                    Control source = getControl(column);
                    Object value = source instanceof OperationColumn ? new ArrayList<>(List.of(new OperationColItem())) : rows.get(i).get(column);
                    PackageDataEvent e = new PackageDataEvent(source, rows.get(i), value);
                    grid.getPackageDataListeners().forEach(l -> l.accept(e));
                    if (source instanceof OperationColumn) {
                        getControlState(column).put("row" + i, value);
                    }
                }
            }
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        getControlState(key).putAll(metadata);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, int duration) {
        // The duration argument is ignored, so the tip is recorded like any other tip; on the
        // platform, the duration sets how long the tip stays on screen.
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, options, null);
    }

    /** The confirm stays pending until answerConfirm. */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.push(new Object[] {message, options, listener});
    }

    // ---- host part: what a run reads

    public List<String> getNotifications() {
        return notifications;
    }

    /** Message of the pending confirm (the latest), null when none. */
    public String getConfirmMessage() {
        return confirms.isEmpty() ? null : (String) confirms.peek()[0];
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The latest child form still open: a FormView, or the show parameter of a form without metadata. */
    public Object getOpenChild() {
        return openChildren.isEmpty() ? null : openChildren.get(openChildren.size() - 1);
    }

    public List<Object[]> getClientActions() {
        return clientViewProxy.getActions();
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public boolean isEnabled(String key, int... row) {
        return enabled.getOrDefault(row.length > 0 ? key + "#" + row[0] : key, enabled.getOrDefault(key, true));
    }

    public boolean isClosed() {
        return closed;
    }

    public Object getReturnData() {
        return returnData;
    }

    public String getEntityId() {
        return entityId;
    }

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    public TreeView getTreeView() {
        return getControl(keyOfType("treeview", "treeview"));
    }

    private BillList billList() {
        return getControl(keyOfType("billlist", "billlistap"));
    }

    private ListSelectedRowCollection selectedListRows() {
        BillList billList = billList();
        return billList == null ? new ListSelectedRowCollection() : billList.getSelectedRows();
    }

    // ---- host part: the user's actions (each one a request)

    /** Click on a control: beforeClick (cancel stops) and click to its listeners; a button's operation runs. */
    public void click(String key) {
        request();
        Control control = getControl(key);
        if (control == null) {
            throw new IllegalArgumentException("No control " + key + " on " + param.getFormId());
        }
        BeforeClickEvent before = new BeforeClickEvent(control);
        new ArrayList<>(control.getClickListeners()).forEach(l -> l.beforeClick(before));
        if (!before.isCancel()) {
            new ArrayList<>(control.getClickListeners()).forEach(l -> l.click(new EventObject(control)));
            JSONObject def = controls.getJSONObject(key);
            if (def != null && def.getString("operation") != null) {
                invokeOperation(def.getString("operation"));
            }
        }
    }

    /** Toolbar item: beforeItemClick (cancel stops), itemClick, then the item's operation ("operation" of the
     * item in "controls", or an operation with the item's key). */
    public void clickItem(String itemKey) {
        request();
        JSONObject def = controls.getJSONObject(itemKey);
        String op = def != null ? def.getString("operation") : operations.containsKey(itemKey) ? itemKey : null;
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, op);
        each(p -> p.beforeItemClick(before));
        if (!before.isCancel()) {
            each(p -> p.itemClick(new ItemClickEvent(this, itemKey, op)));
            if (op != null) {
                invokeOperation(op);
            }
        }
    }

    /** The user edits a field (of the given entry row, which becomes the current row). */
    public void setValue(String field, Object value, int row) {
        request();
        focusRow(field, row);
        model.setValue(field, value, row);
    }

    /** The entry row of a field's edit becomes the current row. */
    private void focusRow(String field, int row) {
        String entry = model.getEntryOf(field);
        if (entry != null && row >= 0) {
            model.setEntryCurrentRowIndex(entry, row);
        }
    }

    /** The user selects entry (or card) rows; the last one becomes current and gets the row click. */
    public void selectRows(String entry, int... rows) {
        request();
        EntryGrid grid = getControl(entry);
        int focus = rows.length == 0 ? -1 : rows[rows.length - 1];
        grid.selectRows(rows, focus);
        RowClickEvent e = new RowClickEvent(grid, focus);
        new ArrayList<>(grid.getRowClickListeners()).forEach(l -> l.entryRowClick(e));
    }

    /** The user selects list rows by primary key; then the list row click. */
    public void selectListRows(Object... pks) {
        request();
        ListSelectedRowCollection rows = selectedListRows();
        rows.clear();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        BillList billList = billList();
        eachList(p -> p.listRowClick(new ListRowClickEvent(billList)));
    }

    /** Answers the pending confirm; its listener's plug-in gets confirmCallBack. */
    public void answerConfirm(boolean yes) {
        if (confirms.isEmpty()) {
            throw new IllegalStateException("No confirm pending on " + param.getFormId());
        }
        request();
        Object[] confirm = confirms.pop();
        if (confirm[2] instanceof ConfirmCallBackListener l && l.getPlugin() instanceof AbstractFormPlugin p) {
            p.confirmCallBack(new MessageBoxClosedEvent(this, l.getCallBackId(), yes ? MessageBoxResult.Yes : MessageBoxResult.No));
        }
    }

    /** Closes the latest open child with the given return data (null: the child's own). */
    public void closeChild(Object data) {
        Object child = getOpenChild();
        if (child instanceof FormView view) {
            view.request();
            if (data != null) {
                view.returnDataToParent(data);
            }
            view.close();
        } else if (child instanceof FormShowParameter p) {
            childClosed(p, p.getCloseCallBack(), data);
        } else {
            throw new IllegalStateException("No child form open on " + param.getFormId());
        }
    }

    /** Opens the F7 picker of a (multi) basedata field: beforeF7Select to its listeners, then the picker is
     * shown; its returned rows are set into the field. */
    public ListShowParameter openF7(String field, int row) {
        request();
        focusRow(field, row);
        DynamicProperty prop = model.getProperty(field);
        boolean multi = prop instanceof MulBasedataProp;
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(multi ? ((MulBasedataProp) prop).getBaseEntityId() : ((BasedataProp) prop).getBaseEntityId());
        p.setMultiSelect(multi);
        p.setLookUp(true);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCloseCallBack(new CloseCallBack(new F7(field, row, multi), "f7"));
        BasedataEdit edit = getControl(field);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(field, row, p);
        new ArrayList<>(edit.getBeforeF7SelectListeners()).forEach(l -> l.beforeF7Select(e));
        showForm(p);
        return p;
    }

    /** The user clicks a tree node: focus, treeNodeClick; a tree list also filters its rows by the node. */
    public void clickTreeNode(String nodeId) {
        request();
        TreeView tree = getTreeView();
        Set<TreeNodeClickListener> listeners = new LinkedHashSet<>(tree.getTreeNodeClickListeners());
        if (treeModel != null) {
            treeModel.setCurrentNodeId(nodeId);
            eachList(listeners::add);
        }
        getControlState(tree.getKey()).put("focus", nodeId);
        TreeNodeEvent e = new TreeNodeEvent(tree, nodeId);
        listeners.forEach(l -> l.treeNodeClick(e));
        if (treeModel != null) {
            BuildTreeListFilterEvent b = new BuildTreeListFilterEvent();
            eachList(p -> p.buildTreeListFilter(b));
            BillList billList = billList();
            billList.setFilters("tree", b.getQFilters());
            billList.refreshData();
        }
    }

    /** The user expands (refreshes) a tree node: refreshNode to the list plug-ins; their children are shown. */
    public List<TreeNode> refreshNode(String nodeId) {
        request();
        RefreshNodeEvent e = new RefreshNodeEvent();
        eachList(p -> p.refreshNode(e));
        getControlState(getTreeView().getKey()).put("children:" + nodeId, e.getChildNodes());
        return e.getChildNodes();
    }

    /** Text entered in the tree search box. */
    public void search(String text) {
        request();
        eachList(p -> p.search(new SearchEnterEvent(text)));
    }

    private void initFilterContainer() {
        String key = keyOfType("filtercontainer", null);
        FilterContainer container = getControl(key);
        if (container == null) {
            return;
        }
        String billFormId = list ? entityId : container.getBillFormId();
        JSONArray names = controls.getJSONObject(key).getJSONArray("columns");
        List<FilterColumn> columns = new ArrayList<>();
        for (Object name : names == null ? List.of() : names) {
            String head = ((String) name).split("\\.")[0];
            boolean basedata = billFormId != null && EntityMetadataCache.getDataEntityType(billFormId).getProperty(head) instanceof BasedataProp;
            columns.add(basedata ? new CommonBaseDataFilterColumn((String) name) : new FilterColumn((String) name));
        }
        if (list) {
            eachList(p -> p.filterContainerInit(new FilterContainerInitArgs(columns)));
        }
        new ArrayList<>(container.getFilterContainerInitListeners()).forEach(l -> l.filterContainerInit(new FilterContainerInitEvent(columns)));
        getControlState(key).put("columns", columns);
        BillList billList = list ? billList() : null;
        if (billList != null) {
            billList.setFilters("container", columns.stream().filter(c -> c.getDefaultValue() != null)
                .map(c -> new QFilter(c.getFieldName(), "=", c.getDefaultValue())).collect(Collectors.toList()));
        }
    }

    /** Search of the filter container: common filters (field -> value; a collection gives "in") and fast
     * filters ("prop1,prop2#text", texts split by '\b'); a list shows the rows they select. */
    public void filterSearch(Map<String, Object> values, String... fastFilters) {
        request();
        FilterContainer container = getControl(keyOfType("filtercontainer", null));
        FilterParameter common = new FilterParameter();
        values.forEach((field, value) -> common.getQFilters().add(new QFilter(field, value instanceof Collection ? "in" : "=", value)));
        List<QFilter> fast = new ArrayList<>();
        List<QFilter> stored = new ArrayList<>(common.getQFilters());
        for (String f : fastFilters) {
            String props = f.substring(0, f.indexOf('#'));
            fast.add(new QFilter(props, "like", f));
            QFilter any = null;
            for (String prop : props.split(",")) {
                for (String text : f.substring(f.indexOf('#') + 1).split("\b")) {
                    QFilter one = new QFilter(prop, "like", "%" + text + "%");
                    any = any == null ? one : any.or(one);
                }
            }
            stored.add(any);
        }
        SearchClickEvent e = new SearchClickEvent(container, common, fast);
        new ArrayList<>(container.getSearchClickListeners()).forEach(l -> l.click(e));
        BillList billList = list ? billList() : null;
        if (billList != null) {
            billList.setFilters("container", stored);
            billList.refreshData();
        }
    }

    /** Opens the F7 of a filter container column (e.g. "bizapp.id"): its filters come from the plug-ins. */
    public ListShowParameter openFilterF7(String fieldName) {
        request();
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(fieldName);
        if (list) {
            eachList(p -> p.filterContainerBeforeF7Select(e));
        }
        FilterContainer container = getControl(keyOfType("filtercontainer", null));
        if (container != null) {
            new ArrayList<>(container.getBeforeF7SelectListeners()).forEach(l -> l.accept(e));
        }
        String billFormId = list ? entityId : container.getBillFormId();
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(((BasedataProp) EntityMetadataCache.getDataEntityType(billFormId).getProperty(fieldName.split("\\.")[0])).getBaseEntityId());
        p.getListFilterParameter().getQFilters().addAll(e.getQfilters());
        showForm(p);
        return p;
    }

    /** A list opens one of its bills (pk null: a new one) after beforeShowBill; returns the bill's view. */
    public FormView openBill(Object pk) {
        request();
        FormShowParameter p = new FormShowParameter();
        p.setFormId(entityId);
        p.setPkId(pk);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(p);
        eachList(l -> l.beforeShowBill(e));
        showForm(p);
        return (FormView) getOpenChild();
    }

    /** The view as plain text: data, list rows, control states, visibility, notifications, confirms, forms. */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("== ").append(param.getFormId()).append(" [").append(list ? "list of " + entityId : param.getStatus()).append("]\n");
        if (model.getDataEntity() != null) {
            print(out, model.getDataEntity(), "");
        }
        controlState.forEach((k, v) -> out.append("control ").append(k).append(": ").append(v).append('\n'));
        appendMap(out, "visible", visible);
        appendMap(out, "enabled", enabled);
        notifications.forEach(n -> out.append(n).append('\n'));
        confirms.forEach(c -> out.append("confirm: ").append(c[0]).append('\n'));
        shownForms.forEach(f -> out.append("shown: ").append(f).append('\n'));
        clientViewProxy.getActions().forEach(a -> out.append("action: ").append(a[0]).append(' ').append(a[1]).append('\n'));
        return out.append(closed ? "(closed)\n" : "").toString();
    }

    private static void appendMap(StringBuilder out, String name, Map<String, Boolean> map) {
        if (!map.isEmpty()) {
            out.append(name).append(": ").append(map).append('\n');
        }
    }

    private static void print(StringBuilder out, DynamicObject row, String indent) {
        List<String> values = new ArrayList<>();
        List<String> entries = new ArrayList<>();
        for (DynamicProperty p : row.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                entries.add(p.getName());
            } else if (!p.getName().endsWith("_id")) {
                values.add(p.getName() + "=" + DataModel.plain(row.get(p.getName())));
            }
        }
        out.append(indent).append(String.join(", ", values)).append('\n');
        for (String entry : entries) {
            DynamicObjectCollection rows = row.getDynamicObjectCollection(entry);
            out.append(indent).append(entry).append(": ").append(rows.size()).append(" rows\n");
            rows.forEach(r -> print(out, r, indent + "  "));
        }
    }
}
