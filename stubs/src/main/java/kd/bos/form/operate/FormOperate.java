/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): an operation of an open form; the source of the
 * before/afterDoOperation events raised by FormView.invokeOperation.
 */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;

public class FormOperate extends AbstractOperate {

    private final String entityId;
    private final LocaleString operateName;
    private final OperateOption option = OperateOption.create();

    public FormOperate(String operateKey, String entityId, String operateName) {
        super(operateKey);
        this.entityId = entityId;
        this.operateName = new LocaleString(operateName);
    }

    public String getEntityId() {
        return entityId;
    }

    public LocaleString getOperateName() {
        return operateName;
    }

    public OperateOption getOption() {
        return option;
    }
}
