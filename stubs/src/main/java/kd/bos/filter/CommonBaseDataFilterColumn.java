// Stand-in for the host platform: a common filter column on a basedata field.
package kd.bos.filter;

import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonBaseDataFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems;
    private boolean mustInput;
    private boolean multi = true;

    public CommonBaseDataFilterColumn(String fieldName) {
        super(fieldName);
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    @Override
    public String toString() {
        return super.toString() + (mustInput ? " must" : "") + (multi ? " multi" : "") + (comboItems == null ? "" : " " + comboItems);
    }
}
