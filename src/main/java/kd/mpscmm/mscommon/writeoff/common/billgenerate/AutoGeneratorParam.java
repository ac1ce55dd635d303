/*
 * Mutable holder for one automatic bill generation: the conversion config to apply, the write-off
 * type config, and the write-off objects and queues that take part, each filled through a setter.
 */
package kd.mpscmm.mscommon.writeoff.common.billgenerate;

import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.config.vo.BillBotpConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销自动生成单据的参数：一条BOTP配置及参与生成的核销对象
 */
public class AutoGeneratorParam {

    /**
     * Stays null until setBotp is called; there is no default.
     */
    private BillBotpConfig botp;

    private WriteOffTypeConfig typeConfig;

    /**
     * Stored as the caller's list, not copied.
     */
    private List<WriteOffObjectBase> writeOffObjects;

    private List<IWriteOffQueue> writeOffQueues;

    public BillBotpConfig getBotp() {
        return botp;
    }

    public void setBotp(BillBotpConfig botp) {
        this.botp = botp;
    }

    public WriteOffTypeConfig getTypeConfig() {
        return typeConfig;
    }

    public void setTypeConfig(WriteOffTypeConfig typeConfig) {
        this.typeConfig = typeConfig;
    }

    public List<WriteOffObjectBase> getWriteOffObjects() {
        return writeOffObjects;
    }

    public void setWriteOffObjects(List<WriteOffObjectBase> writeOffObjects) {
        this.writeOffObjects = writeOffObjects;
    }

    public void setWriteOffQueues(List<IWriteOffQueue> writeOffQueues) {
        this.writeOffQueues = writeOffQueues;
    }
}
