// Stand-in for the host platform: tree control: nodes, focused node, expanded nodes, click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return listeners;
    }

    @SuppressWarnings("unchecked")
    public void addNode(TreeNode node) {
        ((Map<String, TreeNode>) state().computeIfAbsent("nodes", k -> new LinkedHashMap<>())).put(node.getId(), node);
    }

    public void updateNode(TreeNode node) {
        addNode(node);
    }

    public void focusNode(TreeNode node) {
        state().put("focus", node == null ? null : node.getId());
    }

    @SuppressWarnings("unchecked")
    public void expand(String nodeId) {
        ((Set<String>) state().computeIfAbsent("expanded", k -> new LinkedHashSet<>())).add(nodeId);
    }

    public TreeState getTreeState() {
        return new TreeState((String) state().get("focus"));
    }

    public static class TreeState {
        private final String focusNodeId;

        public TreeState(String focusNodeId) {
            this.focusNodeId = focusNodeId;
        }

        public String getFocusNodeId() {
            return focusNodeId;
        }
    }
}
