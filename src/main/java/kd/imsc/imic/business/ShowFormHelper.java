package kd.imsc.imic.business;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 打开表单、列表的参数构造工具类
 */
public class ShowFormHelper {

    private ShowFormHelper() {
    }

    /**
     * 构造表单显示参数
     *
     * @param formId        表单标识
     * @param caption       标题，可为空
     * @param closeCallBack 关闭回调，可为空
     * @param showType      打开方式
     * @param styleCss      窗口大小，可为空
     * @param customParams  自定义参数，可为空
     * @return 表单显示参数
     */
    public static FormShowParameter showForm(String formId, String caption, CloseCallBack closeCallBack,
        ShowType showType, StyleCss styleCss, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        setCommon(parameter, caption, closeCallBack, showType, styleCss, customParams);
        return parameter;
    }

    /**
     * 构造列表显示参数
     *
     * @param billFormId    列表的单据（实体）标识
     * @param formId        列表表单标识
     * @param closeCallBack 关闭回调，可为空
     * @param showType      打开方式
     * @param isLookUp      是否为选择（F7）列表
     * @param isMultiSelect 是否多选
     * @param customParams  自定义参数，可为空
     * @param filter        列表过滤条件，可为空
     * @param styleCss      窗口大小，可为空
     * @param caption       标题，可为空
     * @return 列表显示参数
     */
    public static ListShowParameter showListForm(String billFormId, String formId, CloseCallBack closeCallBack,
        ShowType showType, boolean isLookUp, boolean isMultiSelect, Map<String, Object> customParams,
        QFilter filter, StyleCss styleCss, String caption) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setFormId(formId);
        parameter.setLookUp(isLookUp);
        parameter.setMultiSelect(isMultiSelect);
        parameter.getListFilterParameter().setFilter(filter);
        setCommon(parameter, caption, closeCallBack, showType, styleCss, customParams);
        return parameter;
    }

    private static void setCommon(FormShowParameter parameter, String caption, CloseCallBack closeCallBack,
        ShowType showType, StyleCss styleCss, Map<String, Object> customParams) {
        parameter.getOpenStyle().setShowType(showType);
        if (styleCss != null) {
            parameter.getOpenStyle().setInlineStyleCss(styleCss);
        }
        if (caption != null) {
            parameter.setCaption(caption);
        }
        if (closeCallBack != null) {
            parameter.setCloseCallBack(closeCallBack);
        }
        if (customParams != null) {
            customParams.forEach(parameter::setCustomParam);
        }
    }
}
