/*
 * Binds the unverified-quantity calculation to the entry named entry, using qty and verifyqty, and
 * reports qty as the field it serves.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

/**
 * 收入确认核销主字段取值：收入确认单分录数量 - 已核销数量
 */
public class RevcfWfMainFieldPlugin extends AbstractUnVerifyMainFieldPlugin {

    public RevcfWfMainFieldPlugin() {
        super("entry", "qty", "verifyqty");
    }

    @Override
    public String getPluginField() {
        return "qty";
    }
}
