// Stand-in for the host platform: base of list plug-ins: the list's events (bill opening, row click, filter
// container, tree) and its tree model.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.FormView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.TreeListModel;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;

public class AbstractListPlugin extends AbstractFormPlugin implements TreeNodeClickListener {
    public TreeListModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }

    public FormView getTreeListView() {
        return (FormView) getView();
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    public void listRowClick(ListRowClickEvent evt) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void initTreeToolbar(EventObject e) {
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    public void search(SearchEnterEvent e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }
}
