// Stand-in for the host platform: report filter items (name, value, compare type).
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class FilterInfo {
    private final List<Object[]> items = new ArrayList<>();

    public void addFilterItem(String name, Object value) {
        addFilterItem(name, value, "=");
    }

    public void addFilterItem(String name, Object value, String compareType) {
        items.add(new Object[] {name, value, compareType});
    }

    public List<Object[]> getFilterItems() {
        return items;
    }
}
