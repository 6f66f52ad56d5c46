/*
 * Collects a check-result text and saves it against tasks chosen by the caller. beforeClick
 * cancels the save button when the text is empty, and a cancelled before-click keeps click from
 * running for it. click reads the "org", "schemeid" and "taskids" custom params, passes them with
 * the text to TaskCheckResultBusiness.saveTaskCheckResult, then returns the text to the parent and
 * closes.
 */
package kd.imsc.imic.formplugin.taskdispatch;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imsc.imic.business.taskcheckresult.TaskCheckResultBusiness;
import kd.imsc.imic.common.StringUtils;

public class TaskCheckResultPlugin extends AbstractFormPlugin {

    private static final String BTN_SAVE = "btnsave";
    private static final String BTN_CLOSE = "btnclose";
    private static final String CHECKRESULT = "checkresult";
    private static final String ORG = "org";
    private static final String TASKIDS = "taskids";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_SAVE, BTN_CLOSE);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (BTN_SAVE.equals(key)) {
            DynamicObject dataEntity = getModel().getDataEntity();
            String checkResult = dataEntity.getString(CHECKRESULT);
            if (StringUtils.isEmpty(checkResult)) {
                getView().showTipNotification(ResManager.loadKDString("请填写检查结果。",
                        "TaskCheckResultPlugin_0", "imsc-imic-platform"));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (BTN_SAVE.equals(key)) {
            DynamicObject dataEntity = getView().getModel().getDataEntity();
            String checkResult = dataEntity.getString(CHECKRESULT);
            Object orgId = getView().getFormShowParameter().getCustomParam(ORG);
            Object schemeId = getView().getFormShowParameter().getCustomParam("schemeid");
            // The cast to List<Long> is unchecked, so element types are not verified here.
            List<Long> taskIds = (List<Long>) getView().getFormShowParameter().getCustomParam(TASKIDS);
            // Any failure is rethrown as a KDBizException with the original message in place of
            // %s; returnDataToParent and close are then not reached, so the dialog stays open.
            try {
                TaskCheckResultBusiness.saveTaskCheckResult(taskIds, schemeId, orgId, checkResult);
            }catch (Exception e){
                throw new KDBizException(ResManager.loadKDString("保存数据出现异常：%s",
                        "TaskDispatchPlugin_7", "imsc-imic-platform", new Object[]{e.getMessage()}));
            }
            // The parent receives only the check-result text, not the task or org ids.
            getView().returnDataToParent(checkResult);
            getView().close();

        } else if (BTN_CLOSE.equals(key)) {
            // Closing saves nothing and returns no data to the parent.
            getView().close();
        }
    }
}
