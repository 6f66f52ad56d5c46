/*
 * Tests the imic_taskdispatch form opened for one scheme, its undispatched-org child list and the
 * save operation on imic_taskdispatchrecord with its validator. Admin u1 is signed in and holds
 * permission rows for O1 to O3 only, so O4 lies outside every scheme's assignable orgs. Each
 * scheme has three steps; the disabled tasks T3 and T5 never appear, so Step 3 gets no panel. Rows
 * are read back as task names, operation-column texts and count labels, and stored records through
 * show() in load order.
 */
package kd.imsc.imic.formplugin.taskdispatch;

import static kd.imsc.imic.TestData.row;
import static kd.imsc.imic.TestData.save;
import static kd.imsc.imic.TestData.step;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mutex.impl.DataMutexImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Host;
import kd.imsc.imic.TestData;
import kd.imsc.imic.business.taskdispatch.TaskDispatchBusiness;
import kd.imsc.imic.common.LockUtils;

/** The task dispatch form, the undispatched-org list and the dispatch record save operation. */
class TaskDispatchJobsTest {

    private static final String ENTRY = "taskentry";
    /**
     * Ids of the saved users and orgs, assigned in setUp.
     */
    private long u1, u2, u3, o1, o2, o3, o4;

    @BeforeEach
    void setUp() {
        Host.reset();
        u1 = id(save(row("bos_user", "number", "admin", "name", "Admin")));
        u2 = id(save(row("bos_user", "number", "u2", "name", "User 2")));
        u3 = id(save(row("bos_user", "number", "u3", "name", "User 3")));
        o1 = id(save(row("bos_org", "number", "O1", "name", "Org 1")));
        o2 = id(save(row("bos_org", "number", "O2", "name", "Org 2")));
        o3 = id(save(row("bos_org", "number", "O3", "name", "Org 3")));
        o4 = id(save(row("bos_org", "number", "O4", "name", "Org 4")));
        save(row("bos_devportal_bizapp", "id", "APP1", "number", "app1", "name", "App 1"));
        // u1's permission covers O1 to O3, which is why F7s and the org list offer at most these
        // three and O4 is rejected.
        for (long org : new long[] {o1, o2, o3}) {
            save(row("perm_userperm", "user", u1, "org", org));
        }
        Host.signIn(u1);
    }

    // ---- open

    @Test
    void openDimensionSchemeShowsUnassignedOrgCountsAndLocksRowsWithProgress() {
        DynamicObject s = scheme("S1", true);
        // Two records of T1 together cover all three permitted orgs, so T1 shows two rows, both
        // marked as fully assigned and locked.
        record(s, 0, 0, u2, "0", o1, o2);
        record(s, 0, 0, u3, "0", o3);
        // A progress unit on T2 disables the charge user on T2's row (row 2), although T2 has no
        // record.
        save(row("imic_progressunit", "initialscheme", s.getPkValue(), "initialschemeentryid", task(s, 0, 1), "dimension", "O1"));
        // A record with no task and no step must not add a row.
        save(row("imic_taskdispatchrecord", "initscheme", s.getPkValue(), "chargeuser", u3));
        FormView v = open(s);

        assertEquals(List.of("allflex", gid(s, 0) + "flex", gid(s, 1) + "flex"), stepPanels(v));
        assertEquals(List.of("T1", "T1", "T2", "T4"), tasks(v));
        // T2 and T4 have no records, so each has all three permitted orgs unassigned.
        assertEquals(List.of("已全部分配 (locked)", "已全部分配 (locked)", "未分配组织（3）", "未分配组织（3）"), opColumn(v));
        assertTrue(rows(v).get(0).getBoolean("isdispatchallorg"));
        // The unassigned org ids are kept on the row as a JSON-style array tag.
        assertEquals("[" + o1 + "," + o2 + "," + o3 + "]", rows(v).get(2).getString("undispatchorg_tag"));
        assertFalse(v.isEnabled("chargeuser", 2));
        assertTrue(v.isEnabled("chargeuser", 0));
        assertFalse(v.isVisible("taskpanelap"));
        assertTrue(v.isVisible("allunderline") && !v.isVisible(gid(s, 0) + "underline"));
    }

    @Test
    void openNoDimensionSchemeShowsTaskCounts() {
        DynamicObject s = scheme("S2", false);
        record(s, 0, 0, u2, "1");
        FormView v = open(s);

        assertEquals(List.of("T1", "T2", "T4"), tasks(v));
        assertEquals(u2, rows(v).get(0).getDynamicObject("chargeuser").getLong("id"));
        // Each task has one row in a non-dimension scheme; the status "1" record fills T1's charge
        // user and counts as dispatched: 3 in all, 1 dispatched, 2 not.
        assertEquals(List.of("全部任务（3）", "已下达任务（1）", "未下达任务（2）"), counts(v));
        assertFalse(v.isVisible("dispatchorg"));
    }

    // ---- label clicks

    @Test
    void stepAndCountLabelsFilterRowsAndMoveTheHighlight() {
        DynamicObject s = scheme("S2", false);
        // step ids whose hash order is the reverse of the step order
        s.getDynamicObjectCollection("itemgroup").get(0).set("id", 10L);
        s.getDynamicObjectCollection("itemgroup").get(1).set("id", 11L);
        record(save(s), 0, 0, u2, "1");
        FormView v = open(s);
        String step1 = gid(s, 0);

        // Clicking step 1 limits the rows to T1 and T2 and recounts them, 2 / 1 / 1.
        Host.click(v, step1);
        assertEquals(List.of("T1", "T2"), tasks(v));
        assertEquals(List.of("全部任务（2）", "已下达任务（1）", "未下达任务（1）"), counts(v));
        assertEquals("themeColor", v.getControlState(step1).get("fc"));
        assertEquals("#212121", v.getControlState("all").get("fc"));
        assertTrue(v.isVisible(step1 + "underline") && !v.isVisible("allunderline"));

        Host.click(v, "undispatchtasksize");
        assertEquals(List.of("T2"), tasks(v));
        assertEquals("themeColor", v.getControlState("undispatchtasksize").get("fc"));
        // The step filter and the status filter combine: going back to all steps keeps the
        // undispatched filter, so only T2 and T4 remain.
        Host.click(v, "all");
        assertEquals(List.of("T2", "T4"), tasks(v));
        Host.click(v, "dispatchtasksize");
        assertEquals(List.of("T1"), tasks(v));

        DynamicObject d = scheme("S1", true);
        // T1 gets all three permitted orgs, so in the dimension scheme it is fully assigned and
        // only T4 of step 2 is undispatched.
        record(d, 0, 0, u2, "1", o1, o2, o3);
        FormView dv = open(d);
        Host.click(dv, gid(d, 1));
        Host.click(dv, "undispatchtasksize");
        assertEquals(List.of("T4"), tasks(dv));
        Host.click(dv, "all");
        assertEquals(List.of("T1", "T2", "T4"), tasks(dv));
        assertEquals(List.of("已全部分配 (locked)", "未分配组织（3）", "未分配组织（3）"), opColumn(dv));
    }

    // ---- charge user and checkers

    @Test
    void editsUpdateCountsAndBatchPickersFillSelectedRows() {
        FormView v = open(scheme("S2", false));
        // Setting a charge user on a row by itself does not change the counts, which stay at 1
        // dispatched.
        Host.setValue(v, "chargeuser", u2, 1);
        assertEquals(List.of("全部任务（3）", "已下达任务（1）", "未下达任务（2）"), counts(v));

        Host.clickItem(v, "batchsetcharge");
        assertEquals(List.of("tip: 请先选择分录。"), v.getNotifications());
        assertTrue(v.getShownForms().isEmpty());

        // Batch pickers act only on the selected rows 0 and 2; row 1 must keep no checkers.
        Host.selectRows(v, ENTRY, 0, 2);
        Host.clickItem(v, "batchsetcheck");
        ListShowParameter picker = (ListShowParameter) v.getOpenChild();
        assertEquals("bos_usertreelistf7", picker.getFormId());
        assertTrue(picker.isMultiSelect());
        // The multi-select user picker returns u2 and u3 as checkers, and the single-select one
        // then returns u3 as charge user for both rows, so all three rows now count as dispatched.
        Host.closeChild(v, sel(u2, u3));
        Host.clickItem(v, "batchsetcharge");
        assertFalse(((ListShowParameter) v.getOpenChild()).isMultiSelect());
        Host.closeChild(v, sel(u3));

        for (int r : new int[] {0, 2}) {
            assertEquals(List.of(u2, u3), ids(rows(v).get(r), "checkuser"));
            assertEquals(u3, rows(v).get(r).getDynamicObject("chargeuser").getLong("id"));
        }
        assertTrue(ids(rows(v).get(1), "checkuser").isEmpty());
        assertEquals(List.of("全部任务（3）", "已下达任务（3）", "未下达任务（0）"), counts(v));
    }

    // ---- org dispatch

    @Test
    void orgDispatchAppendsPicksAndAppliesOrgsToAnotherUser() {
        FormView v = open(scheme("S1", true));
        Host.selectRows(v, ENTRY, 0);
        // orgdistribution needs both a charge user and an org on the row; otherwise it only shows
        // a tip.
        Host.click(v, "orgdistribution");
        assertEquals(List.of("tip: 请先录入责任人和组织。"), v.getNotifications());
        assertNull(v.getOpenChild());

        Host.setValue(v, "chargeuser", u2, 0);
        Host.setValue(v, "dispatchorg", new Object[] {o1}, 0);
        Host.click(v, "orgdistribution");
        FormView orgs = (FormView) v.getOpenChild();
        // The child list offers only the permitted orgs not yet on the task, here O2 and O3.
        assertEquals(List.of(o2, o3), orgs.<BillList>getControl("billlistap").getRows());
        Host.click(orgs, "applyotheruser");
        assertEquals("tip: 请先选择组织。", orgs.getNotifications().get(0));

        Host.selectListRows(orgs, o3);
        Host.click(orgs, "applyotheruser");
        // The user picker offers every user but u2, who already holds the row.
        assertEquals(List.of(u1, u3), offered((ListShowParameter) orgs.getOpenChild()));
        // Picking u3 closes the org list and adds a new T1 row for u3 with O3.
        Host.closeChild(orgs, sel(u3));
        assertTrue(orgs.isClosed());
        assertEquals(List.of("T1", "T1", "T2", "T4"), tasks(v));
        assertEquals(u3, rows(v).get(1).getDynamicObject("chargeuser").getLong("id"));
        assertEquals(List.of(o3), ids(rows(v).get(1), "dispatchorg"));

        Host.selectRows(v, ENTRY, 0);
        Host.click(v, "orgdistribution");
        orgs = (FormView) v.getOpenChild();
        assertEquals(List.of(o2), orgs.<BillList>getControl("billlistap").getRows());
        // Returning O2 from the list appends it to row 0's orgs; T1 then covers all three orgs and
        // is locked.
        Host.closeChild(v, sel(o2));
        assertEquals(List.of(o1, o2), ids(rows(v).get(0), "dispatchorg"));
        assertEquals("已全部分配 (locked)", opColumn(v).get(0));
    }

    @Test
    void mapReturnMergesIntoTheSameUsersRowAndEmptyRowsOfAFullyAssignedTaskGo() {
        DynamicObject s = scheme("S1", true);
        record(s, 0, 0, u2, "0", o1);
        record(s, 0, 0, u3, "0", o2);
        // u1's record has no orgs, so it gives a third T1 row that is empty.
        record(s, 0, 0, u1, "0");
        FormView v = open(s);
        Host.selectRows(v, ENTRY, 0);
        Host.click(v, "orgdistribution");
        FormView orgs = (FormView) v.getOpenChild();
        Host.selectListRows(orgs, o3);
        Host.click(orgs, "applyotheruser");
        Host.closeChild(orgs, sel(u3));

        assertEquals(List.of("T1", "T1", "T2", "T4"), tasks(v));
        // O3 joins u3's existing row, ahead of O2, instead of opening a new row; u1's empty row is
        // removed because T1 is now fully assigned.
        assertEquals(List.of(o3, o2), ids(rows(v).get(1), "dispatchorg"));
    }

    // ---- save

    @Test
    void saveReplacesTheSchemesRecordsWithStatuses() {
        DynamicObject s = scheme("S1", true);
        // An earlier record for T4 (step 2) with status "1"; saving must delete it and write fresh
        // records.
        DynamicObject old = record(s, 1, 0, u2, "1", o1);
        FormView v = open(s);
        Host.setValue(v, "chargeuser", u2, 0);
        Host.setValue(v, "dispatchorg", new Object[] {o1, o2, o3}, 0);
        Host.setValue(v, "chargeuser", u3, 1);
        Host.setValue(v, "checkuser", new Object[] {u1}, 1);
        Host.setValue(v, "dispatchorg", new Object[] {o2}, 1);
        Host.clickItem(v, "barsave");

        assertEquals("success: 保存成功。", v.getNotifications().get(0));
        assertNull(BusinessDataServiceHelper.loadSingle(old.getPkValue(), "imic_taskdispatchrecord"));
        List<DynamicObject> saved = records();
        // In a dimension scheme a record gets status 1 only when its task covers all three
        // permitted orgs: T1 has them, T2 and the rewritten T4 do not.
        assertEquals(List.of("T1 u2 1 [O1, O2, O3] []", "T2 u3 0 [O2] [admin]", "T4 u2 0 [O1] []"), saved.stream().map(this::show).toList());
        assertEquals(gid(s, 0), saved.get(0).getString("stepid"));
        assertEquals("APP1", saved.get(0).getDynamicObject("bizapp").getPkValue());
    }

    @Test
    void rowsWithCheckersOrOrgsNeedAChargeUserThenStatusFollowsTheChargeUser() {
        FormView n = open(scheme("S2", false));
        Host.setValue(n, "checkuser", new Object[] {u2}, 1);
        Host.setValue(n, "chargeuser", u3, 2);
        Host.clickItem(n, "barsave");
        // Row numbers in the tip start at 1; row 2 has a checker but no charge user, so nothing is
        // stored.
        assertEquals(List.of("tip: 第[2]行已分配检查人，责任人不能为空，请填写。"), n.getNotifications());
        assertTrue(records().isEmpty());
        Host.setValue(n, "chargeuser", u2, 1);
        Host.clickItem(n, "barsave");
        // Rows with nothing set are still stored, with status 0; in a non-dimension scheme a
        // charge user alone gives status 1.
        assertEquals(List.of("T1 - 0 [] []", "T2 u2 1 [] [u2]", "T4 u3 1 [] []"), records().stream().map(this::show).toList());

        FormView d = open(scheme("S1", true));
        Host.setValue(d, "dispatchorg", new Object[] {o1}, 0);
        Host.setValue(d, "checkuser", new Object[] {u2}, 2);
        Host.clickItem(d, "barsave");
        // With orgs or checkers the rule is the same, and every bad row is listed in one message.
        assertEquals("tip: 第[1, 3]行已分配检查人或组织，责任人不能为空，请填写。", d.getNotifications().get(0));
    }

    @Test
    void anotherUsersLockBlocksSaveAndClosingFreesThisPagesLock() {
        DynamicObject s = scheme("S1", true);
        String schemeId = String.valueOf(s.getPkValue());
        Host.signIn(u2);
        // u2 takes the modify lock on the scheme, so u1's save must fail with u2's name and store
        // nothing.
        assertTrue(MutexHelper.require("imic_initialscheme", schemeId, "modify", true, new StringBuilder()));
        Host.signIn(u1);
        FormView v = open(s);
        Host.clickItem(v, "barsave");
        assertEquals(List.of("error: User 2正在编辑该记录，请稍后再试或联系系统管理员。"), v.getNotifications());
        assertTrue(records().isEmpty());

        Host.signIn(u2);
        MutexHelper.release("imic_initialscheme", "modify", schemeId);
        Host.signIn(u1);
        // u1 holding the dispatch lock itself does not stop its own save; closing the page must
        // release that lock.
        assertTrue(LockUtils.requireLock(schemeId, "default_netctrl", "imic_initialscheme", "todispatch"));
        FormView mine = open(s);
        Host.clickItem(mine, "barsave");
        assertEquals(3, records().size());
        Host.clickItem(mine, "barclose");
        assertTrue(mine.isClosed());
        assertNull(new DataMutexImpl().getLockInfo(schemeId, "default_netctrl", "imic_initialscheme"));
    }

    @Test
    void failedWriteRollsBackTheDeletedRecords() {
        DynamicObject s = scheme("S1", true);
        DynamicObject old = record(s, 0, 0, u2, "1", o1);
        FormView v = open(s);
        // The step models are read from the open form's page cache, as the save needs them.
        String stepModels = v.getPageCache().get("stepmodelmap");
        MainEntityType type = EntityMetadataCache.getDataEntityType("imic_taskdispatchrecord");
        DynamicCollectionProperty checkers = (DynamicCollectionProperty) type.getProperty("checkuser");
        DynamicCollectionProperty orgs = (DynamicCollectionProperty) type.getProperty("dispatchorg");
        // Writing records of the wrong entity type makes the save fail after the old records were
        // deleted.
        MainEntityType wrongType = EntityMetadataCache.getDataEntityType("imic_assignrecord");

        KDBizException e = assertThrows(KDBizException.class, () -> TaskDispatchBusiness.saveDispatchTask(stepModels, checkers,
            Map.of(), orgs, Map.of(), true, null, s, s.getLong("id"), wrongType));
        assertTrue(e.getMessage().startsWith("保存数据出现异常："));
        // The old record is still there, so the deletion was undone along with the failed write.
        assertEquals(List.of(old.getPkValue()), records().stream().map(DynamicObject::getPkValue).toList());
    }

    // ---- F7 filters

    @Test
    void f7sOfferOnlyUnassignedOrgsAndOtherUsers() {
        DynamicObject s = scheme("S1", true);
        record(s, 0, 0, u2, "0", o1);
        record(s, 0, 0, u3, "0");
        FormView v = open(s);
        // For T1 the org F7 on row 1 offers O2 and O3 only: O1 already belongs to u2 and O4 is
        // outside the permitted orgs.
        assertEquals(List.of(o2, o3), offered(Host.openF7(v, "dispatchorg", 1)));
        // The user F7 leaves out u2, who already has a T1 row; in the non-dimension scheme all
        // users are offered.
        assertEquals(List.of(u1, u3), offered(Host.openF7(v, "chargeuser", 1)));
        Host.closeChild(v, sel(u1));
        assertEquals(u1, rows(v).get(1).getDynamicObject("chargeuser").getLong("id"));
        assertEquals(List.of(u1, u2, u3), offered(Host.openF7(open(scheme("S2", false)), "chargeuser", 0)));
    }

    // ---- dispatch record save operation

    @Test
    void recordSaveRunsTheValidatorAndRecountsStatuses() {
        DynamicObject s = scheme("S1", true);
        DynamicObject n = scheme("S2", false);
        // Stored records without a scheme or without a task keep their blank status after the
        // operation.
        save(row("imic_taskdispatchrecord", "inittask", task(s, 0, 0), "chargeuser", u3));
        save(row("imic_taskdispatchrecord", "initscheme", s.getPkValue(), "chargeuser", u2));
        OperationResult r = saveOp(null, rec(s, 0, 0, u2, o1, o2), rec(s, 0, 0, u3, o3), rec(s, 0, 1, u2, o1), rec(n, 0, 0, u2));
        assertTrue(r.isSuccess(), () -> String.valueOf(r.getAllErrorOrValidateInfo()));
        // Statuses are recounted per task: T1's two records together cover O1 to O3, so both get
        // 1, T2 with only O1 gets 0, and a non-dimension record with a charge user gets 1.
        assertEquals(List.of("T1 u3  [] []", "- u2  [] []", "T1 u2 1 [O1, O2] []", "T1 u3 1 [O3] []", "T2 u2 0 [O1] []", "T1 u2 1 [] []"),
            records().stream().map(this::show).toList());
    }

    @Test
    void validatorRejectsEachBadRecord() {
        DynamicObject s = scheme("S1", true);
        DynamicObject n = scheme("S2", false);
        record(s, 0, 1, u2, "0", o1);
        DynamicObject stored = record(n, 0, 0, u2, "1");
        DynamicObject unknownStep = rec(s, 0, 0, u2, o1);
        // Step id 1 matches no step, yet the message names the step by the record's own stepname,
        // "Step 1".
        unknownStep.set("stepid", 1L);
        DynamicObject unknownTask = rec(s, 0, 0, u2, o1);
        unknownTask.set("inittask", task(s, 1, 0));
        // Each bad record gives exactly one message in order; the two T4 records for u2 reject
        // each other, and the reloaded stored record gives none.
        OperationResult r = saveOp(null, unknownStep, unknownTask, rec(s, 1, 0, u2, o1), rec(s, 1, 0, u2, o2),
            rec(s, 0, 0, u3, o4), rec(s, 0, 1, u3, o1), rec(n, 0, 0, u3), rec(n, 0, 1, u3, o1), loaded(stored));
        assertFalse(r.isSuccess());
        assertEquals(List.of(
            "编码为S1的方案不存在名称为Step 1的步骤。",
            "编码为S1的方案不存在名称为T4的初始化任务。",
            "编码为S1的方案下名称为T4的任务项已经分配工号为u2的责任人，无需重复分配。",
            "编码为S1的方案下名称为T4的任务项已经分配工号为u2的责任人，无需重复分配。",
            "下达组织O4不在方案S1可分配组织范围内。",
            "编码为S1的方案下名称为T2任务项已经下达编码为O1的组织，无需重复下达。",
            "编码为S2的方案已存在名称为T1的任务项的下达记录。",
            "编码为S2的方案未开启维度管理，请不要录入下达组织。"), r.getAllErrorOrValidateInfo().stream().map(OperateErrorInfo::getMessage).toList());
        // The failed operation stores nothing, so only the two earlier records remain.
        assertEquals(2, records().size());

        // An org listed twice in one record is rejected, and the message repeats the code.
        OperationResult twice = saveOp(null, rec(s, 1, 0, u3, o2, o2));
        assertEquals(List.of("编码为S1的方案下名称为T4任务项已经下达编码为O2,O2的组织，无需重复下达。"),
            twice.getAllErrorOrValidateInfo().stream().map(OperateErrorInfo::getMessage).toList());
    }

    @Test
    void savetypeSkipsTheValidatorAndTheRecount() {
        DynamicObject s = scheme("S1", true);
        OperateOption option = OperateOption.create();
        // The savetype variable makes the save skip both the validator (duplicate user, O4) and
        // the recount, so statuses stay blank.
        option.setVariableValue("savetype", "manual");
        OperationResult r = saveOp(option, rec(s, 0, 0, u2, o1, o2, o3), rec(s, 0, 0, u2, o4));
        assertTrue(r.isSuccess());
        assertEquals(List.of("T1 u2  [O1, O2, O3] []", "T1 u2  [O4] []"), records().stream().map(this::show).toList());
    }

    // ---- fixture

    /** Steps "Step 1" (T1, T2 enabled, T3 disabled), "Step 2" (T4) and "Step 3" with only a disabled T5. */
    private DynamicObject scheme(String number, boolean dimension) {
        DynamicObject s = row("imic_initialscheme", "number", number, "name", "Scheme " + number, "bizapp", "APP1",
            "enable", "1", "usedimension", dimension);
        Object[][] steps = {{"Step 1", "T1", true, "T2", true, "T3", false}, {"Step 2", "T4", true}, {"Step 3", "T5", false}};
        for (Object[] step : steps) {
            // The values after the step name are pairs of task name and enabled flag.
            step(s, step[0], Arrays.copyOfRange(step, 1, step.length));
        }
        return save(s);
    }

    /**
     * A step's id as a string; the form uses it in control keys such as id + "flex" and id +
     * "underline".
     */
    private static String gid(DynamicObject s, int group) {
        return s.getDynamicObjectCollection("itemgroup").get(group).getString("id");
    }

    private static long task(DynamicObject s, int group, int item) {
        return id(s.getDynamicObjectCollection("itemgroup").get(group).getDynamicObjectCollection("imic_initentry_items").get(item));
    }

    /** An unsaved dispatch record of the task (group, item) of a scheme. */
    private static DynamicObject rec(DynamicObject s, int group, int item, long charge, Object... orgs) {
        DynamicObject g = s.getDynamicObjectCollection("itemgroup").get(group);
        // Status is left unset, so records saved through the operation get theirs from the
        // recount.
        return row("imic_taskdispatchrecord", "initscheme", s.getPkValue(), "bizapp", "APP1", "stepid", g.getLong("id"),
            "stepname", g.getString("stepname"), "inittask", task(s, group, item), "chargeuser", charge, "dispatchorg", orgs);
    }

    private static DynamicObject record(DynamicObject s, int group, int item, long charge, String status, Object... orgs) {
        DynamicObject r = rec(s, group, item, charge, orgs);
        r.set("dispatchstatus", status);
        return save(r);
    }

    private static DynamicObject loaded(DynamicObject r) {
        return BusinessDataServiceHelper.loadSingle(r.getPkValue(), "imic_taskdispatchrecord");
    }

    private static OperationResult saveOp(OperateOption option, DynamicObject... records) {
        return OperationServiceHelper.executeOperate("save", "imic_taskdispatchrecord", records, option);
    }

    private static List<DynamicObject> records() {
        return Arrays.asList(BusinessDataServiceHelper.load("imic_taskdispatchrecord", "id", null));
    }

    /** "task chargeuser status [orgs] [checkers]" of a stored record. */
    private String show(DynamicObject r) {
        DynamicObject charge = r.getDynamicObject("chargeuser");
        DynamicObject task = r.getDynamicObject("inittask");
        // Missing tasks or charge users show as "-", and an unset status leaves an empty slot
        // between spaces.
        return (task == null ? "-" : task.getString("itemname")) + " " + (charge == null ? "-" : charge.getString("number"))
            + " " + r.getString("dispatchstatus") + " " + numbers(r, "dispatchorg") + " " + numbers(r, "checkuser");
    }

    private static List<String> numbers(DynamicObject r, String field) {
        return r.getDynamicObjectCollection(field).stream().map(o -> o.getDynamicObject("fbasedataid").getString("number")).toList();
    }

    private static List<Long> ids(DynamicObject r, String field) {
        return r.getDynamicObjectCollection(field).stream().map(o -> o.getLong("fbasedataid_id")).toList();
    }

    private static FormView open(DynamicObject s) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("imic_taskdispatch");
        p.setCustomParam("schemeid", s.getPkValue());
        return Host.open(p);
    }

    private static List<DynamicObject> rows(FormView v) {
        return v.getModel().getEntryEntity(ENTRY);
    }

    private static List<String> tasks(FormView v) {
        return rows(v).stream().map(r -> r.getDynamicObject("inittask").getString("itemname")).toList();
    }

    @SuppressWarnings("unchecked")
    private static List<String> opColumn(FormView v) {
        // The operation column is read from the orgdistribution control state under "row" plus the
        // row index, first element.
        return rows(v).stream().map(r -> String.valueOf(((List<Object>) v.getControlState("orgdistribution")
            .get("row" + rows(v).indexOf(r))).get(0))).toList();
    }

    private static List<String> counts(FormView v) {
        return List.of("alltasksize", "dispatchtasksize", "undispatchtasksize").stream()
            .map(k -> (String) v.getControlState(k).get("text")).toList();
    }

    @SuppressWarnings("unchecked")
    private static List<String> stepPanels(FormView v) {
        return ((List<Map<String, Object>>) v.getControlState("steppanelap").get("items")).stream().map(i -> (String) i.get("key")).toList();
    }

    /** Primary keys the picker's filters let through. */
    private static List<Object> offered(ListShowParameter p) {
        // Applies the picker's filters to the form it lists and returns the primary keys left.
        return TestData.offered(p.getBillFormId(), p);
    }

    private static ListSelectedRowCollection sel(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        Arrays.stream(pks).forEach(pk -> rows.add(new ListSelectedRow(pk)));
        return rows;
    }


    private static long id(DynamicObject o) {
        return o.getLong("id");
    }
}
