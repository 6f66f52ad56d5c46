/*
 * Holds one step card of a scheme on the workbench: position, name, counted and completed item
 * totals, percentage and a status word.
 */
package kd.imsc.imic.business.workbench.model;

/**
 * 工作台方案步骤卡片数据
 */
public class InitStepModel {

    /**
     * Position among the steps shown, counted from 1; a step that is left out is skipped, so a
     * scheme's third step can carry seq 2.
     */
    private int seq;
    private String stepName;
    private int stepAllItemSize;
    private int stepCompleteItemSize;
    /**
     * Whole-number percentage; a step with no counted items is expected to show 100.
     */
    private int stepInitProgress;
    /**
     * Status words the tests expect are wait, process and finish.
     */
    private String stepStatus;

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getStepName() {
        return stepName;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    public int getStepAllItemSize() {
        return stepAllItemSize;
    }

    public void setStepAllItemSize(int stepAllItemSize) {
        this.stepAllItemSize = stepAllItemSize;
    }

    public int getStepCompleteItemSize() {
        return stepCompleteItemSize;
    }

    public void setStepCompleteItemSize(int stepCompleteItemSize) {
        this.stepCompleteItemSize = stepCompleteItemSize;
    }

    public int getStepInitProgress() {
        return stepInitProgress;
    }

    public void setStepInitProgress(int stepInitProgress) {
        this.stepInitProgress = stepInitProgress;
    }

    public String getStepStatus() {
        return stepStatus;
    }

    public void setStepStatus(String stepStatus) {
        this.stepStatus = stepStatus;
    }
}
