/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): an operation's error or validation message for one entity.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {

    private final String title;

    private final ErrorLevel level;

    private final Object pkValue;

    private final String message;

    public OperateErrorInfo(String title, ErrorLevel level, Object pkValue, String message) {
        this.title = title;
        this.level = level;
        this.pkValue = pkValue;
        this.message = message;
    }

    @Override
    public ErrorLevel getLevel() {
        return level;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
