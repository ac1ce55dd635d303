/*
 * Applies the same remaining-quantity rule to a different fixed bill-entry type id: the source
 * quantity minus the writeoffqty on each entryentity row. Here the source quantity column name is
 * resolved through TaxcWriteOffUtil only once and kept in an instance field. After that first
 * lookup, mainFieldCal, wfManualmainFieldCal and calNeedFields all use the same name.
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

/**
 * 报关单核销主单数量计算插件：来源数量减已核销数量
 */
public class CktsTeExportMainWriteOffPlugin implements IWriteOffMainFieldCalPlugin {

    /**
     * Stays null until getSoureNumCol first runs. If the lookup itself returns null, it is
     * repeated on the next call.
     */
    private String soureNumCol = null;

    public String getSoureNumCol() {
        if (soureNumCol == null) {
            soureNumCol = TaxcWriteOffUtil.getSourceNumCol(getTypeBillEntryId());
        }
        return soureNumCol;
    }

    @Override
    public Set<Long> getWfTypeBillEntryId() {
        return CommonUtils.getIdSet(1509999024349125632L);
    }

    @Override
    public String getPluginField() {
        return "qty";
    }


    @Override
    public BigDecimal mainFieldCal(DynamicObject wfOb) {
        BigDecimal tradeqty = wfOb.getBigDecimal(getSoureNumCol());
        BigDecimal writeoffqty = wfOb.getBigDecimal("writeoffqty");
        // Example: a source quantity of 50 with a writeoffqty of 50 gives 0, meaning the entry is
        // fully written off.
        return tradeqty.subtract(writeoffqty);
    }

    @Override
    public BigDecimal wfManualmainFieldCal(Row row) {
        BigDecimal tradeqty = row.getBigDecimal(getSoureNumCol());
        BigDecimal writeoffqty = row.getBigDecimal("writeoffqty");
        return tradeqty.subtract(writeoffqty);
    }

    @Override
    public List<String> calNeedFields() {
        List<String> fields = new ArrayList(4);
        fields.add("entryentity." + getSoureNumCol());
        fields.add("entryentity.writeoffqty");
        return fields;
    }

    @Override
    public String mainFieldEntry() {
        return "entryentity";
    }

    /**
     * getWfTypeBillEntryId returns a set built from one id, so findFirst always finds a value.
     */
    private Long getTypeBillEntryId(){
        return getWfTypeBillEntryId().stream().findFirst().get();
    }
}
