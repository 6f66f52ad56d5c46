// Stand-in for the sibling module kd.imsc.imbd: common base of its operation plug-ins.
package kd.imsc.imbd.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public abstract class AbstractImbdOp extends AbstractOperationServicePlugIn {
}
