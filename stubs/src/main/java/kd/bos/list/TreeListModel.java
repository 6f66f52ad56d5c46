// Stand-in for the host platform: tree model of a tree list (root node and current node id).
package kd.bos.list;

import kd.bos.entity.tree.TreeNode;

public class TreeListModel {
    private final TreeNode root = new TreeNode("", "0", "All");
    private Object currentNodeId = "0";

    public TreeNode getRoot() {
        return root;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }
}
