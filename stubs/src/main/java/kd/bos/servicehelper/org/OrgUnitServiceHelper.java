/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): organisation delegation relations, read from the entity
 * bos_org_biz_relation (fromorg, fromviewtype, toorg, toviewtype).
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /** 组织（职能 fromViewType）委托到的职能 toViewType 下的全部组织 */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId) {
        QFilter filter = new QFilter("fromorg", "=", orgId).and("fromviewtype", "=", fromViewType).and("toviewtype", "=", toViewType);
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_biz_relation", "toorg", filter.toArray(), "toorg")) {
            orgs.add(row.getLong("toorg"));
        }
        return orgs;
    }
}
