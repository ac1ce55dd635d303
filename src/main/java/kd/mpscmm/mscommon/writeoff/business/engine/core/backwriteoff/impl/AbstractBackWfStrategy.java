/*
 * Base of the reverse write-off strategies. backWriteOff handles one whole record: it gets the
 * type config (cached after the first record), runs the plugin check and before hooks, builds the
 * list of generated bills to delete, lets the subclass generate back-write SQL, and registers the
 * record with the shared holder. entryBackWriteOff lets the subclass reverse each entry and files
 * the entries under the record's entity name. The holder must be set before backWriteOff runs; the
 * flow-bill fields and the seq are optional.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.IBackWfStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfKdtxParamHolder;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.UnWfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffRecordHelper;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.DeleteAutoBill;

/**
 * 反核销策略基类：校验、收集需删除的自动生成单据，由模板策略生成冲回语句，核销记录交参数持有者统一执行分布式事务
 */
public abstract class AbstractBackWfStrategy implements IBackWfStrategy {

    private static final Log logger = LogFactory.getLog(AbstractBackWfStrategy.class);

    /** 触发反核销的单据实体 **/
    private String flowBillType;

    /** 触发反核销的单据id **/
    private List<Long> flowBillIds;

    /** 是否冲销（转CA） **/
    private boolean ca;

    private String seq;

    private BackWfKdtxParamHolder holder;

    private WriteOffTypeConfig typeConfig;

    @Override
    public void backWriteOff(DynamicObject record) {
        WriteOffTypeConfig conf = getTypeConfig(record);
        // seq is used only for logging and may be null.
        logger.info("反核销流水" + seq + "：核销记录" + record.getPkValue());
        UnWfPluginExtFactory.check(record, conf, ca);
        UnWfPluginExtFactory.beforeBackWriteOff(record, conf);
        DeleteAutoBill deleteAutoBill = buildDeleteAutoBill(record, conf);
        // The subclass runs before addRecord, so SQL it adds through getHolder is already in the
        // holder when the record is registered.
        wfRecordBackWf(record, deleteAutoBill, conf);
        holder.addRecord(conf, record, deleteAutoBill);
    }

    @Override
    public void entryBackWriteOff(DynamicObject record, Map<String, List<DynamicObject>> billBackMap) {
        // The caller's map builds up across calls, with every entry of a record listed under that
        // record's entity name.
        for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
            wfRecordEntryBackWf(entry);
            MapUtils.mapGetListValue(billBackMap, record.getDataEntityType().getName()).add(entry);
        }
    }

    /**
     * 核销时自动生成、反核销时需删除的单据；触发本次反核销的单据不在其中
     */
    private DeleteAutoBill buildDeleteAutoBill(DynamicObject record, WriteOffTypeConfig conf) {
        DeleteAutoBill deleteAutoBill = new DeleteAutoBill();
        BackWriteOffDetail detail = WriteOffRecordHelper.getWfInfo(record);
        if (detail == null) {
            return deleteAutoBill;
        }
        for (BackWriteOffDetail.AutoGeneration autoBill : detail.getAutoList()) {
            // A generated bill is the triggering bill only when its entity equals flowBillType and
            // its id is in flowBillIds; with null flowBillIds nothing is excluded.
            boolean isFlowBill = autoBill.getBillType().equals(flowBillType) && flowBillIds != null
                && flowBillIds.contains(autoBill.getBillId());
            // Only bills whose delete flag is exactly TRUE are queued, so a bill with a null or
            // false flag is kept.
            if (Boolean.TRUE.equals(autoBill.getDelete()) && !isFlowBill) {
                deleteAutoBill.add(autoBill.getBillType(), conf.getId(), autoBill.getBillId());
            }
        }
        return deleteAutoBill;
    }

    private WriteOffTypeConfig getTypeConfig(DynamicObject record) {
        // The config is loaded from the first record's write-off type, or taken from
        // setTypeConfig, and reused for every later record, so one instance serves one write-off
        // type.
        if (typeConfig == null) {
            Object typeId = record.getDynamicObject("writeofftypeid").getPkValue();
            typeConfig = WriteOffTypeConfig.build(BusinessDataServiceHelper.loadSingleFromCache(typeId, "msmod_writeofftype"));
        }
        return typeConfig;
    }

    /**
     * 生成核销记录的冲回语句
     */
    abstract void wfRecordBackWf(DynamicObject record, DeleteAutoBill deleteAutoBill, WriteOffTypeConfig conf);

    /**
     * 冲回核销记录的一个分录
     */
    abstract void wfRecordEntryBackWf(DynamicObject entry);

    public void setFlowBillType(String flowBillType) {
        this.flowBillType = flowBillType;
    }

    public void setFlowBillIds(List<Long> flowBillIds) {
        this.flowBillIds = flowBillIds;
    }

    public void setCa(boolean ca) {
        this.ca = ca;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public void setHolder(BackWfKdtxParamHolder holder) {
        this.holder = holder;
    }

    public void setTypeConfig(WriteOffTypeConfig typeConfig) {
        this.typeConfig = typeConfig;
    }

    /**
     * Lets subclasses add back-write SQL to the same holder that commits it.
     */
    protected BackWfKdtxParamHolder getHolder() {
        return holder;
    }
}
