package kd.mpscmm.mscommon.writeoff.mservice.kdtx;

import java.util.Arrays;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;

/**
 * 分支 msmod_backwf_plugin：按类名创建反核销分布式事务插件，对核销记录执行
 */
public class BackWfPluginService {

    public void execute(BackWfParam param) {
        IKdtxUnWfPlugin plugin;
        try {
            plugin = (IKdtxUnWfPlugin) Class.forName(param.getValue()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new KDBizException(EngineLang.kdtxPluginCreateFail(param.getValue()));
        }
        plugin.kdtxUnWfPlugin(Arrays.asList(BusinessDataServiceHelper.load(param.getRecordIds().toArray(),
                EntityMetadataCache.getDataEntityType(param.getBillNumber()))));
    }
}
