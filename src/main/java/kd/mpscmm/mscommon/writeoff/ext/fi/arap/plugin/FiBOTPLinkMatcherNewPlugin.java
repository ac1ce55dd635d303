/*
 * Match plugin that reuses its parent's BOTP link matching for two write-off types under one match
 * rule, and overrides only how the tracking direction is chosen. botpTrackRelation compares the
 * bill entity numbers of the two configs. A known upstream-to-downstream pair gives trackdown, the
 * reversed pair gives trackup, and any other pair falls back to the parent.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.BOTPLinkMatcherNewPlugin;

/**
 * 财务应收BOTP勾稽命中规则处理插件：应收单与销售出库单、应收单与收入确认单按BOTP关联匹配，
 * 匹配值同供应链BOTP勾稽（实体标识#单据Id#分录标识#分录Id），追踪方向按应收单据间的上下游关系
 */
public class FiBOTPLinkMatcherNewPlugin extends BOTPLinkMatcherNewPlugin {

    private static final String AR_FINARBILL = "ar_finarbill";

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_FINAR_SALOUT, WriteOffTypeIdConst.HXLB_AR_REVCFM);
    }

    @Override
    public Set<Long> getMachRuleIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.PPGZ_FIAR_BOTP_MATCH);
    }

    @Override
    public String botpTrackRelation(DynamicObject srcConfigObj, DynamicObject tgtConfigObj) {
        // Each config object needs a non-null wfbillalias reference, because getString is called
        // on it directly.
        String srcBillEntity = srcConfigObj.getDynamicObject("wfbillalias").getString("wfbill.number");
        String tgtBillEntity = tgtConfigObj.getDynamicObject("wfbillalias").getString("wfbill.number");
        // 销售出库->应收单->收入确认单
        if (isDown(srcBillEntity, tgtBillEntity)) {
            return "trackdown";
        }
        // Example: source ar_revcfmbill with target ar_finarbill matches isDown with the arguments
        // reversed, so the result is trackup.
        if (isDown(tgtBillEntity, srcBillEntity)) {
            return "trackup";
        }
        return super.botpTrackRelation(srcConfigObj, tgtConfigObj);
    }

    /**
     * Only two adjacent pairs count as downstream. im_saloutbill to ar_revcfmbill is not
     * recognized here and goes to the parent.
     */
    private static boolean isDown(String upEntity, String downEntity) {
        return ("im_saloutbill".equals(upEntity) && AR_FINARBILL.equals(downEntity))
                || (AR_FINARBILL.equals(upEntity) && "ar_revcfmbill".equals(downEntity));
    }
}
