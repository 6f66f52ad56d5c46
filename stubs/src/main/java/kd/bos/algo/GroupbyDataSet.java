// Stand-in for the host platform: groups DataSet rows by fields and adds max / count columns.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final List<String> names;
    private final List<Object[]> rows;
    private final String[] groupFields;
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(List<String> names, List<Object[]> rows, String[] groupFields) {
        this.names = names;
        this.rows = rows;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet max(String field) {
        aggregates.add(new String[]{"max", field, field});
        return this;
    }

    public GroupbyDataSet count(String alias) {
        aggregates.add(new String[]{"count", null, alias});
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet finish() {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : rows) {
            List<Object> key = Arrays.stream(groupFields).map(f -> row[names.indexOf(f)]).toList();
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        List<String> outNames = new ArrayList<>(Arrays.asList(groupFields));
        aggregates.forEach(a -> outNames.add(a[2]));
        List<Object[]> out = new ArrayList<>();
        groups.forEach((key, members) -> {
            List<Object> values = new ArrayList<>(key);
            for (String[] a : aggregates) {
                if ("count".equals(a[0])) {
                    values.add(members.size());
                } else {
                    int i = names.indexOf(a[1]);
                    values.add(members.stream().map(m -> (Comparable) m[i]).filter(v -> v != null)
                            .max(Comparable::compareTo).orElse(null));
                }
            }
            out.add(values.toArray());
        });
        return new DataSet(outNames, out);
    }
}
