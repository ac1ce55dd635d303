/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the business rules hooked on an entity's operations, kept as
 * rows of bos_opbizruleset (entitynumber, bizrule, operations); deleteOpBizRuleSet unhooks one rule.
 */
package kd.bos.entity;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class OpBizRuleSetWriter {

    public static void deleteOpBizRuleSet(String entityNumber, String bizRule) {
        DeleteServiceHelper.delete("bos_opbizruleset",
                new QFilter("entitynumber", "=", entityNumber).and("bizrule", "=", bizRule).toArray());
    }
}
