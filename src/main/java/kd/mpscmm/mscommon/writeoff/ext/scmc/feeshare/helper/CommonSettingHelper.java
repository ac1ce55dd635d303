/*
 * Reads the single inventory-costing setting row, raising a business error when none exists.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.feeshare.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 存货核算通用设置（cal_setting）
 */
public class CommonSettingHelper {

    private CommonSettingHelper() {
    }

    /**
     * 取通用设置，费用分摊用其暂估分摊标准 autoesstandard
     */
    public static DynamicObject getSettingObj() {
        // No filter is applied and only id and autoesstandard are selected, so one row of
        // cal_setting is returned if any exists.
        DynamicObject setting = QueryServiceHelper.queryOne(CalEntityConstant.CAL_SETTING, "id,autoesstandard", new QFilter[0]);
        // A null result means no setting row, and callers get a localized message instead of a
        // null.
        if (setting == null) {
            throw new KDBizException(ResManager.loadKDString("请先维护存货核算通用设置。", "CommonSettingHelper_0",
                    "mpscmm-mscommon-writeoff"));
        }
        return setting;
    }
}
