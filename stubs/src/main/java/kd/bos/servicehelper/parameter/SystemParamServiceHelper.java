/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): application parameters of an organisation, read from the
 * entity bos_sysparameter (appid, org, paramkey, paramvalue); a parameter not set there is null.
 */
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        QFilter filter = new QFilter("appid", "=", param.getAppId()).and("paramkey", "=", key)
                .and("org", "=", param.getOrgId() == null ? 0L : param.getOrgId());
        DynamicObject row = QueryServiceHelper.queryOne("bos_sysparameter", "paramvalue", filter.toArray());
        return row == null ? null : row.getString("paramvalue");
    }
}
