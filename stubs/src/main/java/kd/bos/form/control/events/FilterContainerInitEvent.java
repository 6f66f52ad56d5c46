// Stand-in for the host platform: set-up event of a filter container control.
package kd.bos.form.control.events;

import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;

public class FilterContainerInitEvent extends FilterContainerInitArgs {
    public FilterContainerInitEvent(List<FilterColumn> commonFilterColumns) {
        super(commonFilterColumns);
    }
}
