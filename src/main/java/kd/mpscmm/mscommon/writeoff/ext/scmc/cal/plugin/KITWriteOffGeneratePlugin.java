/*
 * Attaches the interface's default post-record handling to the sale write-off type.
 * getWriteOffTypeIds is the only member, so any extra handling would go in an override here.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 套件销售核销生成记录后的处理插件（与 KITWriteOffCheckPlugin 同一核销类别），在 DefaultWfPlugin.afterWfRecordStrategy 中按类别调用，
 * 没有额外处理时沿用接口默认实现
 */
public class KITWriteOffGeneratePlugin implements IWriteOffPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_SALE);
    }
}
