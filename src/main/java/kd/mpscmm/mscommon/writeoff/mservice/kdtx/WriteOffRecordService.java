/*
 * Post-processes write-off records that were just generated. The records are loaded by bill number
 * and ids, then passed to the after-record-strategy extensions with the write-off type id and mode
 * flag. They are then saved, so changes made by the extensions are kept.
 */
package kd.mpscmm.mscommon.writeoff.mservice.kdtx;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.kdtxargs.WfParam;

/**
 * 分支 msmod_writeoff_generate_record：核销记录生成后的扩展处理（afterWfRecordStrategy），并保存插件对记录的修改
 */
public class WriteOffRecordService extends AbstractWfKdtxService {

    @Override
    protected void doExecute(WfParam param) {
        List<DynamicObject> records = load(param.getBillNumber(), param.getIds());
        // With no records, neither the extensions nor the save run.
        if (records.isEmpty()) {
            return;
        }
        WfPluginExtFactory.afterWfRecordStrategy(records, param.getWfTypeId(), param.getIsWfMode(), param.getWfExtParams());
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }
}
