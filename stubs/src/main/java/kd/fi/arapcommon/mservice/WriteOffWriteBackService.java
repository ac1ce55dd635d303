/*
 * Stand-in for the outside module kd.fi (receivables/payables clouds), micro-service fi/ar|ap/WriteOffWriteBackService:
 * the write-back of the supply-chain write-off records. Of every disposed row (disposeList: entity, entrypk, verifybaseqty;
 * asstdata: asstentity, asstentrypk, asstverifybaseqty) that is a row of a finance receivable or payable (ar_finarbill,
 * ap_finapbill, detailentry), the verified quantity e_verifiedqty grows and the unverified e_unverifyqty shrinks by
 * the row's verified base quantity; unExecute (reverse write-off) gives the same rows' quantities back. Rows of other
 * bills are left to their own applications.
 */
package kd.fi.arapcommon.mservice;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class WriteOffWriteBackService {

    private static final List<String> FIN_BILLS = Arrays.asList("ar_finarbill", "ap_finapbill");

    public void execute(CommonParam param) {
        dispose(param, BigDecimal.ONE);
    }

    public void unExecute(CommonParam param) {
        dispose(param, BigDecimal.ONE.negate());
    }

    @SuppressWarnings("unchecked")
    private static void dispose(CommonParam param, BigDecimal sign) {
        for (Map<String, Object> row : (List<Map<String, Object>>) param.get("disposeList")) {
            writeBack(row.get("entity"), row.get("entrypk"), row.get("verifybaseqty"), sign);
            for (Map<String, Object> asst : (List<Map<String, Object>>) row.getOrDefault("asstdata", Collections.emptyList())) {
                writeBack(asst.get("asstentity"), asst.get("asstentrypk"), asst.get("asstverifybaseqty"), sign);
            }
        }
    }

    private static void writeBack(Object entity, Object entryId, Object qty, BigDecimal sign) {
        if (!FIN_BILLS.contains(String.valueOf(entity)) || qty == null) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load((String) entity, "detailentry.e_verifiedqty,detailentry.e_unverifyqty",
                new QFilter("detailentry.id", "=", entryId).toArray());
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("detailentry")) {
                if (row.getPkValue().equals(entryId)) {
                    row.set("e_verifiedqty", row.getBigDecimal("e_verifiedqty").add(sign.multiply((BigDecimal) qty)));
                    row.set("e_unverifyqty", row.getBigDecimal("e_unverifyqty").subtract(sign.multiply((BigDecimal) qty)));
                }
            }
        }
        SaveServiceHelper.save(bills);
    }
}
