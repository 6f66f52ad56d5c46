// Stand-in for the host platform: the cloud/app tree built from the stored clouds and apps.
package kd.bos.servicehelper.devportal;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {

    /** Root node with one child per cloud (data "CLOUD") holding its apps (data "APP"), both in seq order. */
    public static TreeNode getSubsysTree(String cloudId, String appId, String formId, String level,
            boolean onlyVisible, boolean onlyDeployed, boolean withForms) {
        TreeNode root = new TreeNode("", "0", "", null);
        Map<String, TreeNode> clouds = new LinkedHashMap<>();
        QueryServiceHelper.query("bos_devportal_bizcloud", "id,name,seq", null).stream()
                .sorted(Comparator.comparingInt(c -> c.getInt("seq"))).forEach(c -> {
                    TreeNode node = new TreeNode(root.getId(), c.getString("id"), c.getString("name"), "CLOUD");
                    clouds.put(node.getId(), node);
                    root.addChild(node);
                });
        QueryServiceHelper.query("bos_devportal_bizapp", "id,name,seq,bizcloud", null).stream()
                .sorted(Comparator.comparingInt(a -> a.getInt("seq"))).forEach(a -> {
                    TreeNode cloud = clouds.get(a.getString("bizcloud"));
                    if (cloud != null) {
                        cloud.addChild(new TreeNode(cloud.getId(), a.getString("id"), a.getString("name"), "APP"));
                    }
                });
        return root;
    }
}
