// Stand-in for the host platform: filter grid: the entity and field columns it offers and the condition set on it.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    public void setEntityNumber(String entityNumber) {
        state().put("entityNumber", entityNumber);
    }

    public void setFilterColumns(List<Map<String, Object>> columns) {
        state().put("filterColumns", columns);
    }

    public void SetValue(FilterCondition condition) {
        state().put("condition", condition);
    }

    public FilterGridState getFilterGridState() {
        return new FilterGridState((FilterCondition) state().get("condition"));
    }

    public static class FilterGridState {
        private final FilterCondition filterCondition;

        public FilterGridState(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
