/*
 * Holds the string keys shared by the task dispatch code: entity numbers, field names, fixed
 * status values, filter labels, and control, operation and front-end parameter keys. Dispatch
 * status is stored as "1" for assigned and "0" for not assigned, and mark status as "A" and "B",
 * as in MarkStatusEnum. The values are compile-time constants, which Java copies into each calling
 * class when it is compiled, so a changed value takes effect only once those classes are rebuilt.
 */
package kd.imsc.imic.common.taskdispatch;

/**
 * Contains only static constants, so no instance of it is ever needed.
 */
public class TaskDispatchConst {

    //分配记录
    public static final String IMIC_TASKDISPATCHRECORD = "imic_taskdispatchrecord";
    //初始办公树
    public static final String IMIC_TASKDISPATCHTREELIST = "imic_taskdispatchtreelist";
    //分配任务界面
    public static final String IMIC_TASKDISPATCH = "imic_taskdispatch";
    //未分配到的组织
    public static final String IMIC_UNDISPATCHORG = "imic_undispatchorg_new";
    //待分配方案子表
    public static final String IMIC_UNDISPATCHLISTF7 = "imic_undispatchlistf7";
    //校核结果模型imic_checkresultrecord
    public static final String IMIC_CHECKRESULTRECORD = "imic_checkresultrecord";
    /**
     * fields
     */
    //id
    public static final String ID = "id";
    //初始化方案
    public static final String INITSCHEME = "initscheme";
    /**
     * Joins the parts with a dot, giving "initscheme.id".
     */
    public static final String INITSCHEME_ID = String.join(".", INITSCHEME, ID);
    //业务环节
    public static final String STEPID = "stepid";
    //业务环节名称
    public static final String STEPNAME = "stepname";
    //关联基础任务实体 下拉框
    public static final String INITTASK = "inittask";
    /**
     * Gives "inittask.id" in the same way.
     */
    public static final String INITTASK_ID = String.join(".", INITTASK, ID);
    //任务处理人 下拉框
    public static final String CHARGEUSER = "chargeuser";
    /**
     * Gives "chargeuser.id"; CHARGE_USERID below is a different key, "chargeuserid", with no dot.
     */
    public static final String CHARGEUSER_ID = String.join(".", CHARGEUSER, ID);
    //校核人 人员分类下拉框 可多选
    public static final String CHECKUSER = "checkuser";
    //分配的组织 基础资料下拉框
    public static final String DISPATCHORG = "dispatchorg";
    //去分配分配给组织的tag 文本框
    public static final String UNDISPATCHORG_TAG = "undispatchorg_tag";
    //未分配的组织 基础资料下拉框 可多选
    public static final String UNDISPATCHORG = "undispatchorg";
    //CHECKRESULT 是否复核
    public static final String CHECKRESULT = "checkresult";
    //DISPATCHSTATUS 分配状态
    public static final String DISPATCHSTATUS = "dispatchstatus";
    //BIZAPP 应用
    public static final String BIZAPP = "bizapp";
    //BIZCLOUD 云
    public static final String BIZCLOUD = "bizcloud";

    //顶级vectorclose
    public static final String VECTOR_CLOSE = "vectorclose";
    //所有组织数量
    public static final String ALLTASKSIZE = "alltasksize";
    //已分配组织数量
    public static final String DISPATCHTASKSIZE = "dispatchtasksize";
    //已分配组织数量提示
    public static final String DISPATCHTASKTIP = "dispatchtasktip";
    //未分配组织数量
    public static final String UNDISPATCHTASKSIZE = "undispatchtasksize";
    //未分配组织数量提示
    public static final String UNDISPATCHTASKTIP = "undispatchtasktip";
    //任务卡片分录
    public static final String TASKCARDENTRY = "taskentry";
    /**
     * 静态值
     */
    //已分配
    public static final String DISPATCHED = "1";
    //未分配
    public static final String UNDISPATCHED = "0";
    //未标注
    public static final String UNMARK = "A";
    //已标注
    public static final String MARK = "B";
    /**
     * Has the same text as LABEL_ALL, so a value compared with either constant gives the same
     * result.
     */
    public static final String ALL = "all";
    //所有 标签值
    public static final String LABEL_ALL = "all";
    //已标注的 标签值
    public static final String LABEL_MARK = "mark";
    //未标注的 标签值
    public static final String LABEL_UNMARK = "unmark";
    /**
     * controls key
     **/
    //树容器
    public static final String CTRL_TREEVIEW = "treeview";

    /**
     * operation key
     **/
    //单击操作  分配
    public static final String OP_TODISPATCH = "todispatch";
    //单击操作  引导
    public static final String OP_TOGUIDE = "toguide";
    //单击操作  记录
    public static final String OP_TODISPATCHRECORD = "todispatchrecord";
    //表头批量设置负责人 batchsetcharge
    public static final String OP_BATCHSETCHARGE = "batchsetcharge";
    //表头批量设置校核人 batchsetcheck
    public static final String OP_BATCHSETCHECK = "batchsetcheck";
    //机构分配界面-标注功能通用 orgdispatch
    public static final String OP_ORGDISPATCH = "orgdispatch";
    //保存
    public static final String OP_SAVE = "save";
    //导出
    public static final String OP_EXPORT = "export";
    //全部导出
    public static final String OP_ALLEXPORT = "allexport";

    //标注 方案id
    public static final String SCHEMEID = "schemeid";
    /**
     * Further keys without a description; each value is the lower-case form of its constant's
     * name, for example BAR_REFRESH is "barrefresh".
     */
    public static final String ORGDISTRIBUTION = "orgdistribution";
    public static final String TBMAIN = "tbmain";
    public static final String BAR_CLOSE = "barclose";
    public static final String BAR_REFRESH = "barrefresh";
    public static final String BAR_SAVE = "barsave";
    public static final String BTN_APPLYOTHERUSER = "applyotheruser";

    //设置参数到前台时的key
    public static final String CHARGE_USERID = "chargeuserid";
    /**
     * Key under which a mark status is passed on; the values it carries are the codes UNMARK "A"
     * and MARK "B" defined above.
     */
    public static final String MARKSTATUS = "markstatus";

    //保存类型
    public static final String SAVETYPE = "savetype";
    //手动
    public static final String MANUAL = "manual";

    public static final String BILL_LIST_AP = "billlistap";

    //所有组织都分配完成
    public static final String ISDISPATCHALLORG = "isdispatchallorg";
    /**
     * This key is in camel case, unlike the lower-case keys above; BLACK_COLOR is a six-digit hex
     * colour string with a leading hash.
     */
    public static final String THEME_COLOR = "themeColor";
    public static final String BLACK_COLOR = "#212121";

}
