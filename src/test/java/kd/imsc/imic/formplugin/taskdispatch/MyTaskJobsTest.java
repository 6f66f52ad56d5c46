/*
 * Builds two schemes, their dispatch records and progress units for the signed-in user `me`, then
 * opens imic_mytask and checks its task rows, count labels, tree and filter narrowing, guide
 * launch and Excel export. Rows are compared as "task|org|markstatus" strings. In setUp only the
 * records of `me` with status "1" show up: Count stock for North and for South, and Set buyers.
 * North is marked B because a progress unit exists for the dimension scheme and that org; the
 * other two rows are A. Some tests add records or progress units before opening the form, so the
 * list reflects them.
 */
package kd.imsc.imic.formplugin.taskdispatch;

import static kd.imsc.imic.TestData.row;
import static kd.imsc.imic.TestData.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.Host;

/** The current user's task list on imic_mytask (MyTaskPlugin), its filters, guide and export. */
class MyTaskJobsTest {
    /**
     * Ids of the saved users and orgs; `checker` owns one Set buyers record that must never appear
     * in `me`'s list.
     */
    private long me;
    private long checker;
    private long north;
    private long south;
    private DynamicObject dimScheme;
    private DynamicObject plainScheme;

    @BeforeEach
    void setUp() {
        Host.reset();
        me = save(row("bos_user", "number", "U1", "name", "Me")).getLong("id");
        checker = save(row("bos_user", "number", "U2", "name", "Checker")).getLong("id");
        north = save(row("bos_org", "number", "O1", "name", "North Plant")).getLong("id");
        south = save(row("bos_org", "number", "O2", "name", "South Plant")).getLong("id");
        save(row("bos_devportal_bizcloud", "id", "C1", "number", "scm", "name", "Supply"));
        save(row("bos_devportal_bizapp", "id", "A1", "number", "im", "name", "Stock", "bizcloud", "C1"));
        save(row("bos_devportal_bizapp", "id", "A2", "number", "pbd", "name", "Purchase", "bizcloud", "C1"));
        dimScheme = scheme("S1", "A1", true, "Count stock");
        plainScheme = scheme("S2", "A2", false, "Set buyers");
        // A single record with two orgs yields two rows, North and South, and both list `checker`
        // as their checker in the export.
        dispatch(dimScheme, me, "1", List.of(checker), List.of(north, south));
        dispatch(plainScheme, me, "1", List.of(), List.of());
        dispatch(plainScheme, checker, "1", List.of(), List.of());
        // This status "0" record belongs to `me` but is expected to stay out of the list.
        dispatch(dimScheme, me, "0", List.of(), List.of(north));
        progress(dimScheme, north);
        Host.signIn(me);
    }

    @Test
    void taskListIsWorkedThroughLabelsTreeSearchRefreshAndGuide() {
        FormView v = open();
        assertEquals(List.of("Count stock|North Plant|B", "Count stock|South Plant|A", "Set buyers||A"), rows(v));
        // Counts follow the three rows: 3 in all, 1 done (North, B) and 2 not done.
        assertEquals(List.of("全部（3）个", "已完成（1）个", "未完成（2）个"), labels(v));
        Host.click(v, "unmark");
        assertEquals(List.of("Count stock|South Plant|A", "Set buyers||A"), rows(v));
        // The active filter label is given the theme colour and the others the plain grey.
        assertEquals("themeColor", v.getControlState("unmark").get("fc"));
        assertEquals("#212121", v.getControlState("all").get("fc"));
        Host.click(v, "mark");
        assertEquals(List.of("Count stock|North Plant|B"), rows(v));

        // Tree nodes are keyed by scheme pk, by app id (A1) or by cloud id (C1); "rootNode" brings
        // the whole list back.
        Host.clickTreeNode(v, String.valueOf(plainScheme.getPkValue()));
        assertEquals(List.of("Set buyers||A"), rows(v));
        Host.clickTreeNode(v, "rootNode");
        Host.clickItem(v, "barrefresh");
        assertEquals(3, rows(v).size());
        Host.clickTreeNode(v, "A1");
        assertEquals(List.of("Count stock|North Plant|B", "Count stock|South Plant|A"), rows(v));
        // The second argument is "field#text": the org-name search only narrows the rows the
        // filter map already selected, so the result is the South row.
        Host.filterSearch(v, Map.of("chargeuser.id", List.of(me), "dispatchorg.fbasedataid.id", List.of(south)),
                "dispatchorg.fbasedataid.name#Plant");
        assertEquals(List.of("Count stock|South Plant|A"), rows(v));

        Host.selectRows(v, "taskentry", 0);
        Host.clickItem(v, "toguide");
        FormShowParameter guide = v.getShownForms().get(0);
        assertEquals("imic_initguide", guide.getFormId());
        assertEquals(ShowType.MainNewTabPage, guide.getOpenStyle().getShowType());
        // The guide receives the selected row's org id and scheme pk, and the app's number "im"
        // rather than its id A1.
        assertEquals(south, guide.getCustomParam("dispatchOrgId"));
        assertEquals(dimScheme.getPkValue(), guide.getCustomParam("dispatchSchemeId"));
        assertEquals("im", guide.getCustomParam("initAppId"));
        progress(dimScheme, south);
        // Closing the guide reloads the form; under node A1 both Count stock rows now have
        // progress units, so the counts read 2 / 2 / 0.
        Host.closeChild(v, null);
        assertEquals(List.of("全部（2）个", "已完成（2）个", "未完成（0）个"), labels(v));

        // Searching with only the charge-user filter drops the org narrowing, and cloud C1 holds
        // both apps, so all three rows return.
        Host.filterSearch(v, Map.of("chargeuser.id", List.of(me)));
        Host.clickTreeNode(v, "C1");
        assertEquals(3, rows(v).size());
        // Row 2 is the Set buyers task of app pbd; for it toguide opens srm_init non-modally with
        // isFrom "imic" instead of the guide form.
        Host.selectRows(v, "taskentry", 2);
        Host.clickItem(v, "toguide");
        FormShowParameter srm = v.getShownForms().get(1);
        assertEquals("srm_init", srm.getFormId());
        assertEquals(ShowType.NonModal, srm.getOpenStyle().getShowType());
        assertEquals("imic", srm.getCustomParam("isFrom"));
    }

    @Test
    void selectedAndAllRowsAreExportedAsWorkbook() throws Exception {
        FormView v = open();
        // Selects North (done, with checker and org) and Set buyers (not done, neither).
        Host.selectRows(v, "taskentry", 0, 2);
        Host.clickItem(v, "export");
        List<List<String>> sheet = exported(v);
        assertEquals(List.of("任务下达"), sheet.get(0));
        assertEquals(List.of("请将鼠标移到灰色标题行查看字段录入要求。"), sheet.get(1));
        assertEquals(List.of("*方案编码", "方案名称", "步骤名称", "任务项名称", "任务状态", "检查人.工号", "检查人.姓名",
                "下达组织.编码", "下达组织.名称"), sheet.get(2));
        // The sheet starts with a title row, a hint row and a header row. The Set buyers row has
        // only five cells because its checker and org cells are never written.
        assertEquals(List.of(List.of("S1", "S1", "Step", "Count stock", "已完成", "U2", "Checker", "O1", "North Plant"),
                List.of("S2", "S2", "Step", "Set buyers", "未完成")), sheet.subList(3, sheet.size()));
        Object[] action = v.getClientActions().get(0);
        assertEquals("download", action[0]);
        // The temp file id is the part of the download URL after "id="; its check entry in the
        // imic_mytask sessionless cache must contain the expected value.
        String id = ((String) action[1]).replaceAll(".*id=", "");
        assertTrue(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("imic_mytask")
                .get("TempFileCheckId:" + id).contains("4730fc9f000004ae"));

        // After unmark, the export covers only the rows shown: South is now the not-done Count
        // stock row.
        Host.click(v, "unmark");
        Host.clickItem(v, "allexport");
        sheet = exported(v);
        assertEquals(List.of(List.of("S1", "S1", "Step", "Count stock", "未完成", "U2", "Checker", "O2", "South Plant"),
                List.of("S2", "S2", "Step", "Set buyers", "未完成")), sheet.subList(3, sheet.size()));
        assertEquals(List.of("success: 导出成功", "success: 导出成功"), v.getNotifications());
    }

    @Test
    void exportNeedsSelectedRowsAndRowsToExport() {
        FormView v = open();
        // Nothing is selected, so export only shows a tip and starts no download.
        Host.clickItem(v, "export");
        // No org name contains "East", so the list becomes empty and allexport then has nothing to
        // write.
        Host.filterSearch(v, Map.of("chargeuser.id", List.of(me)), "dispatchorg.fbasedataid.name#East");
        assertTrue(rows(v).isEmpty());
        Host.clickItem(v, "allexport");
        assertEquals(List.of("tip: 请先选择分录行。", "tip: 未找到可导出数据"), v.getNotifications());
        assertTrue(v.getClientActions().isEmpty());
    }

    @Test
    void nonDimensionTaskIsMarkedByAnyUnitDimensionRowsOnlyByTheirOrg() {
        // Progress units with no org: the non-dimension Set buyers row is marked B by one, but the
        // dimension rows stay as they were, since they match only their own org.
        progress(plainScheme, null);
        progress(dimScheme, null);
        assertEquals(List.of("Count stock|North Plant|B", "Count stock|South Plant|A", "Set buyers||B"), rows(open()));
    }

    @Test
    void recordWithoutTaskOrgListedTwiceAndSchemeWithoutAppDoNotStopTheList() {
        save(row("imic_initialscheme", "number", "S3", "name", "S3", "enable", "1"));
        // A record with neither a task nor an org must not break loading; it adds no row.
        save(row("imic_taskdispatchrecord", "initscheme", dimScheme.getPkValue(), "bizapp", "A1", "chargeuser", me,
                "dispatchstatus", "1"));
        dispatch(plainScheme, me, "1", List.of(), List.of());
        // The same org listed twice gives one South row, and the duplicate Set buyers dispatch
        // adds a second Set buyers row; rows from these newer records come after the older ones.
        dispatch(dimScheme, me, "1", List.of(), List.of(south, south));
        assertEquals(List.of("Count stock|North Plant|B", "Count stock|South Plant|A", "Set buyers||A", "Set buyers||A",
                "Count stock|South Plant|A"), rows(open()));
    }

    @Test
    void filterContainerLocksChargeUserAndOrgNameNarrowsTheRecordsOrgs() {
        FormView v = open();
        // The filter container's first column locks chargeuser.id to `me` as a required condition,
        // and its F7 is filtered to that single user.
        assertEquals("chargeuser.id=" + me + " must []", ((List<?>) v.getControlState("filtercontainerap").get("columns")).get(0).toString());
        ListShowParameter f7 = Host.openFilterF7(v, "chargeuser.id");
        assertEquals("bos_user", f7.getBillFormId());
        assertEquals("[{\"p\":\"id\",\"c\":\"=\",\"v\":" + me + ",\"n\":[]}]", f7.getListFilterParameter().toString());

        Host.filterSearch(v, Map.of(), "dispatchorg.fbasedataid.name#South");
        assertEquals(List.of("Count stock|South Plant|A"), rows(v));
        // Several search fields are comma-separated before "#"; "Step" matches every row's step
        // name, so all three rows stay.
        Host.filterSearch(v, Map.of(), "stepname,dispatchorg.fbasedataid.name#North");
        assertEquals(List.of("Count stock|North Plant|B"), rows(v));
        Host.filterSearch(v, Map.of(), "stepname,dispatchorg.fbasedataid.name#Step");
        assertEquals(3, rows(v).size());
    }

    private FormView open() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("imic_mytask");
        return Host.open(p);
    }

    private static List<String> rows(FormView v) {
        List<String> out = new ArrayList<>();
        for (DynamicObject r : v.getModel().getEntryEntity("taskentry")) {
            DynamicObject org = r.getDynamicObject("dispatchorg");
            // Rows without an org leave the middle part empty, as in "Set buyers||A".
            out.add(r.getDynamicObject("inittask").getString("itemname") + "|" + (org == null ? "" : org.getString("name"))
                    + "|" + r.getString("markstatus"));
        }
        return out;
    }

    private static List<Object> labels(FormView v) {
        return List.of(v.getControlState("all").get("text"), v.getControlState("mark").get("text"),
                v.getControlState("unmark").get("text"));
    }

    /** Cells of the latest downloaded workbook, row by row. */
    private static List<List<String>> exported(FormView v) throws Exception {
        // Reads the URL from the last client action, so after two exports this returns the second
        // workbook.
        String url = (String) v.getClientActions().get(v.getClientActions().size() - 1)[1];
        List<List<String>> out = new ArrayList<>();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            XSSFSheet sheet = book.getSheetAt(0);
            for (Row row : sheet) {
                List<String> cells = new ArrayList<>();
                for (Cell cell : row) {
                    // Every written cell is text, so the string getter is used for all of them.
                    cells.add(cell.getStringCellValue());
                }
                out.add(cells);
            }
        }
        return out;
    }

    /**
     * A scheme with one step named "Step" and one task; the saved object is returned so that ids
     * of the step and task can be read.
     */
    private DynamicObject scheme(String number, String app, boolean dimension, String task) {
        DynamicObject scheme = row("imic_initialscheme", "number", number, "name", number, "bizapp", app, "enable", "1",
                "usedimension", dimension);
        DynamicObject step = scheme.getDynamicObjectCollection("itemgroup").addNew();
        step.set("stepname", "Step");
        step.getDynamicObjectCollection("imic_initentry_items").addNew().set("itemname", task);
        return save(scheme);
    }

    /**
     * Id of the only task of the scheme's first step.
     */
    private static long taskOf(DynamicObject scheme) {
        return scheme.getDynamicObjectCollection("itemgroup").get(0).getDynamicObjectCollection("imic_initentry_items")
                .get(0).getLong("id");
    }

    private void dispatch(DynamicObject scheme, long user, String status, List<Long> checkers, List<Long> orgs) {
        DynamicObject step = scheme.getDynamicObjectCollection("itemgroup").get(0);
        // The bizapp is copied from the scheme's bizapp_id, so records of the scheme with no app
        // carry no app either.
        save(row("imic_taskdispatchrecord", "initscheme", scheme.getPkValue(), "bizapp", scheme.get("bizapp_id"),
                "stepid", step.getPkValue(), "stepname", "Step", "inittask", taskOf(scheme), "chargeuser", user,
                "checkuser", checkers.toArray(), "dispatchorg", orgs.toArray(), "dispatchstatus", status));
    }

    private void progress(DynamicObject scheme, Long org) {
        // With a null org the dimension becomes the string "null", because String.valueOf(Object)
        // turns null into that text.
        save(row("imic_progressunit", "initialscheme", scheme.getPkValue(), "initialschemeentryid", taskOf(scheme),
                "org", org, "dimension", String.valueOf(org)));
    }
}
