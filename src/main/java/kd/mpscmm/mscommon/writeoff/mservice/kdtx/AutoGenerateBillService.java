/*
 * Branch service that runs the post-generation extension on bills generated automatically by
 * write-off, then saves what the plugins changed. It builds the write-off type config from the
 * cached msmod_writeofftype record, adds the request's extension params to it, and calls
 * afterWfAutoGenerate before saving. It extends AbstractWfKdtxService, so success or failure is
 * recorded on the task log.
 */
package kd.mpscmm.mscommon.writeoff.mservice.kdtx;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.kdtxargs.WfParam;

/**
 * 分支 msmod_writeoff_autobill_generate：核销自动生成单据保存后的扩展处理（afterWfAutoGenerate），并保存插件对单据的修改
 */
public class AutoGenerateBillService extends AbstractWfKdtxService {

    @Override
    protected void doExecute(WfParam param) {
        List<DynamicObject> bills = load(param.getBillNumber(), param.getIds());
        if (bills.isEmpty()) {
            // No bills to process: returns early, and execute still marks the task successful.
            return;
        }
        WriteOffTypeConfig typeConfig = WriteOffTypeConfig.build(
                BusinessDataServiceHelper.loadSingleFromCache(param.getWfTypeId(), "msmod_writeofftype"));
        if (param.getWfExtParams() != null) {
            // Request params are put into the config's extension params, replacing entries with
            // the same key, before the plugins see them.
            typeConfig.getWfExtParams().putAll(param.getWfExtParams());
        }
        WfPluginExtFactory.afterWfAutoGenerate(bills, typeConfig);
        // Saves after the plugin call so any field changes the plugins made to the loaded bills
        // are persisted.
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
    }
}
