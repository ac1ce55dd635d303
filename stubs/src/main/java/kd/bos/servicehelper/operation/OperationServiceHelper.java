/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): runs an operation on bills with its plainest effect: save
 * writes; submit (A->B), audit (B->C), unaudit (C->B), unsubmit (B->A) set billstatus and write; delete removes
 * bills in status A. A bill in the wrong status gets an error and is left as it is. Data without billstatus (basedata)
 * has no status check: delete removes it unless another entity's head base-data field refers to it (the platform's
 * reference check: the delete is refused with a message); enable / disable set its enable field and write. backshareop (cost accounting, on a fee-share
 * record) deletes the cost adjustment bills booked for the record (see kd.fi.cal.mservice.CalNewFeeShareServiceImpl)
 * and reports "FEEBACKSHARE". Other operation keys fail.
 */
package kd.bos.servicehelper.operation;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OperationServiceHelper {

    /** 操作 -> {要求的单据状态, 操作后的单据状态} */
    private static final Map<String, String[]> STATUS = new HashMap<>();

    static {
        STATUS.put("submit", new String[] {"A", "B"});
        STATUS.put("audit", new String[] {"B", "C"});
        STATUS.put("unsubmit", new String[] {"B", "A"});
        STATUS.put("unaudit", new String[] {"C", "B"});
        STATUS.put("delete", new String[] {"A", null});
    }

    /** 启用、禁用 -> 基础资料的 enable 值 */
    private static final Map<String, Boolean> ENABLE = Map.of("enable", Boolean.TRUE, "disable", Boolean.FALSE);

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        return executeOperate(operationKey, entityNumber,
                BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entityNumber)), option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        OperationResult result = new OperationResult();
        if ("backshareop".equals(operationKey)) {
            for (DynamicObject record : dataEntities) {
                DeleteServiceHelper.delete("cal_costadjustbill",
                        new QFilter("srcrecordid", "=", record.getPkValue()).and("createtype", "=", "D").toArray());
                result.getSuccessPkIds().add(record.getPkValue());
            }
            result.setMessage(operationKey + " FEEBACKSHARE");
            return result;
        }
        String[] status = STATUS.get(operationKey);
        if (status == null && !"save".equals(operationKey) && !ENABLE.containsKey(operationKey)) {
            result.setSuccess(false);
            result.setMessage(String.format("%s: operation %s is not available", entityNumber, operationKey));
            return result;
        }
        for (DynamicObject bill : dataEntities) {
            if (ENABLE.containsKey(operationKey)) {
                bill.set("enable", ENABLE.get(operationKey));
            } else if (status != null) {
                boolean hasStatus = bill.getDataEntityType().getProperties().containsKey("billstatus");
                String current = hasStatus ? bill.getString("billstatus") : null;
                if (hasStatus && !status[0].equals(current)) {
                    result.addErrorInfo(new OperateErrorInfo(operationKey, ErrorLevel.Error, bill.getPkValue(),
                            String.format("%s %s: status %s does not allow %s", entityNumber, bill.getPkValue(), current, operationKey)));
                    continue;
                }
                String refEntity = hasStatus || status[1] != null ? null : referencedBy(entityNumber, bill.getPkValue());
                if (refEntity != null) {
                    result.addErrorInfo(new OperateErrorInfo(operationKey, ErrorLevel.Error, bill.getPkValue(),
                            String.format("%s %s: 数据已被%s引用，不能删除", entityNumber, bill.getPkValue(), refEntity)));
                    continue;
                }
                if (status[1] == null) {
                    DeleteServiceHelper.delete(entityNumber, new QFilter("id", "=", bill.getPkValue()).toArray());
                    result.getSuccessPkIds().add(bill.getPkValue());
                    continue;
                }
                bill.set("billstatus", status[1]);
            }
            SaveServiceHelper.save(new DynamicObject[] {bill});
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        return result;
    }

    /** 引用检查：引用该资料的实体（单据头的基础资料字段），没有则为 null。 */
    private static String referencedBy(String entityNumber, Object pk) {
        for (String key : EntityMetadataCache.allKeys()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(key);
            for (IDataEntityProperty p : type.getFields().values()) {
                if (!type.getAlias().isEmpty() && p instanceof BasedataProp && !p.getAlias().isEmpty()
                        && entityNumber.equals(((BasedataProp) p).getBaseEntityId())
                        && QueryServiceHelper.exists(key, new QFilter(p.getName(), "=", pk).toArray())) {
                    return type.getDisplayName().getLocaleValue();
                }
            }
        }
        return null;
    }
}
