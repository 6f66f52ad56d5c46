// Stand-in for the host platform: the list control: selected rows, and the rows of the listed entity its
// filters (show parameter, tree node, filter container, query filter) select from the store.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillList extends Control {
    public ListSelectedRowCollection getSelectedRows() {
        return (ListSelectedRowCollection) state().computeIfAbsent("selected", k -> new ListSelectedRowCollection());
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    public void clearSelection() {
        state().remove("selected");
    }

    public void setQueryFilterParameter(FilterParameter parameter) {
        state().put("query", parameter.allFilters());
    }

    /** Filters of one source: "tree" or "container"; new ones drop the query filter, as a new node or search does. */
    public void setFilters(String source, List<QFilter> filters) {
        state().remove("query");
        state().put(source, filters);
    }

    public void refreshData() {
        state().put("rows", getRows());
    }

    /** Primary keys of the rows the list's filters select from the store. */
    @SuppressWarnings("unchecked")
    public List<Object> getRows() {
        String entity = view.getEntityId();
        List<QFilter> filters = new ArrayList<>();
        if (view.getFormShowParameter() instanceof ListShowParameter p) {
            filters.addAll(p.getListFilterParameter().allFilters());
        }
        for (String source : new String[] {"tree", "container", "query"}) {
            filters.addAll((List<QFilter>) state().getOrDefault(source, List.of()));
        }
        return EntityMetadataCache.getMetadataJson(entity) == null ? List.of()
            : QueryServiceHelper.queryPrimaryKeys(entity, filters.toArray(new QFilter[0]), null, -1);
    }
}
