// Stand-in for the host platform: listener of row clicks of an entry or card.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent e) {
    }
}
