// Stand-in for the host platform: base of operation plug-ins; the operation service calls the events in order.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    private String operationKey;
    private OperateOption option;
    private OperationResult operationResult;

    public void init(String operationKey, OperateOption option, OperationResult operationResult) {
        this.operationKey = operationKey;
        this.option = option;
        this.operationResult = operationResult;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
