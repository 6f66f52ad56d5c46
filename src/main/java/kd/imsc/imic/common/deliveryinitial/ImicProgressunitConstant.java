/*
 * Names the imic_progressunit entity and the keys of its fields used when progress units are read
 * and written.
 */
package kd.imsc.imic.common.deliveryinitial;

/**
 * 进度填报单元 imic_progressunit 标识与字段
 */
public class ImicProgressunitConstant {

    public static final String formId = "imic_progressunit";
    /**
     * Progress units link their scheme through initialscheme, while the dispatch and check records
     * in the tests use initscheme.
     */
    public static final String schemeId = "initialscheme";
    public static final String dimensionId = "dimension";
    public static final String schemeEntryDetailId = "initialschemeentryid";
    public static final String completeUser = "completeuser";
    public static final String completeTime = "completetime";
    public static final String completedItems = "completeditems";
    public static final String lastCompleted = "lastcompleted";

    private ImicProgressunitConstant() {
    }
}
