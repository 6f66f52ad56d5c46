/*
 * Checks InitIalSchemeHelper against stored rows. setUp saves app APP1 and enabled scheme S1 with
 * one step holding Task 1 and Task 2, and keeps the ids the items get on saving. Tests then add
 * progress units, assign and dispatch records, or more schemes, and check the lookups, the in-use
 * check and the progress recalculation.
 */
package kd.imsc.imic.common;

import static kd.imsc.imic.TestData.row;
import static kd.imsc.imic.TestData.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** InitIalSchemeHelper public calls on stored schemes, progress units, assign and dispatch records. */
class InitIalSchemeHelperTest {

    private DynamicObject scheme;
    private long task1;
    private long task2;

    @BeforeEach
    void setUp() {
        DataStore.reset();
        DB.reset();
        RequestContext.reset();
        save(row("bos_devportal_bizapp", "id", "APP1", "number", "app1", "name", "App 1"));
        scheme = scheme("S1", "1");
        DynamicObject group = scheme.getDynamicObjectCollection("itemgroup").addNew();
        group.set("stepname", "Step 1");
        DynamicObject item1 = group.getDynamicObjectCollection("imic_initentry_items").addNew();
        item1.set("itemname", "Task 1");
        DynamicObject item2 = group.getDynamicObjectCollection("imic_initentry_items").addNew();
        item2.set("itemname", "Task 2");
        save(scheme);
        // Item ids are read only after the save, which fills them in.
        task1 = item1.getLong("id");
        task2 = item2.getLong("id");
    }

    @Test
    void helperCallsOnStoredData() {
        long schemeId = scheme.getLong("id");
        assertFalse(InitIalSchemeHelper.existSchemeRecord(schemeId));
        // Dimension 10 gets units for both tasks at times 1000 and 3000, and dimension 20 gets one
        // unit for Task 1 at 2000.
        DynamicObject oldest = unit("10", task1, 1000);
        unit("10", task2, 3000);
        DynamicObject other = unit("20", task1, 2000);

        assertTrue(InitIalSchemeHelper.existSchemeRecord(schemeId));
        DynamicObject loaded = InitIalSchemeHelper.getInitialScheme(schemeId);
        assertEquals("S1", loaded.getString("number"));
        assertEquals("App 1", loaded.getDynamicObject("bizapp").getString("name"));

        List<DynamicObject> units = InitIalSchemeHelper.getProgressUnits(schemeId, "10");
        assertEquals(List.of(task1, task2), units.stream().map(u -> u.getLong("initialschemeentryid")).toList());
        // The recalculation below still expects all three units after this returned list is
        // emptied.
        units.clear();

        // Each saved unit is expected to carry the unit count of its dimension, 2 for 10 and 1 for
        // 20. The only unit of dimension 20 becomes lastcompleted, while the oldest unit of 10
        // does not.
        List<DynamicObject> saved = InitIalSchemeHelper.reCalculateSchemeProgress(schemeId);
        Map<String, Integer> counts = saved.stream()
                .collect(Collectors.toMap(u -> u.getString("dimension"), u -> u.getInt("completeditems")));
        assertEquals(Map.of("10", 2, "20", 1), counts);
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(other.getPkValue(), "imic_progressunit");
        assertTrue(stored.getBoolean("lastcompleted"));
        assertEquals(1, stored.getInt("completeditems"));
        assertFalse(BusinessDataServiceHelper.loadSingle(oldest.getPkValue(), "imic_progressunit").getBoolean("lastcompleted"));

        // S2 is disabled, so the one-argument lookup returns only S1 and passing false returns
        // only S2.
        DynamicObject disabled = save(scheme("S2", "0"));
        assertEquals(List.of(schemeId), InitIalSchemeHelper.getSchemeIdsByBizAppId("APP1"));
        assertEquals(List.of(disabled.getPkValue()), InitIalSchemeHelper.getSchemeIdsByBizAppId("APP1", false));
    }

    @Test
    void eachRecordKindMarksTheSchemeInUse() {
        Object assigned = scheme.getPkValue();
        // An assign record on S1, and a dispatch record on S2 linked through initscheme, each make
        // existSchemeRecord true; S3 has neither.
        save(row("imic_assignrecord", "initialscheme", assigned, "dimension", "10"));
        Object dispatched = save(scheme("S2", "1")).getPkValue();
        save(row("imic_taskdispatchrecord", "initscheme", dispatched, "inittask", task1, "dispatchstatus", "1"));
        Object unused = save(scheme("S3", "1")).getPkValue();
        assertTrue(InitIalSchemeHelper.existSchemeRecord(assigned));
        assertTrue(InitIalSchemeHelper.existSchemeRecord(dispatched));
        assertFalse(InitIalSchemeHelper.existSchemeRecord(unused));
    }

    @Test
    void blankAppOrUnknownAppGivesNoSchemes() {
        // A blank app id gives null rather than a list, an unknown app gives an empty list, and a
        // scheme with no units gives empty results for both the unit lookup and the recalculation.
        assertNull(InitIalSchemeHelper.getSchemeIdsByBizAppId(" "));
        assertTrue(InitIalSchemeHelper.getSchemeIdsByBizAppId("APP2").isEmpty());
        assertTrue(InitIalSchemeHelper.getProgressUnits(scheme.getLong("id"), "10").isEmpty());
        assertTrue(InitIalSchemeHelper.reCalculateSchemeProgress(scheme.getLong("id")).isEmpty());
    }

    private DynamicObject scheme(String number, String enable) {
        return row("imic_initialscheme", "number", number, "name", number, "bizapp", "APP1", "enable", enable);
    }

    private DynamicObject unit(String dimension, long task, long time) {
        return save(row("imic_progressunit", "initialscheme", scheme.getPkValue(), "dimension", dimension,
                "initialschemeentryid", task, "completetime", new Date(time)));
    }
}
