/*
 * Adds share-rule handling on top of up-down record generation. When a share rule config has been
 * set, the write-off field key of its numerator is written to the record's share standard field
 * before the parent builds the entries.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WFFieldInfo;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;

/**
 * 分摊核销记录
 */
public class ShareRecordStrategy extends UpDownRecordStrategy {

    /**
     * This stays null until setShareRuleBillConfig is called, and while it is null the share
     * standard field is left unset.
     */
    private ShareRuleBillConfig shareRuleBillConfig;

    @Override
    WriteOffRecordMapper generateRecordEntries(String recordBillEntryType, DynamicObject recordBill,
        List<IWriteOffQueue> writeOffQueues) {

        if(shareRuleBillConfig != null){
            WFFieldInfo wfFieldInfo = shareRuleBillConfig.getNumerator().getWfFieldInfo();
            recordBill.set("sharestandard", wfFieldInfo.getWriteOffFieldKey());
        }
        // All entry building is delegated to the parent, so the share standard is the only head
        // field written here.
        return super.generateRecordEntries(recordBillEntryType, recordBill, writeOffQueues);
    }


    public void setShareRuleBillConfig(ShareRuleBillConfig shareRuleBillConfig) {
        this.shareRuleBillConfig = shareRuleBillConfig;
    }
}
