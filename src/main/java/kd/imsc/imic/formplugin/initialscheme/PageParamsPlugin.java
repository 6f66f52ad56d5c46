/*
 * Drives a dialog where the user edits how a target form is opened: a grid of name/value rows,
 * header fields (appid, opentype, parametertype, caption) and a filter grid, all sent back to the
 * caller as one JSON object on confirm. The caller supplies "modeltype", "formnumber" and
 * optionally "entrypageparams", a JSON string with the same keys that click returns.
 * afterCreateNewData fills the fields and rows from that JSON. beforeBindData and afterBindData
 * set up the filter grid, the parameter-type choices and the saved filter condition.
 * propertyChanged reverts a row name that repeats another row's name, which keeps the returned
 * JSON keys from overwriting each other.
 */
package kd.imsc.imic.formplugin.initialscheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;
import kd.imsc.imic.common.FilterGridUtil;
import kd.imsc.imic.common.StringUtils;

public class PageParamsPlugin extends ImbdDymicTplEditPlugin {
    private static final String PARAMS = "params";
    private static final String NAME = "name";
    private static final String VALUE = "value";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok", "btncancel");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String modelType = (String) parameter.getCustomParam("modeltype");
        String formNumber = (String) parameter.getCustomParam("formnumber");

        // The filter grid is bound to the target form only when the model type is bill or base and
        // a form number is given; every other case passes null to FilterGridUtil.
        boolean isEntity = StringUtils.equals(modelType,"BaseFormModel") || StringUtils.equals(modelType,"BillFormModel");
        FilterGrid filterGrid = this.getView().getControl("filtergridap");
        if(isEntity && !StringUtils.isEmpty(formNumber)){
            FilterGridUtil.setFilterControl(formNumber,filterGrid);
        }else{
            FilterGridUtil.setFilterControl(null,filterGrid);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String operateKey = control.getKey();
        if (StringUtils.equals(operateKey, "btnok")) {
            JSONObject returnParams = new JSONObject();
            // Rows become one JSON object keyed by name, e.g. rows (id, 1) and (mode, edit) give
            // {"id":"1","mode":"edit"}. An empty grid is sent as a single space rather than "{}",
            // and setFormValue reads a blank "paramsentry" as no rows.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(PARAMS);
            JSONObject jsonParams = getEntryDataJson(entryEntity);
            String param;
            if (jsonParams.isEmpty()) {
                param = " ";
            } else {
                param =  jsonParams.toJSONString();
            }
            returnParams.put("paramsentry", param);

            // Each header field that is null in the model is sent as a single space; setFieldValue
            // skips blank values on reopen, so such a field keeps its default.
            String appId = (String) this.getModel().getValue("appid");
            if(appId == null){
                param = " ";
            }else{
                param = appId;
            }
            returnParams.put("appid", param);

            String openType = (String) this.getModel().getValue("opentype");
            if(openType == null){
                param = " ";
            }else{
                param = openType;
            }
            returnParams.put("opentype", param);

            String parameterType = (String) this.getModel().getValue("parametertype");
            if(parameterType == null){
                param = " ";
            }else{
                param = parameterType;
            }
            returnParams.put("parametertype", param);

            // Caption is a multilingual value, but only the text for the current locale is
            // returned, so on reopen it is set back as a plain string.
            OrmLocaleValue caption = (OrmLocaleValue) this.getModel().getValue("caption");
            if(caption == null){
                param = " ";
            }else{
                param = caption.getLocaleValue();
            }
            returnParams.put("caption", param);
            FilterGrid filterGrid = this.getView().getControl("filtergridap");

            FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
            FilterCondition condition = filterGridState.getFilterCondition();
            // The "filtercondition" key is added only when the grid has at least one filter row;
            // when it is absent, afterBindData resets the grid to an empty condition.
            if(condition != null && !condition.getFilterRow().isEmpty()){
                returnParams.put("filtercondition", SerializationUtils.toJsonString(condition));
            }
            // The returned keys match those that setFormValue and afterBindData read from
            // "entrypageparams".
            this.getView().returnDataToParent(returnParams);
            this.getView().close();
        }
    }

    /**
     * A repeated name would overwrite the earlier row's value in the result; propertyChanged is
     * what stops names from repeating.
     */
    private JSONObject getEntryDataJson(DynamicObjectCollection entryEntity) {
        JSONObject result = new JSONObject();
        for (DynamicObject lineData : entryEntity) {
            String name = lineData.getString(NAME);
            String value = lineData.getString(VALUE);
            result.put(name, value);
        }
        return result;

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first entry of the change set is examined.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int index = changeData.getRowIndex();
        // Comparing the new name against every other row, e.g. rows "a" and "b" with row 1 edited
        // to "a": row 0 matches, a tip is shown and row 1 is set back to "b".
        if (StringUtils.equals(NAME,key) && newValue != null) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(PARAMS);
            for (int i = 0; i < entryEntity.size(); i++) {
                if (i != index) {
                    DynamicObject entryRow = entryEntity.get(i);
                    String currentLineValue = entryRow.getString(NAME);
                    if(currentLineValue.equals(newValue)){
                        this.getView().showTipNotification(ResManager.loadKDString("方法名称不允许重复",
                                "PageParamsPlugin_0", "imsc-imic-platform"));
                        this.getModel().setValue(NAME,oldValue,index);
                    }
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Parameter-type choices are filled before any saved values are shown, so the combo has
        // items for the value restored in afterCreateNewData.
        setParameterOpenType();
        String params = (String) this.getView().getFormShowParameter().getCustomParam("entrypageparams");
        String formNumber = (String) this.getView().getFormShowParameter().getCustomParam("formnumber");
        // The appid field stays editable only when the target form is bos_param_console.
        if(!StringUtils.equals(formNumber,"bos_param_console")){
            this.getView().setEnable(Boolean.FALSE,"appid");
        }
        // With saved parameters present, the grid gets the stored condition or, if none was
        // stored, an empty FilterCondition; without saved parameters the grid is left as
        // beforeBindData set it.
        if(StringUtils.isNotBlank(params)){
            JSONObject paramJson = JSON.parseObject(params);
            String filterConditionStr = paramJson.getString("filtercondition");
            FilterGrid filterGrid = this.getView().getControl("filtergridap");
            if(StringUtils.isNotBlank(filterConditionStr)){
                FilterCondition filterCondition = SerializationUtils.fromJsonString(filterConditionStr, FilterCondition.class);
                filterGrid.SetValue(filterCondition);
            }else{
                filterGrid.SetValue(new FilterCondition());
            }
        }
    }

    /**
     * Chooses the parametertype items by model type: bill gives BillShowParameter and
     * ListShowParameter, base gives BaseShowParameter and ListShowParameter, dynamic form gives
     * FormShowParameter, report gives ReportShowParameter, and any other type gives a single item
     * with null caption and value.
     */
    private void setParameterOpenType() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String modeltype = (String) parameter.getCustomParam("modeltype");
        ComboEdit parameterTypeCombo = this.getView().getControl("parametertype");
        List<ComboItem> comboItems = new ArrayList<>();
        switch (modeltype) {
            case "BillFormModel":
                comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("单据",
                        "PageParamsPlugin_2", "imsc-imic-platform")), "BillShowParameter"));
                comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("列表",
                        "PageParamsPlugin_3", "imsc-imic-platform")), "ListShowParameter"));
                parameterTypeCombo.setComboItems(comboItems);
                break;
            case "BaseFormModel":
                comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("基础资料",
                        "PageParamsPlugin_4", "imsc-imic-platform")), "BaseShowParameter"));
                comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("列表",
                        "PageParamsPlugin_3", "imsc-imic-platform")), "ListShowParameter"));
                parameterTypeCombo.setComboItems(comboItems);
                break;
            case "DynamicFormModel":
                comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("动态表单",
                        "PageParamsPlugin_1", "imsc-imic-platform")), "FormShowParameter"));
                parameterTypeCombo.setComboItems(comboItems);
                break;
            case "ReportFormModel":
                comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("报表",
                        "PageParamsPlugin_5", "imsc-imic-platform")), "ReportShowParameter"));
                parameterTypeCombo.setComboItems(comboItems);
                break;
            default:
                comboItems.add(new ComboItem(null, null));
                parameterTypeCombo.setComboItems(comboItems);
                break;
        }
    }
    /**
     * Restores header fields and grid rows from "entrypageparams" only when that string is
     * non-blank; otherwise the new data keeps its defaults.
     */
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String params = (String) parameter.getCustomParam("entrypageparams");
        if(StringUtils.isNotBlank(params)){
            setFormValue(params);
        }
    }

    private void setFormValue(String params) {
        JSONObject paramJson = JSON.parseObject(params);
        setFieldValue("appid", paramJson);
        setFieldValue("opentype", paramJson);
        setFieldValue("parametertype", paramJson);
        setFieldValue("caption", paramJson);
        // A missing or blank "paramsentry", including the single space click writes for an empty
        // grid, creates no rows; otherwise each key/value pair becomes a new row in the JSON
        // object's iteration order.
        JSONObject paramsEntry = StringUtils.isBlank(paramJson.getString("paramsentry")) ? null : paramJson.getJSONObject("paramsentry");
        if(paramsEntry != null ){
            for (Map.Entry<String, Object> stringObjectEntry : paramsEntry.entrySet()) {
                String key = stringObjectEntry.getKey();
                Object value = stringObjectEntry.getValue();
                int index = this.getModel().createNewEntryRow(PARAMS);
                this.getModel().setValue(NAME,key,index);
                this.getModel().setValue(VALUE,value,index);
            }
        }
    }

    /**
     * Blank or missing values are skipped, so the single space written by click leaves the field
     * at its default.
     */
    private void setFieldValue(String fieldName,JSONObject params) {
        String value = params.getString(fieldName);
        if(StringUtils.isNotBlank(value)){
            this.getModel().setValue(fieldName, value);
        }
    }


}
