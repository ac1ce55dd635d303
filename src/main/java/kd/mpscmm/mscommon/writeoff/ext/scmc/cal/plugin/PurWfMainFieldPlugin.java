/*
 * Binds the unverified-quantity calculation to billentry, using qty and verifyqty, and reports qty
 * as the field it serves.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

/**
 * 采购订单核销主字段取值：订单分录数量 - 已核销数量
 */
public class PurWfMainFieldPlugin extends AbstractUnVerifyMainFieldPlugin {

    public PurWfMainFieldPlugin() {
        super("billentry", "qty", "verifyqty");
    }

    @Override
    public String getPluginField() {
        return "qty";
    }
}
