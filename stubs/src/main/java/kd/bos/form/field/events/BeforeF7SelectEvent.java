// Stand-in for the host platform: an F7 picker of a field is about to open (its list show parameter).
package kd.bos.form.field.events;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent {
    private final PropertyChangedArgs.Property property;
    private final int row;
    private final FormShowParameter formShowParameter;

    public BeforeF7SelectEvent(String field, int row, FormShowParameter formShowParameter) {
        this.property = new PropertyChangedArgs.Property(field);
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    public PropertyChangedArgs.Property getProperty() {
        return property;
    }

    public int getRow() {
        return row;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }
}
