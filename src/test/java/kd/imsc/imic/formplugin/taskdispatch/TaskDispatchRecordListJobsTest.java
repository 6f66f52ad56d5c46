/*
 * Exercises the dispatch record tree list and the check-result dialog on the in-memory Host. setUp
 * saves users, orgs, one cloud and app, three schemes and five dispatch records, then signs in u1.
 * Each list test opens the list through ShowFormHelper.showListForm, with or without a scheme id.
 * It then drives tree clicks, entry row selection, filter searches and toolbar items through Host.
 * Results are read back from the list's "rows" state, label texts, visibility, notifications and
 * shown forms. The dialog tests open imic_taskcheckresult directly and check what is saved to
 * imic_checkresultrecord.
 */
package kd.imsc.imic.formplugin.taskdispatch;

import static kd.imsc.imic.TestData.row;
import static kd.imsc.imic.TestData.save;
import static kd.imsc.imic.TestData.step;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;
import kd.imsc.imic.business.ShowFormHelper;

/** Dispatch record list (imic_taskdispatchtreelist) and check-result dialog (imic_taskcheckresult). */
class TaskDispatchRecordListJobsTest {

    /**
     * setUp fills all of these: u1/u2 are users, o1/o2 orgs, s1/s2 schemes, t1..t3 the three task
     * items of S1, and r1..r5 dispatch records. Each id is read back from save, so no test
     * hardcodes an id.
     */
    private long u1, u2, o1, o2, s1, s2, t1, t2, t3, r1, r2, r3, r4, r5;

    @BeforeEach
    void setUp() {
        Host.reset();
        u1 = save(row("bos_user", "number", "u1", "name", "U1")).getLong("id");
        u2 = save(row("bos_user", "number", "u2", "name", "U2")).getLong("id");
        o1 = save(row("bos_org", "number", "O1", "name", "O1")).getLong("id");
        o2 = save(row("bos_org", "number", "O2", "name", "O2")).getLong("id");
        save(row("bos_devportal_bizcloud", "id", "C1", "number", "c1", "name", "Cloud One"));
        save(row("bos_devportal_bizapp", "id", "A1", "number", "a1", "name", "App One", "bizcloud", "C1"));
        // S1's task items come from the entries of its first item group, which the step(...) call
        // in scheme() creates in the order T1, T2, T3. S2's record r5 reuses S1's t1.
        DynamicObject first = scheme("S1", "Scheme One", "1", false);
        s1 = first.getLong("id");
        List<DynamicObject> items = first.getDynamicObjectCollection("itemgroup").get(0).getDynamicObjectCollection("imic_initentry_items");
        t1 = items.get(0).getLong("id");
        t2 = items.get(1).getLong("id");
        t3 = items.get(2).getLong("id");
        // S3 is saved with enable "0", and recordListJob expects only Scheme One and Scheme Two
        // under the app node.
        s2 = scheme("S2", "Scheme Two", "1", true).getLong("id");
        scheme("S3", "Scheme Off", "0", false);
        // For S1, t1 is assigned to u1 (r1), t2 has no user (r2), and t3 has two records for u2
        // (r3, r4). Counts are per task, so S1 shows 2 dispatched, 1 undispatched and 3 in all,
        // even though it has four records.
        r1 = record(s1, t1, u1, "1");
        r2 = record(s1, t2, 0, "0");
        r3 = record(s1, t3, u2, "1");
        r4 = record(s1, t3, u2, "1");
        r5 = record(s2, t1, 0, "0");
        // Signing in comes last and sets the current user as u1, which grantDispatch(u1) and the
        // per-user tip test rely on.
        Host.signIn(u1);
    }

    /**
     * enable is a string flag ("1" or "0") and usedimension a boolean. Each scheme gets one step,
     * "Step 1", with three tasks. The object that save returns carries the item ids that setUp
     * reads.
     */
    private static DynamicObject scheme(String number, String name, String enable, boolean dimension) {
        DynamicObject s = row("imic_initialscheme", "number", number, "name", name, "bizapp", "A1", "enable", enable,
            "usedimension", dimension);
        step(s, "Step 1", "T1", true, "T2", true, "T3", true);
        return save(s);
    }

    /**
     * A user of 0 leaves chargeuser unset, which is how r2 and r5 become the unassigned records.
     */
    private static long record(long scheme, long task, long user, String status) {
        DynamicObject r = row("imic_taskdispatchrecord", "initscheme", scheme, "bizapp", "A1", "inittask", task,
            "dispatchstatus", status);
        if (user != 0) {
            r.set("chargeuser", user);
        }
        return save(r).getLong("id");
    }


    /** Opened as the scheme form and list open it (todispatchrecord), with or without the scheme id. */
    private static FormView openList(Long schemeId) {
        // The map is built only for a non-null id, because Map.of throws on null values.
        return Host.open(ShowFormHelper.showListForm("imic_taskdispatchrecord", "imic_taskdispatchtreelist", null,
            ShowType.MainNewTabPage, false, true, schemeId == null ? null : Map.of("schemeid", schemeId), null, null, null));
    }

    @SuppressWarnings("unchecked")
    private static Set<Object> rows(FormView v) {
        // Set.copyOf makes the comparison ignore order. Duplicate row keys collapse into one
        // element, and a null key would throw.
        return Set.copyOf((List<Object>) v.getControlState("billlistap").get("rows"));
    }

    private static Object text(FormView v, String label) {
        return v.getControlState(label).get("text");
    }

    private static void grantDispatch(long user) {
        // Saves a permission row for the user on imic_initialscheme with the item id that the
        // todispatch check reads. Without it, todispatch reports an error instead of opening a
        // form.
        save(row("perm_userperm", "user", user, "entitytype", "imic_initialscheme", "permitem", "4AQ5OZC07IJO"));
    }

    @Test
    void recordListJob() {
        // Opening with s1 lists only S1's four records. The dispatch summary stays hidden and the
        // tip panel visible until a scheme node is clicked.
        FormView v = openList(s1);
        assertEquals(Set.of(r1, r2, r3, r4), rows(v));
        assertFalse(v.isVisible("taskdispatchap"));
        assertTrue(v.isVisible("tippanelap"));
        assertEquals(false, v.getControlState("taskentry").get("dispatchpanelap#0.visible"));
        assertEquals(false, v.getControlState("taskentry").get("alltaskpanelap#2.visible"));
        // The tree nests root, then cloud, then app, then schemes, and the node texts are the
        // names saved in setUp.
        TreeNode cloud = v.getTreeModel().getRoot().getChildren().get(0);
        TreeNode app = cloud.getChildren().get(0);
        assertEquals(List.of("Cloud One", "App One"), List.of(cloud.getText(), app.getText()));
        assertEquals(List.of("Scheme One", "Scheme Two"), app.getChildren().stream().map(TreeNode::getText).toList());

        Host.clickTreeNode(v, String.valueOf(s1));
        assertTrue(v.isVisible("taskdispatchap"));
        assertFalse(v.isVisible("tippanelap"));
        // These are the label texts for S1: t1 and t3 are dispatched (2), t2 is not (1), and 3
        // tasks in all.
        assertEquals(List.of("2", "1", "3"), List.of(text(v, "dispatchtasksize"), text(v, "undispatchtasksize"), text(v, "alltasksize")));
        assertEquals("全部任务（3）", text(v, "abstract"));
        assertEquals("已分配责任人的任务项数量。", v.getControlState("dispatchtasktip").get("tips"));

        Host.selectRows(v, "taskentry", 2);
        assertEquals(1, rows(v).size());
        // Filtering on u2 leaves only t3, so the counts become 1 dispatched, 0 undispatched and 1
        // in all.
        Host.filterSearch(v, Map.of("chargeuser.id", u2));
        assertEquals(List.of("1", "0", "1"), List.of(text(v, "dispatchtasksize"), text(v, "undispatchtasksize"), text(v, "alltasksize")));
        Host.selectRows(v, "taskentry", 1);
        assertEquals(Set.of(r3, r4), rows(v));

        // The grant comes before the click. todispatch with selected row r3 then opens
        // imic_taskdispatch carrying S1's id as "schemeid".
        grantDispatch(u1);
        Host.selectListRows(v, r3);
        Host.clickItem(v, "todispatch");
        FormShowParameter shown = v.getShownForms().get(v.getShownForms().size() - 1);
        assertEquals("imic_taskdispatch", shown.getFormId());
        assertEquals(s1, shown.getCustomParam("schemeid"));

        // A list opened without a scheme follows tree clicks. An entry row chosen under S1 does
        // not narrow S2's rows to fewer than r5, and the app node brings back all five records.
        FormView all = openList(null);
        Host.clickTreeNode(all, String.valueOf(s1));
        Host.selectRows(all, "taskentry", 2);
        Host.clickTreeNode(all, String.valueOf(s2));
        assertEquals(Set.of(r5), rows(all));
        Host.clickTreeNode(all, app.getId());
        assertEquals(5, rows(all).size());
    }

    @Test
    void todispatchNeedsThePermission() {
        // With no grant, todispatch gives the error notification and opens nothing. After the rows
        // are cleared (selectListRows with no ids) and the grant is saved, it still opens no form.
        FormView v = openList(null);
        assertEquals(5, rows(v).size());
        Host.selectListRows(v, r1);
        Host.clickItem(v, "todispatch");
        assertEquals(List.of("error: 无“初始化方案”的“任务下达”权限，请联系管理员。"), v.getNotifications());
        assertTrue(v.getShownForms().isEmpty());
        Host.selectListRows(v);
        grantDispatch(u1);
        Host.clickItem(v, "todispatch");
        assertTrue(v.getShownForms().isEmpty());
    }

    @Test
    void tipCloseIsRememberedPerUser() {
        // Closing the tip stays in effect for u1 across tree clicks and across a newly opened
        // list. u2 still sees the tip, and clicking an app node leaves the dispatch summary hidden
        // for u2.
        FormView v = openList(null);
        Host.click(v, "vectorclose");
        assertFalse(v.isVisible("tippanelap"));
        Host.clickTreeNode(v, "C1");
        assertFalse(v.isVisible("tippanelap"));
        assertFalse(openList(null).isVisible("tippanelap"));
        Host.signIn(u2);
        FormView other = openList(null);
        assertTrue(other.isVisible("tippanelap"));
        Host.clickTreeNode(other, "A1");
        assertTrue(other.isVisible("tippanelap"));
        assertFalse(other.isVisible("taskdispatchap"));
    }

    @Test
    void treeNodesFilterSearchAndRefresh() {
        FormView v = openList(null);
        // A cloud node lists every record, and refreshing it returns its one app node.
        Host.clickTreeNode(v, "C1");
        assertEquals(5, rows(v).size());
        assertEquals(List.of("A1"), Host.refreshNode(v, "C1").stream().map(TreeNode::getId).toList());
        Host.clickTreeNode(v, String.valueOf(s2));
        assertEquals(1, rows(v).size());
        assertEquals("未分配全部组织或未设置责任人的任务项数量。", v.getControlState("undispatchtasktip").get("tips"));
        // S2's only record r5 has no user, which gives 0 dispatched and 1 undispatched.
        assertEquals(List.of("0", "1"), List.of(text(v, "dispatchtasksize"), text(v, "undispatchtasksize")));

        // Repeating the same search text moves the tree focus to the next match, from S1 to S2. A
        // text with no match adds a tip notification.
        Host.search(v, "Scheme");
        assertEquals(String.valueOf(s1), v.getControlState("treeview").get("focus"));
        Host.search(v, "Scheme");
        assertEquals(String.valueOf(s2), v.getControlState("treeview").get("focus"));
        Host.search(v, "Nothing");
        assertEquals("tip: 不存在与“Nothing”的相关数据。", v.getNotifications().get(v.getNotifications().size() - 1));

        Host.clickTreeNode(v, String.valueOf(s1));
        // A filter given only as a step name text hides the dispatch summary, even with a scheme
        // selected.
        Host.filterSearch(v, Map.of(), "stepname#Step");
        assertFalse(v.isVisible("taskdispatchap"));
    }

    @Test
    void checkResultJob() {
        // There are three records: keep is at o2, and two are at o1 for t1 and t2. The dialog is
        // opened for o1 with both tasks.
        DynamicObject keep = save(row("imic_checkresultrecord", "initscheme", s1, "inittask", t1, "dispatchorg", o2, "checkresult", "0"));
        save(row("imic_checkresultrecord", "initscheme", s1, "inittask", t1, "dispatchorg", o1, "checkresult", "0"));
        save(row("imic_checkresultrecord", "initscheme", s1, "inittask", t2, "dispatchorg", o1, "checkresult", "0"));
        FormShowParameter p = new FormShowParameter();
        p.setFormId("imic_taskcheckresult");
        p.setCustomParam("org", o1);
        p.setCustomParam("schemeid", s1);
        p.setCustomParam("taskids", List.of(t1, t2));
        FormView v = Host.open(p);

        // Saving with no result entered gives a tip, keeps the dialog open and leaves the table at
        // three rows.
        Host.click(v, "btnsave");
        assertEquals(List.of("tip: 请填写检查结果。"), v.getNotifications());
        assertFalse(v.isClosed());
        assertEquals(3, QueryServiceHelper.query("imic_checkresultrecord", "id", null).size());

        // After "1" is chosen, save closes the dialog and returns "1". The o1 rows then hold t1
        // and t2 with result "1" and scheme s1, and the o2 record still loads.
        Host.setValue(v, "checkresult", "1");
        Host.click(v, "btnsave");
        assertTrue(v.isClosed());
        assertEquals("1", v.getReturnData());
        List<DynamicObject> atO1 = QueryServiceHelper.query("imic_checkresultrecord", "inittask,checkresult,initscheme",
            new QFilter("dispatchorg", "=", o1).toArray());
        assertEquals(Set.of(t1, t2), Set.copyOf(atO1.stream().map(r -> r.getLong("inittask")).toList()));
        assertTrue(atO1.stream().allMatch(r -> "1".equals(r.getString("checkresult")) && r.getLong("initscheme") == s1));
        assertNotNull(BusinessDataServiceHelper.loadSingle(keep.getPkValue(), "imic_checkresultrecord"));
    }

    @Test
    void checkResultCloseReturnsNothing() {
        // Closing after entering a value returns null and writes no record, even though a value
        // was set.
        FormShowParameter p = new FormShowParameter();
        p.setFormId("imic_taskcheckresult");
        p.setCustomParam("org", o1);
        p.setCustomParam("schemeid", s1);
        p.setCustomParam("taskids", List.of(t1));
        FormView v = Host.open(p);
        Host.setValue(v, "checkresult", "1");
        Host.click(v, "btnclose");
        assertTrue(v.isClosed());
        assertNull(v.getReturnData());
        assertTrue(QueryServiceHelper.query("imic_checkresultrecord", "id", null).isEmpty());
    }
}
