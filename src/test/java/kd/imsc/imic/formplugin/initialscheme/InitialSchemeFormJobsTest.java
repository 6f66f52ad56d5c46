/*
 * Drives the initial scheme bill form through Host. Each test opens a stored scheme in edit status
 * or a new one for APP1, sets values, clicks items or buttons and answers confirmations, then
 * checks notifications, confirm messages, child forms and stored rows. setUp saves Alice (1) and
 * Bob (2) and signs in Alice, then saves a cloud and app, the bos_org entity object, form F1
 * numbered imic_assignrecord in APP1 for task rows, and enabled scheme S1 with two enabled tasks.
 * The records and counts helpers track four record kinds per scheme.
 */
package kd.imsc.imic.formplugin.initialscheme;

import static kd.imsc.imic.TestData.row;
import static kd.imsc.imic.TestData.save;
import static kd.imsc.imic.TestData.step;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;
import kd.imsc.imic.TestData;

/** The initial scheme bill form (InitialSchemeFormPlugin) with its operations, dialogs and F7. */
class InitialSchemeFormJobsTest {

    private static final String SCHEME = "imic_initialscheme";
    private static final String ITEMS = "imic_initentry_items";
    /**
     * Record entities in the order counts reports them; the first two link their scheme by
     * initialscheme and the last two by initscheme.
     */
    private static final String[] RECORDS = {"imic_progressunit", "imic_assignrecord", "imic_taskdispatchrecord", "imic_checkresultrecord"};

    private DynamicObject s1;
    private long task1;
    private long task2;

    @BeforeEach
    void setUp() {
        Host.reset();
        save(row("bos_user", "id", 1L, "number", "u1", "name", "Alice"));
        save(row("bos_user", "id", 2L, "number", "u2", "name", "Bob"));
        Host.signIn(1L);
        save(row("bos_devportal_bizcloud", "id", "C1", "number", "c1", "name", "Cloud 1"));
        save(row("bos_devportal_bizapp", "id", "APP1", "number", "app1", "name", "App 1", "bizcloud", "C1"));
        save(row("bos_entityobject", "id", "bos_org", "number", "bos_org", "name", "Org"));
        // F1 carries the number imic_assignrecord, so a task row pointing at it has a known form
        // for the filter grid and judge basis dialogs.
        save(row("bos_formmeta", "id", "F1", "number", "imic_assignrecord", "modeltype", "BillFormModel", "bizappid", "APP1"));
        s1 = scheme("S1", "1", false);
        DynamicObject step = s1.getDynamicObjectCollection("itemgroup").get(0);
        task1 = step.getDynamicObjectCollection(ITEMS).get(0).getLong("id");
        task2 = step.getDynamicObjectCollection(ITEMS).get(1).getLong("id");
    }

    @Test
    void newSchemeWithoutDimensionDisablesTheAppsOtherScheme() {
        FormView v = openNew();
        Host.setValue(v, "number", "S2");
        Host.setValue(v, "name", "S2");
        addStep(v, "Step A", "Task A");
        Host.clickItem(v, "bar_save");
        // Answering no leaves nothing saved: APP1 still has one scheme and the form stays in
        // add-new status.
        Host.answerConfirm(v, false);
        assertEquals(1, count(SCHEME, "bizapp", "APP1"));
        assertEquals(OperationStatus.ADDNEW, v.getFormShowParameter().getStatus());

        Host.clickItem(v, "bar_save");
        assertTrue(v.getConfirmMessage().contains("\u7981\u7528"), v.getConfirmMessage());
        // Answering yes stores S2 enabled with Task A, switches the form to view status and sets
        // S1's enable to 0.
        Host.answerConfirm(v, true);
        assertEquals(OperationStatus.VIEW, v.getFormShowParameter().getStatus());
        DynamicObject s2 = load(v.getModel().getDataEntity().getPkValue());
        assertEquals("1", s2.getString("enable"));
        assertEquals("Task A", s2.getDynamicObjectCollection("itemgroup").get(0).getDynamicObjectCollection(ITEMS).get(0).getString("itemname"));
        assertEquals("0", load(s1.getPkValue()).getString("enable"));
    }

    @Test
    void changedDimensionOfSchemeWithRecordsClearsAllRecordsOnYes() {
        records(s1, task1, "10");
        FormView v = open(s1.getPkValue());
        // Turning on usedimension is expected to fill dimensiontype with bos_org at once, before
        // any save.
        Host.setValue(v, "usedimension", true);
        assertEquals("bos_org", ((DynamicObject) v.getModel().getValue("dimensiontype")).getPkValue());
        Host.clickItem(v, "bar_save");
        // A no keeps the stored scheme unchanged and leaves one record of each kind in place.
        Host.answerConfirm(v, false);
        assertFalse(load(s1.getPkValue()).getBoolean("usedimension"));
        assertEquals(List.of(1, 1, 1, 1), counts(s1));

        Host.clickItem(v, "bar_save");
        // A yes saves the dimension and deletes every record of the scheme.
        Host.answerConfirm(v, true);
        assertTrue(load(s1.getPkValue()).getBoolean("usedimension"));
        assertEquals(List.of(0, 0, 0, 0), counts(s1));
        assertEquals(OperationStatus.VIEW, v.getFormShowParameter().getStatus());
    }

    @Test
    void saveRefusedWhenAllItemsDisabledOrAssignedOrgOutsideTheView() {
        FormView v = open(s1.getPkValue());
        // With both tasks of the only step disabled, the save fails with a tip and the stored Task
        // 1 stays enabled.
        Host.setValue(v, "itemenabled", false, 0);
        Host.setValue(v, "itemenabled", false, 1);
        Host.clickItem(v, "bar_save");
        assertTrue(v.getNotifications().get(0).startsWith("tip: \u4fdd\u5b58\u5931\u8d25"), v.getNotifications().toString());
        assertTrue(load(s1.getPkValue()).getDynamicObjectCollection("itemgroup").get(0).getDynamicObjectCollection(ITEMS).get(0).getBoolean("itemenabled"));

        // S3 uses the bos_org dimension with view type 01. Org One is placed in view schema 01
        // through its structure entry and Org Two in none, and each org gets an assign record.
        Object schema = save(row("bos_org_viewschema", "number", "01", "name", "Admin")).getPkValue();
        Object viewType = save(row("bos_org_viewtype", "fnumber", "01", "name", "Admin")).getPkValue();
        DynamicObject inView = row("bos_org", "number", "O1", "name", "Org One");
        inView.getDynamicObjectCollection("structure").addNew().set("view", schema);
        save(inView);
        Object outside = save(row("bos_org", "number", "O2", "name", "Org Two")).getPkValue();
        DynamicObject s3 = scheme("S3", "1", true);
        s3.set("dimensiontype", "bos_org");
        s3.set("orgviewtype", viewType);
        save(s3);
        save(row("imic_assignrecord", "initialscheme", s3.getPkValue(), "org", inView.getPkValue(), "dimension", "1"));
        save(row("imic_assignrecord", "initialscheme", s3.getPkValue(), "org", outside, "dimension", "2"));
        FormView v3 = open(s3.getPkValue());
        // Even a rename is refused while an assigned org, here Org Two, falls outside the scheme's
        // view; the stored name stays S3.
        Host.setValue(v3, "name", "renamed");
        Host.clickItem(v3, "bar_save");
        assertEquals(List.of("tip: \u4fdd\u5b58\u5931\u8d25\uff0c\u5df2\u5206\u914d\u7ec4\u7ec7[Org Two]\u4e0d\u7b26\u5408\u6761\u4ef6\uff0c\u8bf7\u5148\u53d6\u6d88\u5206\u914d\u540e\u518d\u4fee\u6539"),
            v3.getNotifications());
        assertEquals("S3", load(s3.getPkValue()).getString("name"));
    }

    @Test
    void validatorConflictStopsTheSave() {
        FormView v = openNew();
        Host.setValue(v, "number", "S2");
        Host.setValue(v, "enable", "1");
        // An enabled dimension scheme for APP1 conflicts with the enabled S1. No confirmation is
        // offered, an error naming S1 is shown and nothing is saved.
        Host.setValue(v, "usedimension", true);
        addStep(v, "Step A", "Task A");
        Host.clickItem(v, "bar_save");
        assertNull(v.getConfirmMessage());
        assertTrue(v.getNotifications().get(0).startsWith("error: ") && v.getNotifications().get(0).contains("[S1]\uff0c\u6682\u4e0d\u652f\u6301\u4fdd\u5b58"),
            v.getNotifications().toString());
        assertEquals(1, count(SCHEME, "bizapp", "APP1"));
        assertEquals(OperationStatus.ADDNEW, v.getFormShowParameter().getStatus());
    }

    @Test
    void enableFromTheForm() {
        FormView already = open(s1.getPkValue());
        // Enabling a scheme that is already enabled only shows a tip.
        Host.clickItem(already, "enable");
        assertEquals(List.of("tip: \u6570\u636e\u5df2\u4e3a\u53ef\u7528\u72b6\u6001"), already.getNotifications());

        DynamicObject s2 = scheme("S2", "0", false);
        FormView v = open(s2.getPkValue());
        Host.clickItem(v, "enable");
        // Enabling S2 asks first: no leaves it disabled, and yes enables it and disables S1, the
        // app's other enabled scheme.
        Host.answerConfirm(v, false);
        assertEquals("0", load(s2.getPkValue()).getString("enable"));
        Host.clickItem(v, "enable");
        Host.answerConfirm(v, true);
        assertEquals("1", load(s2.getPkValue()).getString("enable"));
        assertEquals("0", load(s1.getPkValue()).getString("enable"));

        DynamicObject s3 = scheme("S3", "0", true);
        FormView refused = open(s3.getPkValue());
        // S3 uses a dimension, and with S2 enabled the enable is refused outright with a message
        // naming S2, so S3 stays disabled.
        Host.clickItem(refused, "enable");
        assertNull(refused.getConfirmMessage());
        assertTrue(refused.getNotifications().get(0).contains("[S2]\uff0c\u6682\u4e0d\u652f\u6301\u542f\u7528"), refused.getNotifications().toString());
        assertEquals("0", load(s3.getPkValue()).getString("enable"));
    }

    @Test
    void deleteSchemeWithRecordsAfterConfirm() {
        records(s1, task1, "10");
        FormView v = open(s1.getPkValue());
        // With records present, delete asks first: no keeps the scheme, and yes removes it
        // together with all four record kinds.
        Host.clickItem(v, "delete");
        Host.answerConfirm(v, false);
        assertTrue(load(s1.getPkValue()) != null);
        Host.clickItem(v, "delete");
        Host.answerConfirm(v, true);
        assertNull(load(s1.getPkValue()));
        assertEquals(List.of(0, 0, 0, 0), counts(s1));

        DynamicObject s2 = scheme("S2", "0", false);
        FormView plain = open(s2.getPkValue());
        // S2 has no records, so it is deleted without any confirmation.
        Host.clickItem(plain, "delete");
        assertNull(plain.getConfirmMessage());
        assertNull(load(s2.getPkValue()));
    }

    @Test
    void deleteStepOrTaskRowsWithRecordsAfterConfirmThenSaveRemovesTheirRecords() {
        // Both tasks get records, so before saving there are two of each record kind.
        records(s1, task1, "10");
        records(s1, task2, "10");
        FormView v = open(s1.getPkValue());
        Host.clickItem(v, "deletegroup");
        // Deleting a step whose tasks have records asks first and quotes the step name; no keeps
        // the row.
        assertTrue(v.getConfirmMessage().startsWith("\u201cStep 1\u201d"), v.getConfirmMessage());
        Host.answerConfirm(v, false);
        assertEquals(1, v.getModel().getEntryEntity("itemgroup").size());

        Host.selectRows(v, ITEMS, 1);
        // Deleting task row 1 asks with the task's name. Only the second attempt, answered yes,
        // removes the row, and only in the form; nothing is stored until the save.
        Host.clickItem(v, "deleteconfig");
        assertTrue(v.getConfirmMessage().startsWith("\u201cTask 2\u201d"), v.getConfirmMessage());
        Host.answerConfirm(v, false);
        assertEquals(2, v.getModel().getEntryEntity(ITEMS).size());
        Host.selectRows(v, ITEMS, 1);
        Host.clickItem(v, "deleteconfig");
        Host.answerConfirm(v, true);
        assertEquals(1, v.getModel().getEntryEntity(ITEMS).size());

        Host.clickItem(v, "bar_save");
        // The save drops Task 2's progress unit, dispatch and check records but keeps both assign
        // records, which carry no task. It also recounts Task 1's unit to one completed item.
        assertEquals(List.of(1, 2, 1, 1), counts(s1));
        assertEquals(0, count("imic_taskdispatchrecord", "inittask", task2));
        assertEquals(0, count("imic_progressunit", "initialschemeentryid", task2));
        DynamicObject unit = BusinessDataServiceHelper.loadSingle("imic_progressunit", "id,completeditems,lastcompleted",
            new QFilter("initialschemeentryid", "=", task1).toArray());
        assertEquals(1, unit.getInt("completeditems"));

        // A step added and never saved has no records, so deleting it needs no confirmation and
        // one step remains.
        int added = v.getModel().createNewEntryRow("itemgroup");
        Host.selectRows(v, "itemgroup", added);
        Host.clickItem(v, "deletegroup");
        assertNull(v.getConfirmMessage());
        assertEquals(1, v.getModel().getEntryEntity("itemgroup").size());
    }

    @Test
    void enableOrDisableTaskRows() {
        records(s1, task1, "10");
        FormView v = open(s1.getPkValue());
        // Enabling rows 0 and 1 raises a confirm message listing them as [1, 2], counted from one;
        // it is left unanswered.
        Host.selectRows(v, ITEMS, 0, 1);
        Host.clickItem(v, "itemenable");
        assertTrue(v.getConfirmMessage().startsWith("\u7b2c[1, 2]\u884c"), v.getConfirmMessage());
        Host.selectRows(v, ITEMS, 1);
        // Task 2 has no records, so it is disabled and enabled again without any confirmation.
        Host.clickItem(v, "itemdisenable");
        assertFalse((Boolean) v.getModel().getValue("itemenabled", 1));
        Host.clickItem(v, "itemenable");
        assertTrue((Boolean) v.getModel().getValue("itemenabled", 1));

        Host.selectRows(v, ITEMS, 0);
        Host.clickItem(v, "itemdisenable");
        // Task 1 has records, so disabling it asks first and quotes its name; no keeps it enabled
        // and yes disables it.
        assertTrue(v.getConfirmMessage().startsWith("\u201cTask 1\u201d"), v.getConfirmMessage());
        Host.answerConfirm(v, false);
        assertTrue((Boolean) v.getModel().getValue("itemenabled", 0));
        Host.clickItem(v, "itemdisenable");
        Host.answerConfirm(v, true);
        assertFalse((Boolean) v.getModel().getValue("itemenabled", 0));
        Host.clickItem(v, "bar_save");
        // Saving with Task 1 disabled removes its progress unit, dispatch and check records, and
        // the assign record stays.
        assertEquals(List.of(0, 1, 0, 0), counts(s1));
    }

    @Test
    void pageParametersRoundTrip() {
        FormView v = open(s1.getPkValue());
        Host.setValue(v, "inititem", "F1", 0);
        // The page parameter dialog for a row whose task form is F1 binds its filter grid to
        // imic_assignrecord, offers two parameter types and has appid disabled.
        Host.click(v, "pageparam");
        FormView p = (FormView) v.getOpenChild();
        assertEquals("imic_assignrecord", p.getControlState("filtergridap").get("entityNumber"));
        assertEquals("[BillShowParameter=\u5355\u636e, ListShowParameter=\u5217\u8868]", String.valueOf(p.getControlState("parametertype").get("comboItems")));
        assertFalse(p.isEnabled("appid"));
        p.getModel().createNewEntryRow("params");
        Host.setValue(p, "name", "a", 0);
        Host.setValue(p, "value", "1", 0);
        p.getModel().createNewEntryRow("params");
        // Repeating name a in the second row raises a duplicate-name tip.
        Host.setValue(p, "name", "a", 1);
        assertEquals(List.of("tip: \u65b9\u6cd5\u540d\u79f0\u4e0d\u5141\u8bb8\u91cd\u590d"), p.getNotifications());
        Host.setValue(p, "name", "b", 1);
        Host.setValue(p, "value", "2", 1);
        Host.setValue(p, "caption", "Open it");
        Host.setValue(p, "parametertype", "ListShowParameter");
        // OK closes the dialog and writes the row's pageparam as JSON. Its paramsentry is itself
        // JSON text mapping each name to its value, stored next to caption and parametertype.
        Host.click(p, "btnok");
        assertTrue(p.isClosed());
        JSONObject json = JSON.parseObject((String) v.getModel().getValue("pageparam", 0));
        assertEquals(Map.of("a", "1", "b", "2"), JSON.parseObject(json.getString("paramsentry")));
        assertEquals("Open it", json.getString("caption"));
        assertEquals("ListShowParameter", json.getString("parametertype"));

        // Reopening rebuilds the caption, both parameter rows and the filter grid's condition from
        // the stored JSON.
        Host.click(v, "pageparam");
        FormView again = (FormView) v.getOpenChild();
        assertEquals("Open it", again.getModel().getValue("caption").toString());
        assertEquals(2, again.getModel().getEntryEntity("params").size());
        assertEquals("b", again.getModel().getValue("name", 1));
        assertTrue(again.getControlState("filtergridap").get("condition") != null);

        // OK without parameter rows stores paramsentry " "; opening the dialog again gives no rows
        Host.setValue(v, "inititem", "F1", 1);
        Host.click(v, "pageparam");
        Host.click((FormView) v.getOpenChild(), "btnok");
        assertEquals(" ", JSON.parseObject((String) v.getModel().getValue("pageparam", 1)).getString("paramsentry"));
        Host.click(v, "pageparam");
        assertTrue(((FormView) v.getOpenChild()).getModel().getEntryEntity("params").isEmpty());
    }

    @Test
    void judgeBasisReturnFillsTheRow() {
        FormView v = open(s1.getPkValue());
        Host.setValue(v, "inititem", "F1", 1);
        // The judge basis dialog receives the task form's number and, because the scheme has no
        // dimension, a single space as dimensionNumber.
        Host.click(v, "datajudgebasis");
        FormShowParameter shown = (FormShowParameter) v.getOpenChild();
        assertEquals("imic_data_judgebasis", shown.getFormId());
        assertEquals("imic_assignrecord", shown.getCustomParam("initItemNumber"));
        assertEquals(" ", shown.getCustomParam("dimensionNumber"));
        // The returned condition is 6 + 2500 + 2 = 2508 characters. datajudgebasisdesc_tag keeps
        // it whole, while datajudgebasis and datajudgebasisdesc keep the first 2000; row 0, never
        // edited, stays empty.
        String condition = "{\"c\":\"" + "x".repeat(2500) + "\"}";
        Host.closeChild(v, condition);
        assertEquals(condition, v.getModel().getValue("datajudgebasisdesc_tag", 1));
        assertEquals(condition.substring(0, 2000), v.getModel().getValue("datajudgebasis", 1));
        assertEquals(condition.substring(0, 2000), v.getModel().getValue("datajudgebasisdesc", 1));
        assertEquals("", v.getModel().getValue("datajudgebasis", 0));

        // Reopening passes back the full 2508-character condition, not the 2000-character copy.
        Host.click(v, "datajudgebasis");
        assertEquals(condition, ((FormShowParameter) v.getOpenChild()).getCustomParam("conditionJson"));
    }

    @Test
    void previewDispatchAndRecordsFromTheForm() {
        FormView unsaved = openNew();
        Host.setValue(unsaved, "number", "S9");
        // Preview on a scheme that has not been saved only shows a tip.
        Host.clickItem(unsaved, "preview");
        assertEquals(List.of("tip: \u8bf7\u5148\u4fdd\u5b58\u65b9\u6848"), unsaved.getNotifications());

        FormView v = open(s1.getPkValue());
        // The dispatch record list opens only once the scheme has dispatch records; before that a
        // tip is shown.
        Host.clickItem(v, "todispatchrecord");
        assertEquals(List.of("tip: \u6240\u9009\u65b9\u6848\u6ca1\u6709\u4efb\u52a1\u4e0b\u8fbe\u8bb0\u5f55\u3002"), v.getNotifications());
        Host.clickItem(v, "preview");
        assertEquals("imic_initguide_preview", shownId(v));
        assertEquals(s1.getPkValue(), v.getShownForms().get(0).getCustomParam("initSchemeId"));
        records(s1, task1, "10");
        Host.clickItem(v, "todispatchrecord");
        assertEquals("imic_taskdispatchtreelist", shownId(v));
        assertEquals(s1.getPkValue(), v.getShownForms().get(1).getCustomParam("schemeid"));

        Host.signIn(2L);
        FormView bob = open(s1.getPkValue());
        Host.clickItem(bob, "todispatch");
        assertEquals("imic_taskdispatch", shownId(bob));
        assertEquals(s1.getPkValue(), bob.getShownForms().get(0).getCustomParam("schemeid"));
        Host.signIn(1L);
        int shown = v.getShownForms().size();
        // While Bob has S1's dispatch form open, Alice's todispatch is expected to end in an error
        // naming Bob and to open no further form.
        Host.clickItem(v, "todispatch");
        assertEquals("error: Bob\u6b63\u5728\u7f16\u8f91\u8be5\u8bb0\u5f55\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u6216\u8054\u7cfb\u7cfb\u7edf\u7ba1\u7406\u5458\u3002",
            v.getNotifications().get(v.getNotifications().size() - 1));
        assertEquals(shown, v.getShownForms().size());

        DynamicObject s2 = scheme("S2", "0", false);
        FormView disabled = open(s2.getPkValue());
        // A disabled scheme refuses dispatch with a tip and opens nothing.
        Host.clickItem(disabled, "todispatch");
        assertTrue(disabled.getNotifications().get(0).startsWith("tip: \u65b9\u6848\u5df2\u88ab\u7981\u7528"));
        assertTrue(disabled.getShownForms().isEmpty());
    }

    @Test
    void taskItemF7LeavesOutExtensionsAndBlacklistedAppsAndClouds() {
        // Cloud C2 and app APP2 are blacklisted and APP3 sits in C2. F2 is an extension of F1
        // through masterid, F3 and F4 belong to APP2 and APP3, and F5 has no app.
        save(row("bos_devportal_bizcloud", "id", "C2", "number", "c2", "name", "Cloud 2", "inblacklist", true));
        save(row("bos_devportal_bizapp", "id", "APP2", "number", "app2", "name", "App 2", "bizcloud", "C1", "inblacklist", true));
        save(row("bos_devportal_bizapp", "id", "APP3", "number", "app3", "name", "App 3", "bizcloud", "C2"));
        save(row("bos_formmeta", "id", "F2", "number", "f2", "masterid", "F1", "bizappid", "APP1"));
        save(row("bos_formmeta", "id", "F3", "number", "f3", "bizappid", "APP2"));
        save(row("bos_formmeta", "id", "F4", "number", "f4", "bizappid", "APP3"));
        save(row("bos_formmeta", "id", "F5", "number", "f5"));
        FormView v = open(s1.getPkValue());
        ListShowParameter p = Host.openF7(v, "inititem", 0);
        assertEquals("bos_devp_formtreelistf7", p.getFormId());
        assertEquals("APP1", p.getCustomParam("nodeid"));
        // Only F1 and F5 are offered, in id order.
        assertEquals(List.of("F1", "F5"), offered(p));

        // Saving C2 and APP2 again under the same ids without inblacklist brings F3 and F4 into
        // the list; the extension F2 is still left out.
        save(row("bos_devportal_bizcloud", "id", "C2", "number", "c2", "name", "Cloud 2"));
        save(row("bos_devportal_bizapp", "id", "APP2", "number", "app2", "name", "App 2", "bizcloud", "C1"));
        assertEquals(List.of("F1", "F3", "F4", "F5"), offered(Host.openF7(v, "inititem", 0)));
    }

    // ---- fixture

    private static List<Object> offered(ListShowParameter p) {
        return TestData.offered("bos_formmeta", p);
    }

    /**
     * Form id of the form shown most recently.
     */
    private static String shownId(FormView v) {
        return v.getShownForms().get(v.getShownForms().size() - 1).getFormId();
    }

    private DynamicObject scheme(String number, String enable, boolean useDimension) {
        // Each scheme gets one step, Step 1, with enabled tasks Task 1 and Task 2.
        DynamicObject s = row(SCHEME, "number", number, "name", number, "bizapp", "APP1", "enable", enable, "usedimension", useDimension);
        step(s, "Step 1", "Task 1", true, "Task 2", true);
        return save(s);
    }

    /** One progress unit, assign, dispatch and check record of a task. */
    private static void records(DynamicObject scheme, long task, String dimension) {
        // Dispatch and check records carry the task while the assign record carries only the
        // dimension, so deleting or disabling a task leaves assign records alone.
        Object pk = scheme.getPkValue();
        save(row("imic_progressunit", "initialscheme", pk, "initialschemeentryid", task, "dimension", dimension, "completetime", new Date()));
        save(row("imic_assignrecord", "initialscheme", pk, "dimension", dimension));
        save(row("imic_taskdispatchrecord", "initscheme", pk, "inittask", task, "dispatchstatus", "1"));
        save(row("imic_checkresultrecord", "initscheme", pk, "inittask", task));
    }

    private static List<Integer> counts(DynamicObject scheme) {
        return List.of(count(RECORDS[0], "initialscheme", scheme.getPkValue()), count(RECORDS[1], "initialscheme", scheme.getPkValue()),
            count(RECORDS[2], "initscheme", scheme.getPkValue()), count(RECORDS[3], "initscheme", scheme.getPkValue()));
    }

    private static int count(String entity, String field, Object value) {
        return QueryServiceHelper.queryPrimaryKeys(entity, new QFilter(field, "=", value).toArray(), null, -1).size();
    }

    private static void addStep(FormView v, String step, String item) {
        // The step row is selected before the item row is created, so the task lands under the new
        // step.
        int row = v.getModel().createNewEntryRow("itemgroup");
        Host.setValue(v, "stepname", step, row);
        Host.selectRows(v, "itemgroup", row);
        int itemRow = v.getModel().createNewEntryRow(ITEMS);
        Host.setValue(v, "itemname", item, itemRow);
        Host.setValue(v, "itemenabled", true, itemRow);
    }

    private static FormView open(Object pk) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(SCHEME);
        p.setPkId(pk);
        p.setStatus(OperationStatus.EDIT);
        return Host.open(p);
    }

    private static FormView openNew() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(SCHEME);
        // The bizapp parameter ties the new scheme to APP1, whose scheme count the save tests
        // check.
        p.setCustomParam("bizapp", "APP1");
        return Host.open(p);
    }

    private static DynamicObject load(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, SCHEME);
    }
}
