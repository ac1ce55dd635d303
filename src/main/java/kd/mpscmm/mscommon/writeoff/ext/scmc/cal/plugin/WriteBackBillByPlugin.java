/*
 * Forwards write-off results to the finance apps inside the distributed transaction.
 * resolveWFRecords, from the parent class, groups the records by write-off type into an array:
 * element 0 is the service argument and element 1 is logged as the business bills. Each group is
 * then sent in one WriteOffWriteBackService call. ReWriteBackBillByPlugin takes its type set from
 * here, so editing this list changes both directions.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeObjConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.writeback.AbstractWriteBackBillByMService;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;

/**
 * 应收应付业务核销的分布式事务插件：在 WriteOffPluginService 事务分支中，按核销类别把核销记录整理为回写参数，
 * 交应付（采购类）或应收（销售类）的核销回写服务，回写单据与关联应收应付单的核销数量、金额
 */
public class WriteBackBillByPlugin extends AbstractWriteBackBillByMService implements IKdtxWfPlugin {

    /**
     * Mixes type-object constants and type-id constants; all twelve ids share the one handler
     * below.
     */
    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeObjConst.WFTYPE_PURIN, WriteOffTypeObjConst.WFTYPE_PURIN_REDBACK,
                WriteOffTypeObjConst.WFTYPE_PURRECIVE, WriteOffTypeObjConst.WFTYPE_SALOUT,
                WriteOffTypeObjConst.WFTYPE_SALOUT_REDBACK, WriteOffTypeObjConst.WFTYPE_OMCMPLIN,
                WriteOffTypeObjConst.WFTYPE_OMCMPLIN_REDVACK, WriteOffTypeObjConst.WFTYPE_REVCFM_REDBACK,
                WriteOffTypeIdConst.HXLB_OM_PUR, WriteOffTypeIdConst.OM_AP_FINAPBILL,
                WriteOffTypeIdConst.HXLB_SIMPLE_OM, WriteOffTypeIdConst.HXLB_SIMPLE_OM_RED);
    }

    @Override
    public void kdtxWfPlugin(List<DynamicObject> records, Map<String, Object> kdtxRecordParam) {
        for (Map.Entry<Long, Object[]> entry : resolveWFRecords(records).entrySet()) {
            // isAPWriteOff decides the target per type: accepted types go to ap, and all others
            // fall through to ar.
            String appId = isAPWriteOff(entry.getKey()) ? "ap" : "ar";
            logger.info("核销回写" + appId + "，核销类别：" + entry.getKey() + "，业务单据：" + entry.getValue()[1]);
            // One remote execute call is made per type group; kdtxRecordParam is not read.
            DispatchServiceHelper.invokeBizService("fi", appId, "WriteOffWriteBackService", "execute", entry.getValue()[0]);
        }
    }
}
