/*
 * Applies the remaining-quantity rule to three fixed bill-entry type ids whose bills keep
 * quantities on an items entry: num minus writeoffqty. The source column is the fixed field num,
 * so no column lookup is needed.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

public class CktsThreeBillWfMainFieldPlugin implements IWriteOffMainFieldCalPlugin {
    @Override
    public Set<Long> getWfTypeBillEntryId() {
        return CommonUtils.getIdSet(1509999024349125633L, 1509999024349125634L,
                1510001457817073665L);
    }

    @Override
    public String getPluginField() {
        return "qty";
    }


    @Override
    public BigDecimal mainFieldCal(DynamicObject wfOb) {
        BigDecimal tradeqty = wfOb.getBigDecimal("num");
        BigDecimal writeoffqty = wfOb.getBigDecimal("writeoffqty");
        // Example: num 20 with a writeoffqty of 5 leaves 15 to write off. A negative result is
        // returned unchanged.
        return tradeqty.subtract(writeoffqty);
    }

    @Override
    public BigDecimal wfManualmainFieldCal(Row row) {
        BigDecimal tradeqty = row.getBigDecimal("num");
        BigDecimal writeoffqty = row.getBigDecimal("writeoffqty");
        return tradeqty.subtract(writeoffqty);
    }

    @Override
    public List<String> calNeedFields() {
        List<String> fields = new ArrayList(4);
        // These names carry the items prefix that mainFieldEntry returns.
        fields.add("items.num");
        fields.add("items.writeoffqty");
        return fields;
    }

    @Override
    public String mainFieldEntry() {
        return "items";
    }

}
