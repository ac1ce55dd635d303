/*
 * Computes a declaration entry's remaining quantity as the source quantity minus writeoffqty, for
 * both the engine path, mainFieldCal on a DynamicObject, and the manual path, wfManualmainFieldCal
 * on a Row; both share unWriteOffQty. calNeedFields names the same two columns under entryentity
 * so they are loaded before either path reads them. Subclasses change only the source column.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * 报关单核销主单数量计算插件：成交数量减已核销数量。
 * 不绑定核销单据分录，由核销单据取值方式为插件时按类名取用（WfPluginExtFactory.getWfMainFiledPlugin(pluginName)）
 */
public class MainWriteOffPlugin implements IWriteOffMainFieldCalPlugin {

    @Override
    public Set<Long> getWfTypeBillEntryId() {
        return null;
    }

    @Override
    public String getPluginField() {
        return "qty";
    }

    /**
     * 报关单分录上的来源数量字段
     */
    protected String getSourceNumCol() {
        return TaxcWriteOffUtil.getSourceNumCol("entryentity.tradeunit");
    }

    @Override
    public BigDecimal mainFieldCal(DynamicObject wfOb) {
        return unWriteOffQty(wfOb.getBigDecimal(getSourceNumCol()), wfOb.getBigDecimal("writeoffqty"));
    }

    @Override
    public BigDecimal wfManualmainFieldCal(Row row) {
        return unWriteOffQty(row.getBigDecimal(getSourceNumCol()), row.getBigDecimal("writeoffqty"));
    }

    private static BigDecimal unWriteOffQty(BigDecimal qty, BigDecimal writeoffqty) {
        // Example: qty null with writeoffqty 5 gives -5; qty 10 with writeoffqty null gives 10;
        // nothing clamps a negative result.
        qty = qty == null ? BigDecimal.ZERO : qty;
        return writeoffqty == null ? qty : qty.subtract(writeoffqty);
    }

    @Override
    public List<String> calNeedFields() {
        List<String> fields = new ArrayList<>(4);
        // Paths must match the columns read by mainFieldCal, e.g. entryentity plus the source
        // column.
        fields.add(mainFieldEntry() + "." + getSourceNumCol());
        fields.add(mainFieldEntry() + ".writeoffqty");
        return fields;
    }

    @Override
    public String mainFieldEntry() {
        return "entryentity";
    }
}
