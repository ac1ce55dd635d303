/*
 * Acts as the end-of-write-back plugin for every business-plan write-off type, in both the
 * write-off and the reverse direction. It does this through one endWriteBack that satisfies both
 * interfaces and does nothing.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffServerHelper;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWfEndWriteBackPlugin;

/**
 * 业务计划核销的结束反写插件（回写核销单核销实体、核销状态、核销次数），核销与反核销反写结束后按类别调用。
 * 核销、反核销两个扩展点有同名的 endWriteBack，须在此实现；没有要在反写规则之外追加反写的字段
 */
public class WriteBackVerifyStatusPlugin implements IWfEndWriteBackPlugin, IUnWfEndWriteBackPlugin {

    /**
     * The type set comes from WriteOffServerHelper at call time rather than from a fixed list.
     */
    @Override
    public Set<Long> getWriteOffTypeIds() {
        return WriteOffServerHelper.getAllWFPlanType();
    }

    @Override
    public void endWriteBack(String dbRouteKey, List<DynamicObject> records) {
        // 无追加反写
    }
}
