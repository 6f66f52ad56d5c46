/*
 * Checks ImicWorkBenchHelper as the workbench form calls it. setUp saves two users, org o1 placed
 * in view schema 01, org o2 with no structure, view types 01 and 02, clouds C1 and C2 where C2 has
 * the lower seq, one app in each cloud, and grants for u1 only, then signs in u1. Each test builds
 * schemes, then checks the numbers getSchemeNumList returns at an org, the notices on the view,
 * the order cached under schemeorders, or the models from getAllSchemeInfos.
 */
package kd.imsc.imic.business.workbench;

import static kd.imsc.imic.TestData.row;
import static kd.imsc.imic.TestData.save;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.stub.Host;
import kd.imsc.imic.business.workbench.model.InitSchemeModel;
import kd.imsc.imic.business.workbench.model.InitStepModel;

/** ImicWorkBenchHelper.getSchemeNumList and getAllSchemeInfos, called as a workbench form calls them. */
class ImicWorkBenchHelperTest {

    private static final String PERM = "47150e89000000ac";
    private long u1, u2, o1, o2, vt1, vt2;

    @BeforeEach
    void setUp() {
        Host.reset();
        u1 = save(row("bos_user", "number", "u1")).getLong("id");
        u2 = save(row("bos_user", "number", "u2")).getLong("id");
        long view = save(row("bos_org_viewschema", "number", "01", "treetype", "01")).getLong("id");
        DynamicObject org = row("bos_org", "number", "O1", "name", "O1");
        org.getDynamicObjectCollection("structure").addNew().set("view", view);
        o1 = save(org).getLong("id");
        o2 = save(row("bos_org", "number", "O2")).getLong("id");
        vt1 = save(row("bos_org_viewtype", "fnumber", "01")).getLong("id");
        vt2 = save(row("bos_org_viewtype", "fnumber", "02")).getLong("id");
        save(row("bos_entityobject", "id", "bos_org", "number", "bos_org"));
        save(row("bos_formmeta", "id", "G1", "number", "imic_guide_a"));
        save(row("bos_devportal_bizcloud", "id", "C1", "name", "Cloud One", "seq", 2));
        save(row("bos_devportal_bizcloud", "id", "C2", "name", "Cloud Two", "seq", 1));
        save(row("bos_devportal_bizapp", "id", "A1", "name", "App One", "bizcloud", "C1", "seq", 1));
        save(row("bos_devportal_bizapp", "id", "A2", "name", "App Two", "bizcloud", "C2", "seq", 1));
        // u1 may use the guide form on A1 at o1 only and on A2 at any org; u2 gets no grant rows
        // at all.
        grant("A1", "imic_guide_a", o1);
        grant("A2", "imic_guide_a", 0);
        grant("1KBEY0C69Q92", "imic_initguide", 0);
        Host.signIn(u1);
    }

    private void grant(String app, String form, long org) {
        DynamicObject g = row("perm_userperm", "user", u1, "bizapp", app, "entitytype", form, "permitem", PERM);
        if (org != 0) {
            g.set("org", org);
        }
        save(g);
    }

    /** A scheme of the app; steps are arrays of items "name:enabled:mustset". */
    private static DynamicObject scheme(String number, String app, boolean dimension, String guide, String caliber,
                                        Object[] viewTypes, String[]... steps) {
        DynamicObject s = row("imic_initialscheme", "number", number, "name", "Scheme " + number, "bizapp", app,
            "enable", "1", "usedimension", dimension, "initguide", guide, "defaultcaliber", caliber,
            "mulorgviewtype", viewTypes);
        for (String[] step : steps) {
            DynamicObject g = s.getDynamicObjectCollection("itemgroup").addNew();
            g.set("stepname", "Step " + s.getDynamicObjectCollection("itemgroup").size());
            for (String item : step) {
                // Each item string splits on colons into name, enabled flag and must-set flag, so
                // "i2:1:1" is an enabled, must-set item named i2.
                String[] p = item.split(":");
                DynamicObject i = g.getDynamicObjectCollection("imic_initentry_items").addNew();
                i.set("itemname", p[0]);
                i.set("itemenabled", p[1]);
                i.set("initconfigmustset", p[2]);
            }
        }
        return save(s);
    }

    private static long item(DynamicObject scheme, int step, int item) {
        return scheme.getDynamicObjectCollection("itemgroup").get(step)
            .getDynamicObjectCollection("imic_initentry_items").get(item).getLong("id");
    }

    /**
     * A nonzero org sets the unit's org and uses its id as text for the dimension; a zero org sets
     * neither.
     */
    private static void done(DynamicObject scheme, long item, long org) {
        DynamicObject u = row("imic_progressunit", "initialscheme", scheme.getPkValue(), "initialschemeentryid", item);
        if (org != 0) {
            u.set("org", org);
            u.set("dimension", String.valueOf(org));
        }
        save(u);
    }


    /** The workbench form of the other module has no metadata here: its view is a plain one. */
    private static FormView workbench() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("imic_workbench");
        return Host.open(p);
    }

    private static List<String> order(long org, FormView view) {
        return ImicWorkBenchHelper.getSchemeNumList(org, RequestContext.get().getCurrUserId(), view);
    }

    @Test
    void schemeOrderJob() {
        // SA and SE differ only in view type, 01 against 02. SC and SF are both dimension schemes,
        // but only SC has a bos_org dimension type and an assign record at o1.
        scheme("SA", "A2", false, "imic_guide_a", "A", new Object[] {vt1});
        scheme("SB", "A1", false, "", "A", null);
        DynamicObject sc = scheme("SC", "A1", true, "imic_guide_a", "A", null);
        sc.set("dimensiontype", "bos_org");
        save(sc);
        save(row("imic_assignrecord", "initialscheme", sc.getPkValue(), "dimension", String.valueOf(o1), "org", o1));
        scheme("SD", "A1", false, "imic_missing", "A", null);
        scheme("SE", "A2", false, "imic_guide_a", "A", new Object[] {vt2});
        scheme("SF", "A1", true, "imic_guide_a", "A", null);

        FormView view = workbench();
        // SA of App Two comes first because cloud C2 has the lower seq. SE, SF and SD drop out,
        // and SC comes before SB even though SB's number sorts first.
        assertEquals(List.of("SA", "SC", "SB"), order(o1, view));
        // SD, whose guide form has no metadata row, is reported by number and name and is not
        // listed.
        assertEquals(List.of("tip: 编码为【SD】，名称为【Scheme SD】的方案中页面向导标识关联元数据有误，请联系管理员检查和反馈。"),
            view.getNotifications());
        assertEquals("[\"SA\",\"SC\",\"SB\"]", ImicWorkBenchCache.queryRecord("schemeorders", u1));
        // At org 0 and with no view, the only scheme expected is SB, which has no guide, view type
        // or dimension.
        assertEquals(List.of("SB"), order(0, null));
    }

    @Test
    void storedOrderKeepsPermittedSchemesAndAppendsNewOnes() {
        DynamicObject sa = scheme("SA", "A2", false, "imic_guide_a", "A", null);
        scheme("SB", "A1", false, "", "A", null);
        scheme("SD", "A1", false, "imic_missing", "A", null);
        // The stored order names SX, which no scheme has, and SA, which is disabled next; SG is
        // created only after the order is stored.
        ImicWorkBenchCache.updateRecord("schemeorders", "[\"SB\",\"SX\",\"SA\"]", u1);
        sa.set("enable", "0");
        save(sa);
        scheme("SG", "A2", false, "imic_guide_a", "A", null);
        // The stored order is kept for schemes still shown and SG is appended, so [SB, SX, SA]
        // becomes [SB, SG], and that replaces the cached value.
        assertEquals(List.of("SB", "SG"), order(o2, null));
        assertEquals("[\"SB\",\"SG\"]", ImicWorkBenchCache.queryRecord("schemeorders", u1));
    }

    @Test
    void noPermissionGivesNoSchemes() {
        scheme("SA", "A2", false, "imic_guide_a", "A", null);
        DynamicObject sc = scheme("SC", "A1", true, "imic_guide_a", "A", null);
        // SC has isalluse but no assign record, yet it is expected at o1, unlike SF in
        // schemeOrderJob.
        sc.set("isalluse", true);
        save(sc);
        assertEquals(List.of("SA", "SC"), order(o1, null));
        // At o2 SC drops out; u1's A1 grant is limited to o1.
        assertEquals(List.of("SA"), order(o2, null));
        Host.signIn(u2);
        assertEquals(List.of(), order(o1, workbench()));
    }

    @Test
    void schemeProgressJob() {
        // Caliber A scheme: step 1 has enabled i1, enabled must-set i2 and disabled i3; step 2
        // holds only a disabled item; step 3 has enabled i4.
        DynamicObject sa = scheme("SA", "A2", false, "", "A", null,
            new String[] {"i1:1:0", "i2:1:1", "i3:0:0"}, new String[] {"off:0:0"}, new String[] {"i4:1:0"});
        // Caliber B dimension scheme: step 1 has must-set m1 and m2 around the optional n1, and
        // step 2 has only the optional n2.
        DynamicObject sc = scheme("SC", "A1", true, "", "B", null,
            new String[] {"m1:1:1", "n1:1:0", "m2:1:1"}, new String[] {"n2:1:0"});
        DynamicObject sn = scheme("SN", "A1", false, "", "B", null, new String[] {"n3:1:0"});
        done(sa, item(sa, 0, 0), o2);
        done(sc, item(sc, 0, 0), o1);
        done(sc, item(sc, 0, 1), o1);
        done(sc, item(sc, 0, 2), o2);

        List<InitSchemeModel> models = ImicWorkBenchHelper.getAllSchemeInfos(List.of("SC", "SA", "SN"), o1);
        assertEquals(List.of("SC", "SA", "SN"), models.stream().map(InitSchemeModel::getSchemeNum).toList());
        // Caliber A schemes are expected to show the app name alone, and caliber B schemes show
        // the app name and scheme name joined by a full-width colon.
        assertEquals(List.of("App One：Scheme SC", "App Two", "App One：Scheme SN"),
            models.stream().map(InitSchemeModel::getSchemeName).toList());
        // SA counts its enabled items i1, i2 and i4; i1 is done at o2, which still counts since SA
        // has no dimension, so 1 of 3 gives 33. SC counts only must-set m1 and m2, and only m1 is
        // done at o1, so 1 of 2 gives 50. SN counts nothing and shows 100.
        assertEquals(List.of(50, 33, 100), models.stream().map(InitSchemeModel::getInitProgress).toList());
        assertEquals(sa.getLong("id"), models.get(1).getSchemeId());

        // SA's step 2 has no enabled item and is left out, so Step 3 is shown with seq 2; a partly
        // done step is process and an untouched one is wait. SC's step 2 counts no must-set item
        // and shows 0/0, 100 and finish.
        assertEquals(List.of("1 Step 1 1/2 50 process", "2 Step 3 0/1 0 wait"), steps(models.get(1)));
        assertEquals(List.of("1 Step 1 1/2 50 process", "2 Step 2 0/0 100 finish"), steps(models.get(0)));
        assertEquals(List.of("1 Step 1 0/0 100 finish"), steps(models.get(2)));
    }

    private static List<String> steps(InitSchemeModel m) {
        return m.getInitStepModels().stream().map((InitStepModel s) -> s.getSeq() + " " + s.getStepName() + " "
            + s.getStepCompleteItemSize() + "/" + s.getStepAllItemSize() + " " + s.getStepInitProgress() + " "
            + s.getStepStatus()).toList();
    }
}
