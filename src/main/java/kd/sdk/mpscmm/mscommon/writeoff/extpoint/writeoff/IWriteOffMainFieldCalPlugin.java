package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核销主字段计算插件（SCMC_WRITEOFF_MAIN_FIELD）
 */
public interface IWriteOffMainFieldCalPlugin {

    /**
     * 生效的核销类型单据行id
     */
    Set<Long> getWfTypeBillEntryId();

    /**
     * 插件计算的主字段名
     */
    String getPluginField();

    /**
     * 按核销对象数据计算主字段值
     */
    BigDecimal mainFieldCal(DynamicObject wfOb);

    /**
     * 手工核销界面按查询行计算主字段值
     */
    BigDecimal wfManualmainFieldCal(Row row);

    /**
     * 计算需要的单据字段
     */
    List<String> calNeedFields();

    /**
     * 主字段所在分录标识，单据头时为空
     */
    String mainFieldEntry();
}
