/*
 * Joins an operation result's own message and each error or validation message into one text,
 * separated by newlines.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 操作结果工具
 */
public class OperationUtil {

    /**
     * 汇总操作结果的提示信息与各条错误、校验信息
     */
    public static StringBuilder getErroInfo(OperationResult result) {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotEmpty(result.getMessage())) {
            sb.append(result.getMessage());
        }
        if (result.getAllErrorOrValidateInfo() != null) {
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                // A newline is added only between messages, never before the first one.
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(info.getMessage());
            }
        }
        return sb;
    }
}
