// Stand-in for the sibling module kd.imsc.imbd: base of its tree list plug-ins: the list is filtered by the
// clicked node through nodeClickFilter(), and the selected list rows are at hand.
package kd.imsc.imbd.formplugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.BillList;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class AbstractImbdBdTreeListPlugin extends AbstractListPlugin {
    protected QFilter nodeClickFilter() {
        return null;
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        QFilter filter = nodeClickFilter();
        if (filter != null) {
            e.addQFilter(filter);
            e.setCancel(true);
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        BillList billList = getControl("billlistap");
        return billList == null ? new ListSelectedRowCollection() : billList.getSelectedRows();
    }
}
