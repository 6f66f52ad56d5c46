package kd.imsc.imic;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Test data made through the host API: a new row of an entity from name/value pairs, and its save; and the rows a
 * list offers. */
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

    /** Primary keys, in id order, of the rows of the entity that the list's filters select. */
    public static List<Object> offered(String entity, ListShowParameter p) {
        FilterParameter parameter = p.getListFilterParameter();
        List<QFilter> filters = new ArrayList<>(parameter.getQFilters());
        if (parameter.getFilter() != null) {
            filters.add(parameter.getFilter());
        }
        return QueryServiceHelper.queryPrimaryKeys(entity, filters.toArray(new QFilter[0]), "id", -1);
    }
}
