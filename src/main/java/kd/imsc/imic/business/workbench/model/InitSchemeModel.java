/*
 * Carries one scheme's workbench progress: id, number, display name, overall percentage and its
 * step cards as InitStepModel entries. It is filled through plain setters that do no checking.
 */
package kd.imsc.imic.business.workbench.model;

import java.util.List;

/**
 * 工作台方案进度数据
 */
public class InitSchemeModel {

    private long schemeId;
    /**
     * Display name, which the workbench tests expect to be either the app name alone or the app
     * name and scheme name joined.
     */
    private String schemeName;
    private String schemeNum;
    /**
     * Overall percentage as a whole number; one of three counted items done is expected as 33.
     */
    private int initProgress;
    private List<InitStepModel> initStepModels;

    public long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(long schemeId) {
        this.schemeId = schemeId;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public String getSchemeNum() {
        return schemeNum;
    }

    public void setSchemeNum(String schemeNum) {
        this.schemeNum = schemeNum;
    }

    public int getInitProgress() {
        return initProgress;
    }

    public void setInitProgress(int initProgress) {
        this.initProgress = initProgress;
    }

    public List<InitStepModel> getInitStepModels() {
        return initStepModels;
    }

    public void setInitStepModels(List<InitStepModel> initStepModels) {
        this.initStepModels = initStepModels;
    }
}
