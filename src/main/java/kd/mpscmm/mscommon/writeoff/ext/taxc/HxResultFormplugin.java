package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 出口退税核销结果插件：出口退税核销类别（生产企业、外贸企业三单匹配）在生成核销记录前的结果处理入口，
 * 由DefaultWfPlugin在beforeWfRecordGenerate中调用；核销方式等结果字段由核销策略填写，此处沿用接口默认处理
 */
public class HxResultFormplugin implements IWriteOffPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_SCQY, WriteOffTypeIdConst.HXLB_WMQY_SDPP);
    }
}
