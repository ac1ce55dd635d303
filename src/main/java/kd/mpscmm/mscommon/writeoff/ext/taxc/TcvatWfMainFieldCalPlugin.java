/*
 * Computes the remaining unwritten-off amount "unwfamount" for a single write-off type bill entry,
 * working per "items" entry row as amount minus writeoffamt. One method does this from a query Row
 * and the other from a loaded DynamicObject. In both, a null value counts as zero, so amount 100
 * with writeoffamt 30 gives 70, and a null amount with writeoffamt 30 gives -30.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

public class TcvatWfMainFieldCalPlugin implements IWriteOffMainFieldCalPlugin {
    @Override
    public Set<Long> getWfTypeBillEntryId() {
        return Collections.singleton(1678334081018152961L);
    }

    @Override
    public String getPluginField() {
        return "unwfamount"; // 剩余未核销金额
    }

    @Override
    public String mainFieldEntry() {
        return "items"; // 单据分录
    }

    @Override
    public List<String> calNeedFields() {
        // These fields must be loaded for the Row path, which reads them without the "items."
        // prefix.
        return Arrays.asList("items.amount", "items.writeoffamt");
    }

    @Override
    public BigDecimal wfManualmainFieldCal(Row row) {
        BigDecimal writeoffamt = row.getBigDecimal("writeoffamt");
        BigDecimal amount = row.getBigDecimal("amount");

        writeoffamt = writeoffamt == null ? BigDecimal.ZERO : writeoffamt;
        amount = amount == null ? BigDecimal.ZERO : amount;

        return amount.subtract(writeoffamt);
    }

    @Override
    public BigDecimal mainFieldCal(DynamicObject wfOb) {
        BigDecimal amount = wfOb.getBigDecimal("amount");
        BigDecimal writeoffamt = wfOb.getBigDecimal("writeoffamt");

        writeoffamt = writeoffamt == null ? BigDecimal.ZERO : writeoffamt;
        amount = amount == null ? BigDecimal.ZERO : amount;

        return amount.subtract(writeoffamt);
    }
}
