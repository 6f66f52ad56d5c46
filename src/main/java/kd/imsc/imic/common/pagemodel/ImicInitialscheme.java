/*
 * Field paths into imic_initialscheme for queries: the dotted paths reach the itemgroup step entry
 * and its imic_initentry_items task entry, and bizapp_id names the app reference's id.
 */
package kd.imsc.imic.common.pagemodel;

/**
 * 初始化方案 imic_initialscheme 字段路径
 */
public class ImicInitialscheme {

    public static final String EF_bizapp_id = "bizapp_id";
    public static final String EF_itemgroup_seq = "itemgroup.seq";
    public static final String EF_itemgroup_stepname = "itemgroup.stepname";
    public static final String EF_entry_initconfigmustset = "imic_initentry_items.initconfigmustset";
    public static final String EF_entry_itemenabled = "imic_initentry_items.itemenabled";

    private ImicInitialscheme() {
    }
}
