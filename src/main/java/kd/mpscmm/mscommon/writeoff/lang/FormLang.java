/*
 * Supplies localized prompt texts for the write-off forms. Each method loads a default text by its
 * FormLang_n id through LangUtil and fills in counts, property display names, sequence numbers or
 * bill alias names.
 */
package kd.mpscmm.mscommon.writeoff.lang;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销界面提示信息
 */
public class FormLang {

    public static String addSnapshotSucess(List<WriteOffObjectBase> objs) {
        // Only the list's size is used, so objs must not be null.
        return LangUtil.load("已为%s个核销对象添加快照。", "FormLang_0", objs.size());
    }

    public static String billNotExist() {
        return LangUtil.load("单据不存在。", "FormLang_1");
    }

    public static String notFitScheme() {
        return LangUtil.load("没有适用于该单据的已启用核销方案。", "FormLang_2");
    }

    public static String feeShareNotSupport(IDataEntityProperty prop) {
        return LangUtil.load("费用分摊不支持核销方式“%s”。", "FormLang_3", prop.getDisplayName());
    }

    public static String schemeNotConfigShareRule() {
        return LangUtil.load("核销方案未配置分摊规则。", "FormLang_4");
    }

    public static String plsConfigSrcToTgtBillMatchEntry(int seq, DynamicObject numeBillAlias, DynamicObject denomBillAlias) {
        // Positional placeholders fill the row seq, then the numerator alias's name, then the
        // denominator alias's name.
        return LangUtil.load("分摊规则第%1$s行：分子单据%2$s与分母单据%3$s不同，请配置源单到目标单的匹配分录。", "FormLang_5", seq,
                numeBillAlias.getString("name"), denomBillAlias.getString("name"));
    }

    public static String plsSelectData() {
        return LangUtil.load("请选择要操作的数据。", "FormLang_6");
    }

    public static String operateSuccess() {
        return LangUtil.load("操作成功。", "FormLang_7");
    }
}
