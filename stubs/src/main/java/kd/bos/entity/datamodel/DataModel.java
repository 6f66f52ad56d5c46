// Stand-in for the host platform: the data model of a form: one DynamicObject of the form's type, its entry
// rows (sub-entries under the parent's current row), current and selected rows, and propertyChanged
// after a setValue that changes a value outside beginInit/endInit.
package kd.bos.entity.datamodel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

public class DataModel implements IDataModel {
    private DynamicObject data;
    private final Consumer<PropertyChangedArgs> changed;
    private final Map<String, String> entryOf = new HashMap<>();
    private final Map<String, String> parentOf = new LinkedHashMap<>();
    private final Map<String, DynamicProperty> props = new HashMap<>();
    private final Map<String, Integer> current = new HashMap<>();
    private final Map<String, int[]> selected = new HashMap<>();
    private boolean init;

    public DataModel(DynamicObject data, Consumer<PropertyChangedArgs> changed) {
        this.data = data;
        this.changed = changed;
        if (data != null) {
            walk(data.getDataEntityType(), null);
        }
    }

    private void walk(DynamicObjectType type, String entry) {
        for (DynamicProperty p : type.getProperties()) {
            if (!props.containsKey(p.getName())) {
                props.put(p.getName(), p);
                entryOf.put(p.getName(), entry);
            }
            if (p instanceof EntryProp e) {
                parentOf.put(p.getName(), entry);
                walk(e.getDynamicCollectionItemPropertyType(), p.getName());
            }
        }
    }

    /** Property of a header or entry field (or an entry itself), null when unknown. */
    public DynamicProperty getProperty(String name) {
        return props.get(name);
    }

    /** Entry a field lives in (null for the header). */
    public String getEntryOf(String name) {
        return entryOf.get(name);
    }

    public List<String> getEntries() {
        return List.copyOf(parentOf.keySet());
    }

    public boolean isEntry(String name) {
        return parentOf.containsKey(name);
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // The includeEntry flag is ignored here, so both overloads return the same header object;
        // on the platform the flag decides whether entry rows are loaded into the returned entity.
        return data;
    }

    private DynamicObjectCollection rows(String entry, int parentRow) {
        String parent = parentOf.get(entry);
        DynamicObject owner = parent == null ? data : row(parent, parentRow, -1);
        return owner == null ? new DynamicObjectCollection() : owner.getDynamicObjectCollection(entry);
    }

    private DynamicObject row(String entry, int row, int parentRow) {
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = rows(entry, parentRow);
        int r = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1, -1);
    }

    @Override
    public Object getValue(String name, int row) {
        return getValue(name, row, -1);
    }

    @Override
    public Object getValue(String name, int row, int parentRow) {
        DynamicObject owner = row(entryOf.get(name), row, parentRow);
        return owner == null ? null : owner.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1, -1);
    }

    @Override
    public void setValue(String name, Object value, int row) {
        setValue(name, value, row, -1);
    }

    @Override
    public void setValue(String name, Object value, int row, int parentRow) {
        String entry = entryOf.get(name);
        DynamicObject owner = row(entry, row, parentRow);
        if (owner == null) {
            return;
        }
        Object old = owner.get(name);
        Object oldPlain = plain(old);
        owner.set(name, value);
        Object now = owner.get(name);
        if (!init && !Objects.equals(oldPlain, plain(now))) {
            int r = entry == null ? 0 : row < 0 ? getEntryCurrentRowIndex(entry) : row;
            changed.accept(new PropertyChangedArgs(name, new ChangeData(r, old, now)));
        }
    }

    /** Comparable form of a value: basedata by id, multi basedata / entries as id lists. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject d) {
            return d.getDataEntityType().getProperty("fbasedataid_id") != null ? d.get("fbasedataid_id") : d.getPkValue();
        }
        return v instanceof DynamicObjectCollection c ? c.stream().map(DataModel::plain).toList() : v;
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        return current.getOrDefault(entry, -1);
    }

    /** Moves the current row of an entry; its sub-entries lose their current and selected rows. */
    public void setEntryCurrentRowIndex(String entry, int row) {
        current.put(entry, row);
        parentOf.forEach((sub, parent) -> {
            if (entry.equals(parent)) {
                current.remove(sub);
                selected.remove(sub);
            }
        });
    }

    public int[] getSelectRows(String entry) {
        return selected.getOrDefault(entry, new int[0]);
    }

    public void setSelectRows(String entry, int[] rows) {
        selected.put(entry, rows);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return rows(entry, -1);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row, int parentRow) {
        return row(entry, row, parentRow);
    }

    @Override
    public int createNewEntryRow(String entry) {
        // This stub only adds the row, numbers it and makes it current; no afterAddRow event
        // reaches plug-ins, unlike on the platform.
        DynamicObjectCollection rows = rows(entry, -1);
        rows.addNew().set("seq", rows.size());
        setEntryCurrentRowIndex(entry, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] created = new int[count];
        for (int i = 0; i < count; i++) {
            created[i] = createNewEntryRow(entry);
        }
        return created;
    }

    @Override
    public int insertEntryRow(String entry, int row) {
        DynamicObjectCollection rows = rows(entry, -1);
        int at = Math.min(Math.max(row, 0), rows.size());
        rows.addNew();
        rows.add(at, rows.remove(rows.size() - 1));
        renumber(rows);
        setEntryCurrentRowIndex(entry, at);
        return at;
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        deleteEntryRows(entry, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entry, int[] rowIndexes) {
        // No beforeDeleteRow or afterDeleteRow event reaches plug-ins in this stub, unlike on the
        // platform, which raises them around the removal.
        DynamicObjectCollection rows = rows(entry, -1);
        int[] sorted = Arrays.stream(rowIndexes).distinct().sorted().toArray();
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        renumber(rows);
        setSelectRows(entry, new int[0]);
        setEntryCurrentRowIndex(entry, Math.min(getEntryCurrentRowIndex(entry), rows.size() - 1));
    }

    @Override
    public void deleteEntryData(String entry) {
        rows(entry, -1).clear();
        setSelectRows(entry, new int[0]);
        setEntryCurrentRowIndex(entry, -1);
    }

    private static void renumber(List<DynamicObject> rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void beginInit() {
        init = true;
    }

    @Override
    public void endInit() {
        init = false;
    }
}
