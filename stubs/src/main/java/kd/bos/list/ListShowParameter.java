// Stand-in for the host platform: how to show a list: the listed bill form, its filters and selection.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private final FilterParameter listFilterParameter = new FilterParameter();
    private ListSelectedRowCollection listSelectedRowCollection;
    private boolean multiSelect;
    private boolean lookUp;
    private boolean mustInput;
    private boolean showApproved = true;
    private boolean showTitle = true;
    private int f7Style;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public FilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public void setListSelectedRowCollection(ListSelectedRowCollection rows) {
        this.listSelectedRowCollection = rows;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /**
     * The platform passes these settings on to the list it opens; in this stub lookUp appears only
     * in toString, and showApproved, showTitle and f7Style are stored but never read.
     */
    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setF7Style(int f7Style) {
        this.f7Style = f7Style;
    }

    @Override
    public String toString() {
        return super.toString() + "{bill=" + billFormId + ", filters=" + listFilterParameter
            + (multiSelect ? ", multi" : "") + (lookUp ? ", lookup" : "") + (mustInput ? ", mustInput" : "")
            + (listSelectedRowCollection == null ? "" : ", selected=" + listSelectedRowCollection) + "}";
    }
}
