/*
 * Reuses MainWriteOffPlugin's remaining-quantity calculation but reads the first-unit quantity
 * column instead of the trade-unit one.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

/**
 * 收入与出口（退税申报）核销主单数量计算插件：报关单法定第一数量减已核销数量。
 * 不绑定核销单据分录，由核销单据取值方式为插件时按类名取用
 */
public class IncomeAndExportMainWriteOffPlugin extends MainWriteOffPlugin {

    @Override
    protected String getSourceNumCol() {
        return TaxcWriteOffUtil.getSourceNumCol("entryentity.firstunit");
    }
}
