/*
 * Fee-sharing write-off object that reports itself as not the main share; all other behaviour
 * comes from WriteOffObjectBase.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

/**
 * 费用分摊的辅助核销对象（非主分摊单据）
 */
public class ShareAssitObjetBase extends WriteOffObjectBase {

    @Override
    public boolean isMainShare() {
        return false;
    }
}
