// Stand-in for the sibling module kd.imsc.imbd: base of its dynamic form plug-ins (nothing of its own is used).
package kd.imsc.imbd.formplugin.tpl;

import kd.bos.form.plugin.AbstractFormPlugin;

public class ImbdDymicTplEditPlugin extends AbstractFormPlugin {
}
