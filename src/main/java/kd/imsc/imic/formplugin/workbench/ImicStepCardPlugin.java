/*
 * Fills a step card form from a JSON step model passed in the view's "stepmodel" custom parameter.
 * It writes the sequence, name, completed and total item counts into labels, sets the progress bar
 * percent, and picks a background image and status icon from the step status. All of this happens
 * once, when the card's new data is created.
 */
package kd.imsc.imic.formplugin.workbench;

import java.util.EventObject;

import kd.bos.form.container.Container;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.portal.util.SerializationUtils;
import kd.imsc.imic.business.workbench.model.InitStepModel;
import kd.imsc.imic.common.CommonUtil;
import kd.imsc.imic.common.StringUtils;

/**
 * Imic步骤卡片插件
 */
public class ImicStepCardPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        String stepModelStr = CommonUtil.getStringCustomParamValue(getView(), "stepmodel");
        // With no step model, nothing is set and the controls keep their form defaults.
        if (StringUtils.isEmpty(stepModelStr)){
            return;
        }
        // Every later step reads fields of this parsed model.
        InitStepModel stepModel = SerializationUtils.fromJsonString(stepModelStr, InitStepModel.class);
        int seq = stepModel.getSeq();
        String stepName = stepModel.getStepName();
        String stepStatus = stepModel.getStepStatus();
        int stepInitProgress = stepModel.getStepInitProgress();
        int stepCompleteItemSize = stepModel.getStepCompleteItemSize();
        int stepAllItemSize = stepModel.getStepAllItemSize();

        Label seqLabel = this.getControl("stepseq");
        seqLabel.setText(String.valueOf(seq));

        Label nameLabel = this.getControl("stepname");
        nameLabel.setText(stepName);

        ProgressBar progressBar = getControl("progressbarap");
        progressBar.setPercent(stepInitProgress);

        Label completeTaskLabel = getControl("completetasksize");
        completeTaskLabel.setText(String.valueOf(stepCompleteItemSize));

        Label allTaskLabel = getControl("alltasksize");
        allTaskLabel.setText(String.valueOf(stepAllItemSize));

        Container flexPanel = getControl("flexpanelap");

        Image imageStatus = getControl("statusimage");

        String backgroundImgUrl = "";
        String imageUrl = "";
        // Each status maps to a matching pair of images; for example "wait" gives
        // imsc_step_wait.png and imsc_image_wait.png.
        if ("process".equals(stepStatus)) {
            backgroundImgUrl = "/kingdee/imsc/images/pc/cardbackground/imsc_step_process.png";
            imageUrl = "/kingdee/imsc/images/pc/cardbackground/imsc_image_process.png";
        } else if ("wait".equals(stepStatus)) {
            backgroundImgUrl = "/kingdee/imsc/images/pc/cardbackground/imsc_step_wait.png";
            imageUrl = "/kingdee/imsc/images/pc/cardbackground/imsc_image_wait.png";
        } else if ("finish".equals(stepStatus)) {
            backgroundImgUrl = "/kingdee/imsc/images/pc/cardbackground/imsc_step_finish.png";
            imageUrl = "/kingdee/imsc/images/pc/cardbackground/imsc_image_finish.png";
            // For a finished step, the progress bar, both counts and the "slash" control are
            // hidden, so the card shows no progress figures.
            this.getView().setVisible(false,new String[]{"progressbarap", "completetasksize", "alltasksize", "slash"});
        }
        flexPanel.setBackgroundImg(backgroundImgUrl);
        imageStatus.setUrl(imageUrl);
    }
}
