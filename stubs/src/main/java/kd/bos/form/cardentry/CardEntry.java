// Stand-in for the host platform: card entry; child controls can be hidden per card row.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String k : keys) {
            state().put(k + "#" + row + ".visible", visible);
        }
    }
}
