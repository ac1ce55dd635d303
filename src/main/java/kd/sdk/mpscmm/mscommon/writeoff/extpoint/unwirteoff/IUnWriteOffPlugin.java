/*
 * Un-write-off hooks around deleting generated bills and write-off records. Every hook except
 * getWriteOffTypeIds has a default that does nothing or returns null, so an implementation
 * overrides only the stages it needs.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 反核销通用插件（SCMC_UNWRITEOFF_COMMON）
 */
public interface IUnWriteOffPlugin {

    Set<Long> getWriteOffTypeIds();

    /**
     * 删除核销自动生成的单据
     */
    default void autoBillDelete(String billType, List<Long> idList) {
    }

    /**
     * 删除核销记录前
     */
    default void beforeWfRecordDelete(List<DynamicObject> records) {
    }

    /**
     * 反核销单条核销记录前
     */
    default void beforeBackWriteOff(DynamicObject record) {
    }

    /**
     * 构建反核销的补充反写sql：路由 -> sql -> 参数，null表示无
     */
    default Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        return null;
    }
}
