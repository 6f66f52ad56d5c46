package kd.imsc.imic;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Test data made through the host API: a new row of an entity from name/value pairs, and its save; a scheme step with
 * its tasks; and the rows a list offers. */
public final class TestData {

    private TestData() {
    }

    public static DynamicObject row(String entity, Object... values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return row;
    }

    public static DynamicObject save(DynamicObject row) {
        SaveServiceHelper.save(new DynamicObject[] {row});
        return row;
    }

    /** Adds a step to a scheme with its task items, given as name/enabled pairs. */
    public static DynamicObject step(DynamicObject scheme, Object name, Object... items) {
        DynamicObject step = scheme.getDynamicObjectCollection("itemgroup").addNew();
        step.set("stepname", name);
        for (int i = 0; i < items.length; i += 2) {
            DynamicObject item = step.getDynamicObjectCollection("imic_initentry_items").addNew();
            item.set("itemname", items[i]);
            item.set("itemenabled", items[i + 1]);
        }
        return step;
    }

    /** Primary keys, in id order, of the rows of the entity that the list's filters select. */
    public static List<Object> offered(String entity, ListShowParameter p) {
        return QueryServiceHelper.queryPrimaryKeys(entity, p.getListFilterParameter().allFilters().toArray(new QFilter[0]), "id", -1);
    }
}
