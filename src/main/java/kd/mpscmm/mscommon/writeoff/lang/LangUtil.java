/*
 * Loads a text by resource id from the write-off resource project and formats it with any
 * arguments.
 */
package kd.mpscmm.mscommon.writeoff.lang;

import kd.bos.dataentity.resource.ResManager;

/**
 * 多语言文本加载：资源标识为“类名_序号”，文本中的%s按参数格式化
 */
final class LangUtil {

    private LangUtil() {
    }

    static String load(String text, String resourceId, Object... args) {
        String msg = ResManager.loadKDString(text, resourceId, "mpscmm-mscommon-writeoff");
        // With no arguments the text is returned as loaded, so a literal % in it is never parsed
        // as a format specifier.
        return args.length == 0 ? msg : String.format(msg, args);
    }
}
