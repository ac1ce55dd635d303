/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the outcome of an operation: success, the pks it succeeded
 * for and the error messages.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class OperationResult {

    private boolean success = true;

    private boolean showMessage = true;

    private String message;

    private final List<Object> successPkIds = new ArrayList<>();

    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    /** 结果消息：设置的消息，否则为各错误信息 */
    public String getMessage() {
        if (message != null || errorInfos.isEmpty()) {
            return message;
        }
        return errorInfos.stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("\n"));
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errorInfos;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return new ArrayList<>(errorInfos);
    }

    public void addErrorInfo(OperateErrorInfo info) {
        errorInfos.add(info);
        success = false;
    }
}
