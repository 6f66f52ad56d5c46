/*
 * Opens imic_initialscheme in add-new mode through the Host stub and checks how the form reacts to
 * field changes. Before each test the store holds only a user, the app APP1, the bos_org entity
 * row and the form rows F1 and F2. addSteps writes steps and task rows straight into the model;
 * only the later Host.setValue calls go through the form's change handling. item(view, field,
 * step) reads task row 0 under step row `step`, which works because addSteps gives every step
 * exactly one task.
 */
package kd.imsc.imic.formplugin.initialscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

/** A new scheme opened for an app; usedimension, inititem and datajudgebasis changes as the user makes them. */
class InitialSchemeNewFormTest {

    /**
     * Each task row gets these four fields set to the field name plus the step index, such as
     * "pageparam1" for step 1. The tests expect all four to be cleared when inititem changes, but
     * only the two description fields when datajudgebasis is emptied.
     */
    private static final String[] JUDGE = {"pageparam", "datajudgebasis", "datajudgebasisdesc", "datajudgebasisdesc_tag"};

    @BeforeEach
    void setUp() {
        // Clears stored rows and sign-in, so each test sees only the rows saved below.
        Host.reset();
        // The user row has no id here; the save assigns one, and sign-in reads it back afterwards,
        // so sign-in has to follow the save.
        DynamicObject user = row("bos_user", null, "u1");
        SaveServiceHelper.save(new DynamicObject[] {user, row("bos_devportal_bizapp", "APP1", "app1"),
            row("bos_entityobject", "bos_org", "bos_org"), row("bos_formmeta", "F1", "form1"), row("bos_formmeta", "F2", "form2")});
        Host.signIn(user.getLong("id"));
    }

    private static DynamicObject row(String entity, String id, String number) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        // Rows built with a null id get their key from the save; the app, entity and form rows get
        // the fixed keys that the tests and the form look up by.
        if (id != null) {
            row.set("id", id);
        }
        row.set("number", number);
        row.set("name", number);
        return row;
    }

    private static FormView openNew(Object bizApp) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("imic_initialscheme");
        p.setStatus(OperationStatus.ADDNEW);
        // With a null bizApp the custom parameter is left out entirely; the second test relies on
        // this to check that bizapp stays empty.
        if (bizApp != null) {
            p.setCustomParam("bizapp", bizApp);
        }
        return Host.open(p);
    }

    /** Adds steps with one task row each (as the host's new-row buttons do) whose page param and judge basis are filled. */
    private static void addSteps(FormView view, int steps) {
        IDataModel model = view.getModel();
        for (int s = 0; s < steps; s++) {
            model.createNewEntryRow("itemgroup");
            // The returned index addresses the new task row when its fields are set below.
            int item = model.createNewEntryRow("imic_initentry_items");
            model.setValue("inititem", "F1", item);
            for (String field : JUDGE) {
                model.setValue(field, field + s, item);
            }
        }
    }

    private static Object item(FormView view, String field, int step) {
        return view.getModel().getValue(field, 0, step);
    }

    private static void assertCleared(FormView view, String field, int step) {
        // isEmpty accepts both null and "", so either way of clearing the field passes.
        assertTrue(StringUtils.isEmpty((String) item(view, field, step)), field);
    }

    @Test
    void newSchemeForAnApp() {
        FormView view = openNew("APP1");
        assertEquals("APP1", ((DynamicObject) view.getModel().getValue("bizapp")).getPkValue());

        // Switching usedimension on is expected to preset dimensiontype to the bos_org entity row
        // saved in setUp.
        Host.setValue(view, "usedimension", true);
        assertEquals("bos_org", ((DynamicObject) view.getModel().getValue("dimensiontype")).getPkValue());

        addSteps(view, 2);
        // Selecting step row 1 makes it the parent row, so the inititem change on task row 0 lands
        // on step 1's task; step 0's task must keep "pageparam0" and the rest.
        Host.selectRows(view, "itemgroup", 1);
        Host.setValue(view, "inititem", "F2", 0);
        assertEquals("F2", ((DynamicObject) item(view, "inititem", 1)).getPkValue());
        for (String field : JUDGE) {
            assertCleared(view, field, 1);
            assertEquals(field + 0, item(view, field, 0), field);
        }

        Host.selectRows(view, "itemgroup", 0);
        // An empty string counts as clearing: both descriptions of step 0 are emptied while
        // pageparam keeps its value.
        Host.setValue(view, "datajudgebasis", "", 0);
        assertCleared(view, "datajudgebasisdesc", 0);
        assertCleared(view, "datajudgebasisdesc_tag", 0);
        assertEquals("pageparam0", item(view, "pageparam", 0));
    }

    @Test
    void withoutAppParamAndWithDimensionOffNothingIsPreset() {
        FormView view = openNew(null);
        assertNull(view.getModel().getValue("bizapp"));
        Host.setValue(view, "usedimension", true);
        // Switching the flag off again still leaves the bos_org type that switching it on had set.
        Host.setValue(view, "usedimension", false);
        assertEquals("bos_org", ((DynamicObject) view.getModel().getValue("dimensiontype")).getPkValue());
    }

    @Test
    void onlyClearingTheJudgeBasisClearsItsDescriptions() {
        FormView view = openNew("APP1");
        addSteps(view, 1);
        // A non-empty new value leaves both descriptions alone; the null at the next change clears
        // them, just as "" did in the first test.
        Host.setValue(view, "datajudgebasis", "other", 0);
        assertEquals("datajudgebasisdesc0", item(view, "datajudgebasisdesc", 0));
        assertEquals("datajudgebasisdesc_tag0", item(view, "datajudgebasisdesc_tag", 0));
        Host.setValue(view, "datajudgebasis", null, 0);
        assertCleared(view, "datajudgebasisdesc", 0);
        assertCleared(view, "datajudgebasisdesc_tag", 0);
    }
}
