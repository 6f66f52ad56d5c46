// Stand-in for the host platform: filter container (common filter columns of a bill form) and its listeners.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;

public class FilterContainer extends Control {
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<Consumer<BeforeFilterF7SelectEvent>> f7Listeners = new ArrayList<>();
    private final List<SearchClickListener> searchListeners = new ArrayList<>();

    public IFormView getContext() {
        return view;
    }

    public void setBillFormId(String billFormId) {
        state().put("billFormId", billFormId);
    }

    public String getBillFormId() {
        return (String) state().get("billFormId");
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public List<FilterContainerInitListener> getFilterContainerInitListeners() {
        return initListeners;
    }

    /**
     * Takes a Consumer here; the platform takes its own F7 listener interface.
     */
    public void addBeforeF7SelectListener(Consumer<BeforeFilterF7SelectEvent> listener) {
        f7Listeners.add(listener);
    }

    public List<Consumer<BeforeFilterF7SelectEvent>> getBeforeF7SelectListeners() {
        return f7Listeners;
    }

    public void addSearchClickListener(SearchClickListener listener) {
        searchListeners.add(listener);
    }

    public List<SearchClickListener> getSearchClickListeners() {
        return searchListeners;
    }
}
