/*
 * Drives the initial scheme tree list through the Host stub. Each test starts from a reset host
 * seeded with two users, two clouds holding three apps, a bos_org dimension entity, view type 7,
 * view schema 8 and four orgs. Tests build schemes with scheme(), open the list with openList(),
 * select rows and click toolbar items. They then assert on the newest notification, confirm
 * messages, shown forms, tree and list control state, and stored rows. Notifications are read as
 * text with a kind prefix such as "tip: ", "success: " or "error: ".
 */
package kd.imsc.imic.formplugin.initialscheme;

import static kd.imsc.imic.TestData.row;
import static kd.imsc.imic.TestData.save;
import static kd.imsc.imic.TestData.step;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;
import kd.imsc.imic.TestData;

/** The initial scheme tree list (InitialSchemeListPlugin on bos_treelist of imic_initialscheme). */
class InitialSchemeListJobsTest {

    /**
     * Bill form id given to openList, and the entity that load reads when checking a scheme's
     * enable flag.
     */
    private static final String SCHEME = "imic_initialscheme";
    /**
     * Text that must start the tip of each single-row operation when more than one row is
     * selected.
     */
    private static final String ONE_ROW = "只能选择一条数据";

    @BeforeEach
    void setUp() {
        // Clears stored rows and view state so tests do not share data; it must run before any
        // save in the test.
        Host.reset();
        save(row("bos_user", "id", 1L, "number", "u1", "name", "Alice"));
        save(row("bos_user", "id", 2L, "number", "u2", "name", "Bob"));
        // User 1 is the signed-in user for every test, except where
        // previewDispatchAndRecordsFromTheList switches to user 2 for a while.
        Host.signIn(1L);
        save(row("perm_userperm", "user", 1L, "org", 0L));
        save(row("bos_devportal_bizcloud", "id", "C1", "number", "c1", "name", "Cloud 1", "seq", 1));
        save(row("bos_devportal_bizcloud", "id", "C2", "number", "c2", "name", "Cloud 2", "seq", 2));
        save(row("bos_devportal_bizapp", "id", "APP1", "number", "app1", "name", "App 1", "bizcloud", "C1", "seq", 1));
        save(row("bos_devportal_bizapp", "id", "APP2", "number", "app2", "name", "App 2", "bizcloud", "C1", "seq", 2));
        save(row("bos_devportal_bizapp", "id", "APP3", "number", "app3", "name", "Other", "bizcloud", "C2", "seq", 3));
        // Registers bos_org as an entity, so scheme() can use it as the dimension type of
        // dimension schemes.
        save(row("bos_entityobject", "id", "bos_org", "number", "bos_org", "name", "Org"));
        save(row("bos_org_viewtype", "id", 7L, "fnumber", "01", "name", "Admin"));
        save(row("bos_org_viewschema", "id", 8L, "number", "01", "name", "Admin"));
        // Orgs 100 to 300 get a structure row in view schema 8 and org 400 gets none, so 400 is
        // never among the orgs offered by the allot F7.
        org(100L, "Org A", true);
        org(200L, "Org B", true);
        org(300L, "Org C", true);
        org(400L, "Org D", false);
    }

    // ---- app tree

    @Test
    void appTreeSearchNodeAndRowClicks() {
        // Three enabled plain schemes, one per app, so both clouds have rows under them.
        DynamicObject s1 = scheme("S1", "APP1", true, false, false);
        DynamicObject s2 = scheme("S2", "APP2", true, false, false);
        DynamicObject s3 = scheme("S3", "APP3", true, false, false);
        FormView v = openList();
        TreeNode root = tree(v);
        // Clouds come in seq order, each holding its apps as name(id).
        assertEquals("[Cloud 1(C1)[App 1(APP1), App 2(APP2)], Cloud 2(C2)[Other(APP3)]]", root.getChildren().toString());

        // Repeating the same search steps through the matching nodes and wraps: APP1, APP2, then
        // APP1 again, because APP3's name "Other" does not contain "App".
        Host.search(v, "App");
        assertEquals("APP1", focus(v));
        Host.search(v, "App");
        assertEquals("APP2", focus(v));
        Host.search(v, "App");
        assertEquals("APP1", focus(v));
        // With no match, a tip naming the searched text is shown.
        Host.search(v, "nothing");
        assertTrue(last(v).startsWith("tip: ") && last(v).contains("nothing"), last(v));

        // A cloud node lists schemes of all its apps, and an app node narrows the list to that
        // app; the cloud case compares sets because row order is not fixed there.
        Host.clickTreeNode(v, "C1");
        assertEquals(Set.of(s1.getPkValue(), s2.getPkValue()), Set.copyOf(rows(v)));
        Host.clickTreeNode(v, "APP2");
        assertEquals(List.of(s2.getPkValue()), rows(v));

        // Selecting a row moves tree focus and the current node to that row's app, so a new bill
        // opened next gets bizapp APP3 as a custom param.
        Host.selectListRows(v, s3.getPkValue());
        assertEquals("APP3", focus(v));
        assertEquals("APP3", v.getTreeModel().getCurrentNodeId());
        FormView created = Host.openBill(v, null);
        assertEquals(OperationStatus.ADDNEW, created.getFormShowParameter().getStatus());
        assertEquals("APP3", created.getFormShowParameter().getCustomParam("bizapp"));
        // With the cloud C2 as current node, opening an existing scheme gives VIEW status and no
        // bizapp param.
        Host.clickTreeNode(v, "C2");
        FormView opened = Host.openBill(v, s3.getPkValue());
        assertEquals(OperationStatus.VIEW, opened.getFormShowParameter().getStatus());
        assertNull(opened.getFormShowParameter().getCustomParam("bizapp"));

        // The filter F7 on bizapp.id lists apps; APPX, saved with type "2", is left out of the
        // offered rows.
        ListShowParameter f7 = Host.openFilterF7(v, "bizapp.id");
        assertEquals("bos_devportal_bizapp", f7.getBillFormId());
        save(row("bos_devportal_bizapp", "id", "APPX", "number", "x", "name", "X", "bizcloud", "C2", "seq", 4, "type", "2"));
        assertEquals(List.of("APP1", "APP2", "APP3"), TestData.offered("bos_devportal_bizapp", f7));

        // Refresh rebuilds the tree from stored apps: APPX and APP4 appear under C2 after APP3 in
        // seq order, there are still two clouds, and the list selection is cleared, so search can
        // then find the new node.
        save(row("bos_devportal_bizapp", "id", "APP4", "number", "app4", "name", "New app", "bizcloud", "C2", "seq", 5));
        Host.clickItem(v, "tblrefresh");
        assertEquals("[Other(APP3), X(APPX), New app(APP4)]", tree(v).getTreeNode("C2").getChildren().toString());
        assertEquals(2, tree(v).getChildren().size());
        assertTrue(v.getControlState("billlistap").get("selected") == null);
        Host.search(v, "New");
        assertEquals("APP4", focus(v));
    }

    // ---- allot dimension

    @Test
    void allotDimensionWritesRecordsAndRecomputesDispatchStatus() {
        // Both schemes are dimension schemes on APP1; SX holds org 300, SD holds org 100, and SD's
        // dispatch record has status "1" for org 100.
        DynamicObject sd = scheme("SD", "APP1", true, true, false);
        DynamicObject sx = scheme("SX", "APP1", true, true, false);
        assign(sx, 300L);
        assign(sd, 100L);
        DynamicObject record = dispatch(sd, "1", 100L);
        FormView v = openList();
        Host.selectListRows(v, sd.getPkValue());
        Host.clickItem(v, "allotdimensionality");
        // The F7 is a multi-select bos_listf7 on bos_org, preselected with SD's org 100. It offers
        // 100 and 200 only, because 300 is held by SX and 400 is outside view 8.
        ListShowParameter f7 = (ListShowParameter) v.getOpenChild();
        assertEquals("bos_listf7", f7.getFormId());
        assertEquals("bos_org", f7.getBillFormId());
        assertTrue(f7.isMultiSelect());
        assertEquals(List.of(100L), f7.getListSelectedRowCollection().stream().map(ListSelectedRow::getPrimaryKeyValue).toList());
        assertEquals(List.of(100L, 200L), TestData.offered("bos_org", f7));

        // Returning 100 and 200 adds the assign record for 200, leaves SX's 300 alone, and sets
        // SD's dispatch record status from "1" to "0".
        Host.closeChild(v, selection(100L, 200L));
        assertEquals("success: 分配成功", last(v));
        assertEquals(Set.of("100", "200"), assigned(sd));
        assertEquals(Set.of("300"), assigned(sx));
        assertEquals("0", load("imic_taskdispatchrecord", record.getPkValue()).getString("dispatchstatus"));
    }

    @Test
    void allotIsRefusedForAnotherEnabledSharedSchemeAndForADimensionWithoutListForm() {
        // SHARED is an enabled all-use scheme in the same app, so allotting for SD is refused with
        // a tip naming the app and SHARED, and no F7 opens.
        DynamicObject sd = scheme("SD", "APP1", true, true, false);
        scheme("SHARED", "APP1", true, true, true);
        FormView v = openList();
        Host.selectListRows(v, sd.getPkValue());
        Host.clickItem(v, "allotdimensionality");
        assertTrue(last(v).startsWith("tip: App 1") && last(v).contains("SHARED"), last(v));
        assertNull(v.getOpenChild());

        // SP's dimension type is switched to imic_pageparam and saved again; allotting it must be
        // refused with the dimension-type tip and no F7.
        save(row("bos_entityobject", "id", "imic_pageparam", "number", "imic_pageparam", "name", "Page"));
        DynamicObject sp = scheme("SP", "APP2", false, true, false);
        sp.set("dimensiontype", "imic_pageparam");
        save(sp);
        Host.selectListRows(v, sp.getPkValue());
        Host.clickItem(v, "allotdimensionality");
        assertTrue(last(v).contains("维度类型配置错误"), last(v));
        assertNull(v.getOpenChild());
    }

    @Test
    void allotClashOnReturnWritesNothing() {
        DynamicObject sd = scheme("SD", "APP1", true, true, false);
        DynamicObject sx = scheme("SX", "APP1", true, true, false);
        FormView v = openList();
        Host.selectListRows(v, sd.getPkValue());
        Host.clickItem(v, "allotdimensionality");
        assign(sx, 200L);
        Host.closeChild(v, selection(100L, 200L));
        assertTrue(last(v).contains("初始化分配记录发生变化"), last(v));
        assertEquals(Set.of(), assigned(sd));
    }

    @Test
    void cancelledDimensionsWithRecordsAskFirstAndYesRemovesTheirRecords() {
        // SD holds orgs 100 and 200, with a progress unit for 200, one dispatch record with status
        // "0" for both orgs, and a check result for each org.
        DynamicObject sd = scheme("SD", "APP1", true, true, false);
        long task = taskId(sd);
        assign(sd, 100L);
        assign(sd, 200L);
        save(row("imic_progressunit", "initialscheme", sd.getPkValue(), "initialschemeentryid", task, "dimension", "200", "org", 200L));
        DynamicObject record = dispatch(sd, "0", 100L, 200L);
        save(row("imic_checkresultrecord", "initscheme", sd.getPkValue(), "inittask", task, "dispatchorg", 200L, "checkresult", "1"));
        save(row("imic_checkresultrecord", "initscheme", sd.getPkValue(), "inittask", task, "dispatchorg", 100L, "checkresult", "1"));
        FormView v = openList();
        Host.selectListRows(v, sd.getPkValue());

        Host.clickItem(v, "allotdimensionality");
        // Returning only 100 cancels 200, which has records, so a confirm naming Org B is raised.
        // Answering no leaves both assign records and the progress unit.
        Host.closeChild(v, selection(100L));
        assertTrue(v.getConfirmMessage().contains("[Org B]"), v.getConfirmMessage());
        Host.answerConfirm(v, false);
        assertEquals(Set.of("100", "200"), assigned(sd));
        assertEquals(1, count("imic_progressunit", sd));

        Host.clickItem(v, "allotdimensionality");
        Host.closeChild(v, selection(100L));
        // Answering yes keeps only org 100. It deletes the progress unit for 200, cuts the
        // dispatch record's orgs to 100 with status "1", and removes the check result for 200.
        Host.answerConfirm(v, true);
        assertEquals("success: 分配成功", last(v));
        assertEquals(Set.of("100"), assigned(sd));
        assertEquals(0, count("imic_progressunit", sd));
        DynamicObject stored = load("imic_taskdispatchrecord", record.getPkValue());
        assertEquals(List.of(100L), stored.getDynamicObjectCollection("dispatchorg").stream().map(o -> o.getLong("fbasedataid_id")).toList());
        assertEquals("1", stored.getString("dispatchstatus"));
        assertEquals(List.of(100L), QueryServiceHelper.query("imic_checkresultrecord", "dispatchorg",
                new QFilter("initscheme", "=", sd.getPkValue()).toArray()).stream().map(o -> o.getLong("dispatchorg")).toList());
    }

    @Test
    void singleRowOperationsRefuseMoreThanOneRow() {
        // Two rows are selected, so each of the six items must refuse with the one-row tip. That
        // gives exactly six notifications and no shown form, and A is still disabled after
        // "enable".
        DynamicObject a = scheme("A", "APP1", false, true, false);
        DynamicObject b = scheme("B", "APP2", false, false, false);
        FormView v = openList();
        Host.selectListRows(v, a.getPkValue(), b.getPkValue());
        for (String op : List.of("allotdimensionality", "viewpro", "preview", "todispatch", "todispatchrecord", "enable")) {
            Host.clickItem(v, op);
            assertTrue(last(v).startsWith("tip: " + ONE_ROW), op + ": " + last(v));
        }
        assertEquals(6, v.getNotifications().size());
        assertTrue(v.getShownForms().isEmpty());
        assertEquals("0", load(SCHEME, a.getPkValue()).getString("enable"));
    }

    // ---- view progress

    @Test
    void viewProgressOpensTheReportWithItsFilters() {
        // viewpro opens the imic_initprogress report, passing the scheme id as a custom param and
        // setting filter items keyed by name.
        DynamicObject sd = scheme("SD", "APP1", true, true, false);
        FormView v = openList();
        Host.selectListRows(v, sd.getPkValue());
        Host.clickItem(v, "viewpro");
        ReportShowParameter p = (ReportShowParameter) v.getShownForms().get(0);
        assertEquals("imic_initprogress", p.getFormId());
        assertEquals(sd.getPkValue(), p.getCustomParam("selectSchemeId"));
        FilterInfo filter = p.getQueryParam().getFilter();
        // Collectors.toMap throws on a duplicate key, so a repeated filter item also fails this
        // test.
        Map<String, Object> items = filter.getFilterItems().stream().collect(Collectors.toMap(i -> (String) i[0], i -> i[1]));
        assertEquals(sd.getPkValue(), ((DynamicObject) items.get("schemefiltercolum")).getPkValue());
        assertEquals("APP1", ((DynamicObject) items.get("bizappfiltercolum")).getPkValue());
        // Rate bounds are 0 and 100. The org view types join to "01", the fnumber of view type 7
        // that scheme() sets on dimension schemes.
        assertEquals(0, items.get("rategtfiltercolumn"));
        assertEquals(100, items.get("rateltfiltercolumn"));
        assertEquals("01", ((List<?>) items.get("mulorgviewtypeculomn")).stream()
                .map(o -> ((DynamicObject) o).getDynamicObject("fbasedataid").getString("fnumber")).collect(Collectors.joining()));
    }

    // ---- preview, task dispatch, dispatch records

    @Test
    void previewDispatchAndRecordsFromTheList() {
        // OFF is disabled: todispatch refuses with the disabled tip, and todispatchrecord with the
        // no-record tip because none is saved. Preview still opens with initSchemeId.
        DynamicObject on = scheme("ON", "APP1", true, false, false);
        DynamicObject off = scheme("OFF", "APP2", false, false, false);
        FormView v = openList();
        Host.selectListRows(v, off.getPkValue());
        Host.clickItem(v, "todispatch");
        assertTrue(last(v).contains("方案已被禁用"), last(v));
        Host.clickItem(v, "todispatchrecord");
        assertTrue(last(v).contains("没有任务下达记录"), last(v));
        Host.clickItem(v, "preview");
        FormShowParameter preview = v.getShownForms().get(0);
        assertEquals("imic_initguide_preview", preview.getFormId());
        assertEquals(off.getPkValue(), preview.getCustomParam("initSchemeId"));

        // A dispatch record with no orgs is enough for todispatchrecord to open the dispatch tree
        // list, as the second shown form.
        dispatch(on, "1");
        Host.selectListRows(v, on.getPkValue());
        Host.clickItem(v, "todispatchrecord");
        ListShowParameter records = (ListShowParameter) v.getShownForms().get(1);
        assertEquals("imic_taskdispatchtreelist", records.getFormId());
        assertEquals(on.getPkValue(), records.getCustomParam("schemeid"));

        // User 2 opens task dispatch first. When user 1 then tries, an error starting with user
        // 2's name is shown and no third form opens.
        Host.signIn(2L);
        FormView bob = openList();
        Host.selectListRows(bob, on.getPkValue());
        Host.clickItem(bob, "todispatch");
        assertEquals("imic_taskdispatch", bob.getShownForms().get(0).getFormId());
        Host.signIn(1L);
        Host.clickItem(v, "todispatch");
        assertTrue(last(v).startsWith("error: Bob"), last(v));
        assertEquals(2, v.getShownForms().size());
    }

    // ---- reset progress

    @Test
    void resetDeletesTheProgressUnitsOfTheSelectedSchemesOnYes() {
        DynamicObject a = scheme("A", "APP1", true, false, false);
        DynamicObject b = scheme("B", "APP2", true, false, false);
        DynamicObject c = scheme("C", "APP3", true, false, false);
        // Each scheme gets one progress unit, so the unselected C shows that reset touches only
        // selected schemes.
        for (DynamicObject s : List.of(a, b, c)) {
            save(row("imic_progressunit", "initialscheme", s.getPkValue(), "initialschemeentryid", taskId(s), "dimension", "0"));
        }
        FormView v = openList();
        Host.selectListRows(v, a.getPkValue(), b.getPkValue());
        Host.clickItem(v, "resetsetting");
        // Answering no deletes nothing; answering yes deletes the units of A and B and keeps C's
        // unit.
        Host.answerConfirm(v, false);
        assertEquals(1, count("imic_progressunit", a));
        Host.clickItem(v, "resetsetting");
        Host.answerConfirm(v, true);
        assertEquals("success: 重置成功", last(v));
        assertEquals(List.of(0, 0, 1), List.of(count("imic_progressunit", a), count("imic_progressunit", b), count("imic_progressunit", c)));
    }

    // ---- enable

    @Test
    void enableFromTheList() {
        DynamicObject on = scheme("ON", "APP1", true, false, false);
        DynamicObject off = scheme("OFF", "APP1", false, false, false);
        FormView v = openList();
        Host.selectListRows(v, on.getPkValue());
        // Enabling an already enabled scheme gives a tip and raises no confirm.
        Host.clickItem(v, "enable");
        assertTrue(last(v).contains("数据已为可用状态"), last(v));

        Host.selectListRows(v, off.getPkValue());
        Host.clickItem(v, "enable");
        // OFF is in the same app as ON, so the confirm warns that other schemes there will be
        // disabled. Nothing is stored until yes, which sets OFF to "1" and ON to "0".
        assertTrue(v.getConfirmMessage().contains("将禁用当前应用下其他初始化方案"));
        assertEquals("0", load(SCHEME, off.getPkValue()).getString("enable"));
        Host.answerConfirm(v, true);
        assertEquals("success: 启用成功", last(v));
        assertEquals("1", load(SCHEME, off.getPkValue()).getString("enable"));
        assertEquals("0", load(SCHEME, on.getPkValue()).getString("enable"));
    }

    @Test
    void enableIsRefusedByTheValidator() {
        // PLAIN is an enabled non-dimension scheme in APP1. Enabling the dimension scheme DIM
        // fails with an error naming the app and PLAIN, and DIM stays "0".
        scheme("PLAIN", "APP1", true, false, false);
        DynamicObject dim = scheme("DIM", "APP1", false, true, false);
        FormView v = openList();
        Host.selectListRows(v, dim.getPkValue());
        Host.clickItem(v, "enable");
        assertTrue(last(v).startsWith("error: ") && last(v).contains("App 1") && last(v).contains("[PLAIN]"), last(v));
        assertEquals("0", load(SCHEME, dim.getPkValue()).getString("enable"));
    }

    // ---- delete

    @Test
    void deleteConfirmsForSchemesWithRecords() {
        // USED has an assign record and a dispatch record; FREE and ALONE have neither.
        DynamicObject used = scheme("USED", "APP1", true, true, false);
        DynamicObject free = scheme("FREE", "APP2", false, false, false);
        DynamicObject alone = scheme("ALONE", "APP3", false, false, false);
        assign(used, 100L);
        dispatch(used, "1", 100L);
        FormView v = openList();
        Host.selectListRows(v, alone.getPkValue());
        // A scheme without records is deleted at once, with no confirm.
        Host.clickItem(v, "delete");
        assertNull(v.getConfirmMessage());
        assertNull(load(SCHEME, alone.getPkValue()));

        Host.selectListRows(v, used.getPkValue(), free.getPkValue());
        Host.clickItem(v, "delete");
        // In a mixed selection the confirm names only USED. No keeps both schemes; yes deletes
        // both together with USED's assign and dispatch records.
        assertTrue(v.getConfirmMessage().contains("[USED]"), v.getConfirmMessage());
        Host.answerConfirm(v, false);
        assertTrue(load(SCHEME, used.getPkValue()) != null && load(SCHEME, free.getPkValue()) != null);
        Host.clickItem(v, "delete");
        Host.answerConfirm(v, true);
        assertEquals("success: 删除成功", last(v));
        assertNull(load(SCHEME, used.getPkValue()));
        assertNull(load(SCHEME, free.getPkValue()));
        assertEquals(0, count("imic_assignrecord", used));
        assertFalse(QueryServiceHelper.exists("imic_taskdispatchrecord", new QFilter("initscheme", "=", used.getPkValue()).toArray()));
    }

    // ---- fixture

    private static FormView openList() {
        // The tree list form hosting the scheme list, with the scheme entity as its bill form.
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_treelist");
        p.setBillFormId(SCHEME);
        return Host.open(p);
    }

    /**
     * enable is stored as the string "1" or "0". Dimension schemes get bos_org as type and view
     * type 7. Every scheme gets one step with one task, which taskId reads; the saved object is
     * returned so getPkValue works.
     */
    private static DynamicObject scheme(String number, String app, boolean enable, boolean dimension, boolean allUse) {
        DynamicObject s = row(SCHEME, "number", number, "name", number, "bizapp", app, "enable", enable ? "1" : "0",
                "usedimension", dimension, "isalluse", allUse);
        if (dimension) {
            s.set("dimensiontype", "bos_org");
            s.set("mulorgviewtype", new Object[] {7L});
        }
        step(s, "Step 1", "Task 1", true);
        return save(s);
    }

    private static long taskId(DynamicObject scheme) {
        // Reads the first task of the first item group, which holds because scheme() adds exactly
        // one step with one task.
        return scheme.getDynamicObjectCollection("itemgroup").get(0).getDynamicObjectCollection("imic_initentry_items").get(0).getLong("id");
    }

    private static void org(long id, String name, boolean inView) {
        DynamicObject org = row("bos_org", "id", id, "number", name, "name", name);
        if (inView) {
            // A structure row pointing at view schema 8 puts the org into that view.
            org.getDynamicObjectCollection("structure").addNew().set("view", 8L);
        }
        save(org);
    }

    private static void assign(DynamicObject scheme, long org) {
        // dimension stores the org id as a string, which assigned() returns and tests compare with
        // "100" and so on.
        save(row("imic_assignrecord", "initialscheme", scheme.getPkValue(), "org", org, "dimension", String.valueOf(org)));
    }

    private static DynamicObject dispatch(DynamicObject scheme, String status, Object... orgs) {
        // The orgs varargs fill the multi-valued dispatchorg field; an empty call stores a record
        // with no orgs. chargeuser is always user 1.
        return save(row("imic_taskdispatchrecord", "initscheme", scheme.getPkValue(), "bizapp", scheme.get("bizapp_id"),
                "inittask", taskId(scheme), "chargeuser", 1L, "dispatchorg", orgs, "dispatchstatus", status));
    }

    private static Set<String> assigned(DynamicObject scheme) {
        // Returns a set, so the order and duplicates of assign records are ignored.
        return QueryServiceHelper.query("imic_assignrecord", "dimension", new QFilter("initialscheme", "=", scheme.getPkValue()).toArray())
                .stream().map(r -> r.getString("dimension")).collect(Collectors.toSet());
    }

    private static int count(String entity, DynamicObject scheme) {
        // Counts the rows whose initialscheme field matches, so it only suits entities using that
        // field name, such as progress units and assign records.
        return QueryServiceHelper.query(entity, "id", new QFilter("initialscheme", "=", scheme.getPkValue()).toArray()).size();
    }

    /**
     * Builds the F7 return value that Host.closeChild hands back to the list.
     */
    private static ListSelectedRowCollection selection(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private static TreeNode tree(FormView v) {
        // The root tree node is kept under key "0" in the treeview's nodes map.
        return ((Map<String, TreeNode>) v.getControlState("treeview").get("nodes")).get("0");
    }

    private static Object focus(FormView v) {
        return v.getControlState("treeview").get("focus");
    }

    @SuppressWarnings("unchecked")
    private static List<Object> rows(FormView v) {
        return (List<Object>) v.getControlState("billlistap").get("rows");
    }

    private static String last(FormView v) {
        List<String> n = v.getNotifications();
        // Gives an empty string when there are no notifications, so startsWith and contains
        // assertions fail instead of throwing.
        return n.isEmpty() ? "" : n.get(n.size() - 1);
    }

    private static DynamicObject load(String entity, Object pk) {
        // Returns null once a row is deleted, which the delete test relies on.
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }
}
