/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a message an operation gives about one data entity.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {

    ErrorLevel getLevel();

    String getMessage();
}
