/*
 * Supplies localized names for the write-off distributed-transaction tasks, loaded by their
 * TaskLang_n ids through LangUtil.
 */
package kd.mpscmm.mscommon.writeoff.lang;

/**
 * 核销分布式事务任务名称
 */
public class TaskLang {

    public static String generateRecord() {
        return LangUtil.load("生成核销记录", "TaskLang_0");
    }

    public static String writeBack(String dbRouteKey) {
        return LangUtil.load("反写单据（%s）", "TaskLang_1", dbRouteKey);
    }

    public static String executePlugin(Class<?> pluginClass) {
        // The task name embeds the plugin's fully qualified class name.
        return LangUtil.load("执行插件%s", "TaskLang_2", pluginClass.getName());
    }

    public static String autoGenerateBill(String tableAlias) {
        return LangUtil.load("自动生成单据（%s）", "TaskLang_3", tableAlias);
    }
}
