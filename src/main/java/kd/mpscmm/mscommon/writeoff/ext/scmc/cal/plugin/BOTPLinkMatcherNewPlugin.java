/*
 * Supplies BOTP-link matching for a fixed set of write-off types and match rules.
 * botpTrackRelation decides the tracking direction between a source and a target write-off
 * configuration, returning "trackdown", "trackup" or "trackNone". It tests pairs of bill entity
 * numbers and pairs of business-process numbers in sequence, and the first pair that matches
 * decides. matchCondition emits one "BOTP" match value that identifies the write-off object's bill
 * and, when it is a row, that row.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.MatchPluginResult;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 *
 * BOTP勾稽命中规则处理插件
 *
 */
public class BOTPLinkMatcherNewPlugin implements IMatchPlugin {


    /**
     * Write-off types this plugin is registered for; a type missing here never reaches this
     * plugin.
     */
    @Override
    public Set<Long> getWriteOffTypeIds() {
        // 采购红冲(im_purinbill)、采购入库(im_purinbill)、收料(im_purreceivebill)、收料红冲(im_purreceivebill)、产品OM入库(im_mdc_omcmplinbill)、产品OM红字入库(im_mdc_omcmplinbill)
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_PUR_RED_FLUSH, WriteOffTypeIdConst.HXLB_PUR,
                WriteOffTypeIdConst.HXLB_PURRECEIVE, WriteOffTypeIdConst.HXLB_PURRECEIVE_RED_FLUSH,
                WriteOffTypeIdConst.HXLB_PRODUCT_OM, WriteOffTypeIdConst.HXLB_PRODUCT_OM_RED,
                WriteOffTypeIdConst.HXLB_SALE,
                WriteOffTypeIdConst.HXLB_OUT_RED_FLUSH,
                WriteOffTypeIdConst.HXLB_OM_PUR,
                WriteOffTypeIdConst.HXLB_SIMPLE_OM,
                WriteOffTypeIdConst.HXLB_SIMPLE_OM_RED);
    }

    /**
     * Match rule ids this plugin serves, paired with the write-off types above.
     */
    @Override
    public Set<Long> getMachRuleIds() {
        // BOTP勾稽命中规则(红冲)、BOTP勾稽命中规则、BOTP勾稽命中规则(收料)、BOTP勾稽命中规则(收料红冲)
        return CommonUtils.getIdSet(WriteOffTypeIdConst.PPGZ_INRED_BOTP_MATCH, WriteOffTypeIdConst.PPGZ_PUR_BOTP_MATCH,
                WriteOffTypeIdConst.PPGZ_RECEIVE_BOTP_MATCH, WriteOffTypeIdConst.PPGZ_RECEIVERED_BOTP_MATCH,
                WriteOffTypeIdConst.PPGZ_PRODUCT_BOTP_MATCH, WriteOffTypeIdConst.PPGZ_PRODUCTRED_BOTP_MATCH,
                WriteOffTypeIdConst.PPGZ_SALE_BOTP_MATCH,
                WriteOffTypeIdConst.PPGZ_OUTRED_BOTP_MATCH,
                WriteOffTypeIdConst.PPGZ_SIMPLE_OM_BOTP_MATCH,
                WriteOffTypeIdConst.PPGZ_SIMPLE_OM_RED_BOTP_MATCH,
                WriteOffTypeIdConst.PPGZ_PUR_OMIN_BOTP_MATCH);
    }

    @Override
    public String botpTrackRelation(DynamicObject srcConfigObj, DynamicObject tgtConfigObj) {
        // Both configurations must carry a wfbillalias; its wfbill reference gives the bill entity
        // and its own number gives the business-process number.
        DynamicObject srcWfBillObj = srcConfigObj.getDynamicObject("wfbillalias");
        DynamicObject tgtWfBillObj = tgtConfigObj.getDynamicObject("wfbillalias");

        String srcBillEntity = srcWfBillObj.getString("wfbill.number");
        String tgtBillEntity = tgtWfBillObj.getString("wfbill.number");

        // Business-process numbers are compared below as exact strings.
        String srcWfBillNum = srcWfBillObj.getString("number");//核销业务流程
        String tgtWfBillNum = tgtWfBillObj.getString("number");

        // 采购
        if ("im_purinbill".equals(srcBillEntity) && "ap_finapbill".equals(tgtBillEntity)) {
            // 采购入库->应付单
            return "trackdown";
        }
        // Each entity pair appears in both orders with opposite answers, so swapping source and
        // target flips "trackdown" to "trackup".
        if ("ap_finapbill".equals(srcBillEntity) && "im_purinbill".equals(tgtBillEntity)) {
            // 应付单->采购入库
            return "trackup";
        }

        // 按核销业务流程编码判断方向
        if ("1363768884049479680".equals(srcWfBillNum) && "1363768884049479681".equals(tgtWfBillNum)) {
            // Business-process number pairs follow the same rule: the first number as source gives
            // "trackdown" and the reverse order gives "trackup".
            return "trackdown";
        }
        if ("1363768884049479681".equals(srcWfBillNum) && "1363768884049479680".equals(tgtWfBillNum)) {
            return "trackup";
        }
        if ("1363784324121365504".equals(srcWfBillNum) && "1363784324121365505".equals(tgtWfBillNum)) {
            return "trackdown";
        }
        if ("1363784324121365505".equals(srcWfBillNum) && "1363784324121365504".equals(tgtWfBillNum)) {
            return "trackup";
        }

        // 收料
        if ("im_purreceivebill".equals(srcBillEntity) && "ap_finapbill".equals(tgtBillEntity)) {
            // 收料->应付单
            return "trackdown";
        }
        if ("ap_finapbill".equals(srcBillEntity) && "im_purreceivebill".equals(tgtBillEntity)) {
            // 应付单->收料
            return "trackup";
        }

        // 按核销业务流程编码判断方向
        if ("1363782500312157184".equals(srcWfBillNum) && "1363782500312157185".equals(tgtWfBillNum)) {
            return "trackdown";
        }
        if ("1363782500312157185".equals(srcWfBillNum) && "1363782500312157184".equals(tgtWfBillNum)) {
            return "trackup";
        }

        // 产品OM入库
        if ("im_mdc_omcmplinbill".equals(srcBillEntity) && "ap_finapbill".equals(tgtBillEntity)) {
            // 产品OM入库->应付单
            return "trackdown";
        }
        if ("ap_finapbill".equals(srcBillEntity) && "im_mdc_omcmplinbill".equals(tgtBillEntity)) {
            // 应付单->产品OM入库
            return "trackup";
        }

        // 按核销业务流程编码判断方向
        if ("1371000775760676864".equals(srcWfBillNum) && "1371000775760676865".equals(tgtWfBillNum)) {
            return "trackdown";
        }
        if ("1371000775760676865".equals(srcWfBillNum) && "1371000775760676864".equals(tgtWfBillNum)) {
            return "trackup";
        }

        // 采购委外
        if ("im_ospurinbill".equals(srcBillEntity) && "ap_finapbill".equals(tgtBillEntity)) {
            // 采购委外->应付单
            return "trackdown";
        }
        // Purchase outsourcing has only entity checks and no business-process number pair.
        if ("ap_finapbill".equals(srcBillEntity) && "im_ospurinbill".equals(tgtBillEntity)) {
            // 应付单->采购委外
            return "trackup";
        }

        // 销售出库
        if ("im_saloutbill".equals(srcBillEntity) && "ar_revcfmbill".equals(tgtBillEntity)) {
            // 销售出库->收入确认单
            return "trackdown";
        }
        // Sales outbound pairs with revenue confirmation bills rather than payables; all other
        // entity checks here use ap_finapbill as the other side.
        if ("ar_revcfmbill".equals(srcBillEntity) && "im_saloutbill".equals(tgtBillEntity)) {
            // 收入确认单->销售出库
            return "trackup";
        }

        // 按核销业务流程编码判断方向
        if ("1363799584400215040".equals(srcWfBillNum) && "1363799584400215041".equals(tgtWfBillNum)) {
            return "trackdown";
        }
        if ("1363799584400215041".equals(srcWfBillNum) && "1363799584400215040".equals(tgtWfBillNum)) {
            return "trackup";
        }
        if ("1363801148019969025".equals(srcWfBillNum) && "1363801148019969026".equals(tgtWfBillNum)) {
            return "trackdown";
        }
        if ("1363801148019969026".equals(srcWfBillNum) && "1363801148019969025".equals(tgtWfBillNum)) {
            return "trackup";
        }

        // 简单委外
        if ("im_mdc_ominbill".equals(srcBillEntity) && "ap_finapbill".equals(tgtBillEntity)) {
            // 简单委外->应付单
            return "trackdown";
        }
        if ("ap_finapbill".equals(srcBillEntity) && "im_mdc_ominbill".equals(tgtBillEntity)) {
            // 应付单->简单委外
            return "trackup";
        }

        // 按核销业务流程编码判断方向
        if ("1370991072641026048".equals(srcWfBillNum) && "1370991072641026049".equals(tgtWfBillNum)) {
            return "trackdown";
        }
        if ("1370991072641026049".equals(srcWfBillNum) && "1370991072641026048".equals(tgtWfBillNum)) {
            return "trackup";
        }

        // Any pair not listed above, including the same entity on both sides, falls through to
        // "trackNone".
        return "trackNone";
    }

    @Override
    public List<MatchPluginResult> matchCondition(WriteOffObjectArgs writeOffObjectArgs) {
        // 核销对象
        final WriteOffObjectBase writeOffObject = writeOffObjectArgs.getWriteOffObjectBase();

        MatchPluginResult response = new MatchPluginResult();
        String entityKey = writeOffObject.getWFBillEntityName(); // 实体标识
        // The bill id comes from the write-off bill primary key, and entryId is the object's own
        // primary key.
        Object billId = writeOffObject.getWriteOffBillPk(); // 单据Id(主表Id)

        Object entryId = writeOffObject.getPkValue(); // 分录Id(主表Id/分录Id)
        String entryKey = writeOffObject.getMainFieldEntityType().getName();

        // 核销对象为单据头时不带分录信息
        if (entityKey.equals(entryKey) && billId.equals(entryId)) {
            entryKey = "";
            entryId = 0L;
        }
        // 实体标识#单据Id#分录标识#分录Id
        response.setMatchValue(entityKey + "#" + billId + "#" + entryKey + "#" + entryId);
        response.setMatchName("BOTP");
        response.setComparison("in");
        // Exactly one result is returned, in an immutable single-element list.
        return Collections.singletonList(response);
    }

}
