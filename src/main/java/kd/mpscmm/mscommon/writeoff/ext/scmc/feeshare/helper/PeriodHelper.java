/*
 * Resolves the current period of each cost account in two steps. First it queries
 * cal_sysctrlentity for account-to-period-id pairs, then it loads those periods from cache and
 * joins them back by id. getCurrentPeriod wraps the batch method for one account and turns a
 * missing result into a business error.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.feeshare.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本账簿当前期间：取核算系统控制（cal_sysctrlentity）中账簿的当前期间
 */
public class PeriodHelper {

    private PeriodHelper() {
    }

    /**
     * @param costAccountIds 成本账簿
     * @return 成本账簿 -> 当前期间（bd_period，含 begindate、enddate），未启用的账簿不在结果中
     */
    public static Map<Long, DynamicObject> getCurrentPeriods(Set<Long> costAccountIds) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        // Null or empty input returns an empty map without querying.
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            return result;
        }
        Map<Long, Long> account2Period = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(CalEntityConstant.CAL_SYSCTRLENTITY, "costaccount,currentperiod",
                new QFilter("costaccount", "in", costAccountIds).toArray())) {
            // If an account has several control rows, the last one read wins.
            account2Period.put(row.getLong("costaccount"), row.getLong("currentperiod"));
        }
        Map<Object, DynamicObject> periods = BusinessDataServiceHelper.loadFromCache(account2Period.values().toArray(),
                CalEntityConstant.BD_PERIOD);
        for (Map.Entry<Long, Long> entry : account2Period.entrySet()) {
            DynamicObject period = periods.get(entry.getValue());
            // Accounts whose period id loads nothing are left out rather than mapped to null, so
            // callers test for absence.
            if (period != null) {
                result.put(entry.getKey(), period);
            }
        }
        return result;
    }

    /**
     * 单个成本账簿的当前期间，未启用时报错
     */
    public static DynamicObject getCurrentPeriod(long costAccountId) {
        // Example: account 5 with no control row gives an empty map, get returns null, and the
        // error below is thrown with 5 in the message.
        DynamicObject period = getCurrentPeriods(Collections.singleton(costAccountId)).get(costAccountId);
        if (period == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("成本账簿%s未启用或没有当前期间。",
                    "PeriodHelper_0", "mpscmm-mscommon-writeoff"), costAccountId));
        }
        return period;
    }
}
