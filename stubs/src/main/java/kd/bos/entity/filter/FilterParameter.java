// Stand-in for the host platform: list filters; the one filter set by setFilter (a new one replaces it)
// and every filter added to getQFilters() are ANDed.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterParameter {
    private QFilter filter;
    private final List<QFilter> qFilters = new ArrayList<>();

    public FilterParameter() {
    }

    public FilterParameter(QFilter filter, String orderBy) {
        setFilter(filter);
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** All that the list ANDs: the set filter, if any, then the added ones. */
    public List<QFilter> allFilters() {
        List<QFilter> all = new ArrayList<>(qFilters);
        if (filter != null) {
            all.add(0, filter);
        }
        return all;
    }

    @Override
    public String toString() {
        return allFilters().toString();
    }
}
