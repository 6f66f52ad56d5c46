// Stand-in for the host platform: listener of searches of a filter container.
package kd.bos.form.control.events;

public interface SearchClickListener {
    void click(SearchClickEvent e);
}
