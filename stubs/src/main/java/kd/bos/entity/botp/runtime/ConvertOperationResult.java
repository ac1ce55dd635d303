/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the outcome of a push: the new target bills (not saved) and a
 * report per source bill.
 */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {

    private final String targetEntityNumber;

    private final List<DynamicObject> targets;

    private final List<SourceBillReport> billReports;

    private final String message;

    public ConvertOperationResult(String targetEntityNumber, List<DynamicObject> targets, List<SourceBillReport> billReports,
            String message) {
        this.targetEntityNumber = targetEntityNumber;
        this.targets = targets;
        this.billReports = billReports;
        this.message = message;
    }

    /** 有目标单生成且没有整体错误时成功 */
    public boolean isSuccess() {
        return message == null && !targets.isEmpty();
    }

    public String getMessage() {
        if (message != null || isSuccess()) {
            return message;
        }
        return String.valueOf(billReports);
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType targetType) {
        if (provider != null && !targets.isEmpty()) {
            provider.fillReferenceData(targets.toArray(), targetType);
        }
        return new ArrayList<>(targets);
    }
}
