/*
 * Computes the main-field value of a write-off entry as total minus already-verified, both for
 * engine-loaded objects (mainFieldCal) and for manual write-off rows (wfManualmainFieldCal),
 * through one null-tolerant subtraction. Subclasses pass the entry key and the two field names to
 * the constructor. calNeedFields turns them into entry-qualified paths so that both fields can be
 * loaded before either calculation reads them.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * 主字段取值插件基类：主字段 = 分录总数（额） - 已核销数（额）。
 * 引擎按核销类别单据分录与动态字段取用（WfPluginExtFactory.getWfMainFiledPlugin(pluginField, entryId)），子类给出所服务的预置分录（未给出时不会被取用）
 */
public abstract class AbstractUnVerifyMainFieldPlugin implements IWriteOffMainFieldCalPlugin {

    /**
     * The entry key and the total and verified field names are fixed at construction and read by
     * every method.
     */
    private final String entryKey;
    private final String totalField;
    private final String verifiedField;

    protected AbstractUnVerifyMainFieldPlugin(String entryKey, String totalField, String verifiedField) {
        this.entryKey = entryKey;
        this.totalField = totalField;
        this.verifiedField = verifiedField;
    }

    /**
     * Returns null, so this base class names no preset entry ids of its own.
     */
    @Override
    public Set<Long> getWfTypeBillEntryId() {
        return null;
    }

    @Override
    public BigDecimal mainFieldCal(DynamicObject wfOb) {
        return unVerified(wfOb.getBigDecimal(totalField), wfOb.getBigDecimal(verifiedField));
    }

    @Override
    public BigDecimal wfManualmainFieldCal(Row row) {
        return unVerified(row.getBigDecimal(totalField), row.getBigDecimal(verifiedField));
    }

    /**
     * A null total counts as zero and a null verified as nothing verified. Total 10 with verified
     * 4 gives 6; total null with verified 4 gives -4; total 10 with verified null gives 10. There
     * is no floor at zero, so an over-verified row comes out negative.
     */
    private static BigDecimal unVerified(BigDecimal total, BigDecimal verified) {
        total = total == null ? BigDecimal.ZERO : total;
        return verified == null ? total : total.subtract(verified);
    }

    /**
     * For entry "billentry" with qty and verifyqty this yields billentry.qty and
     * billentry.verifyqty.
     */
    @Override
    public List<String> calNeedFields() {
        List<String> fields = new ArrayList<>(2);
        fields.add(entryKey + "." + totalField);
        fields.add(entryKey + "." + verifiedField);
        return fields;
    }

    @Override
    public String mainFieldEntry() {
        return entryKey;
    }
}
