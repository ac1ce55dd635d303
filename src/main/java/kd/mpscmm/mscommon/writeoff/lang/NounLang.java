/*
 * Supplies localized nouns and labels used by the write-off engine, each loaded by its NounLang_n
 * id through LangUtil.
 */
package kd.mpscmm.mscommon.writeoff.lang;

/**
 * 核销名词
 */
public class NounLang {

    public static String idAndEntryId() {
        return LangUtil.load("内码,分录内码", "NounLang_0");
    }

    public static String bizIdAndBizEntryId() {
        return LangUtil.load("业务内码,分录业务内码", "NounLang_1");
    }

    public static String botpLink() {
        return LangUtil.load("BOTP关联", "NounLang_2");
    }

    public static String hintQuery() {
        return LangUtil.load("Hint查询", "NounLang_3");
    }

    public static String mainField(String fieldKey) {
        return LangUtil.load("核销主字段（%s）", "NounLang_4", fieldKey);
    }

    public static String extFilter(Class<?> pluginClass) {
        // The plugin's fully qualified class name is used, not the simple name.
        return LangUtil.load("扩展过滤（%s）", "NounLang_5", pluginClass.getName());
    }

    public static String trackWFBaseData() {
        return LangUtil.load("追踪核销基础资料", "NounLang_6");
    }
}
