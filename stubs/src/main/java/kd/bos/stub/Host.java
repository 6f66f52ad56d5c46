// Stand-in for the host platform: the driving surface of a run. Resets every stateful stand-in, signs a user
// in, opens forms and lists (FormShowParameter / ListShowParameter -> view) and plays the user's actions on a
// view; each action is one request to that view.
package kd.bos.stub;

import java.util.List;
import java.util.Map;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.mutex.impl.DataMutexImpl;
import kd.bos.orm.DataStore;

public final class Host {
    private Host() {
    }

    public static void reset() {
        DataStore.reset();
        DB.reset();
        RequestContext.reset();
        DistributeSessionlessCache.reset();
        TempFileCache.reset();
        DataMutexImpl.reset();
    }

    public static void signIn(long userId) {
        RequestContext.get().setCurrUserId(userId);
    }

    /** Opens a form (with setPkId: a stored bill) or a list from metadata and runs its opening events. */
    public static FormView open(FormShowParameter parameter) {
        return new FormView(parameter, null).open();
    }

    /** A list opens one of its bills (pk null: new) after beforeShowBill. */
    public static FormView openBill(FormView list, Object pk) {
        return list.openBill(pk);
    }

    public static void click(FormView view, String key) {
        view.click(key);
    }

    public static void clickItem(FormView view, String itemKey) {
        view.clickItem(itemKey);
    }

    public static void setValue(FormView view, String field, Object value) {
        view.setValue(field, value, -1);
    }

    public static void setValue(FormView view, String field, Object value, int row) {
        view.setValue(field, value, row);
    }

    public static void selectRows(FormView view, String entry, int... rows) {
        view.selectRows(entry, rows);
    }

    public static void selectListRows(FormView view, Object... pks) {
        view.selectListRows(pks);
    }

    public static void answerConfirm(FormView view, boolean yes) {
        view.answerConfirm(yes);
    }

    /** Closes the view's latest open child with this return data (e.g. a ListSelectedRowCollection for an F7). */
    public static void closeChild(FormView view, Object returnData) {
        view.closeChild(returnData);
    }

    public static ListShowParameter openF7(FormView view, String field) {
        return view.openF7(field, -1);
    }

    public static ListShowParameter openF7(FormView view, String field, int row) {
        return view.openF7(field, row);
    }

    public static void clickTreeNode(FormView view, String nodeId) {
        view.clickTreeNode(nodeId);
    }

    public static List<TreeNode> refreshNode(FormView view, String nodeId) {
        return view.refreshNode(nodeId);
    }

    public static void search(FormView view, String text) {
        view.search(text);
    }

    public static void filterSearch(FormView view, Map<String, Object> values, String... fastFilters) {
        view.filterSearch(values, fastFilters);
    }

    public static ListShowParameter openFilterF7(FormView view, String fieldName) {
        return view.openFilterF7(fieldName);
    }

    public static String print(FormView view) {
        String text = view.toString();
        System.out.print(text);
        return text;
    }
}
