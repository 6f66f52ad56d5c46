// Stand-in for the host platform: an operation of a form (key and type from the metadata).
package kd.bos.form.operate;

public class AbstractOperate {
    private final String operateKey;
    private final String type;

    public AbstractOperate(String operateKey, String type) {
        this.operateKey = operateKey;
        this.type = type;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }
}
