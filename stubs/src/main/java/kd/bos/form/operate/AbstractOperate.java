/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a form operation (key from the form's metadata).
 */
package kd.bos.form.operate;

public abstract class AbstractOperate {

    private final String operateKey;

    protected AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
