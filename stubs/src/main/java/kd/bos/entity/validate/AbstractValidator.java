// Stand-in for the host platform: base of operation validators; errors go into the operation's result.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

public abstract class AbstractValidator {

    protected ValidateContext validateContext;
    private String operateKey;
    private OperateOption option;
    private ExtendedDataEntity[] dataEntities;
    private OperationResult result;

    public void init(String operateKey, String operateName, OperateOption option, ExtendedDataEntity[] dataEntities,
                     OperationResult result) {
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
        this.result = result;
        this.validateContext = new ValidateContext(operateName);
    }

    public abstract void validate();

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    /**
     * This stub ignores dataEntity and stores only the message, whereas the platform ties each
     * error to the data entity passed in.
     */
    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(message));
    }

    public static class ValidateContext {

        private final String operateName;

        public ValidateContext(String operateName) {
            this.operateName = operateName;
        }

        public String getOperateName() {
            return operateName;
        }
    }
}
