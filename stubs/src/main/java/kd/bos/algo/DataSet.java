// Stand-in for the host platform: an in-memory table of query rows that can be iterated and grouped.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<String> names;
    private final List<Object[]> rows;

    public DataSet(List<String> names, List<Object[]> rows) {
        this.names = names;
        this.rows = rows;
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(names, rows, fields);
    }

    /** The rows live in memory, so closing frees nothing. */
    @Override
    public void close() {
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(values -> new Row(names, values)).iterator();
    }
}
