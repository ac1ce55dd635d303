/*
 * Stand-in for the outside module kd.fi.cal (cost accounting cloud), micro-service fi/cal/CalNewFeeShareService:
 * books the fee shares of write-off records (cal_feeshare_newrecord) as cost adjustment bills: one audited
 * cal_costadjustbill (createtype D, srcrecordid = record) per record, one row per shared (non-main) record row
 * with the row's bill entry, expense item and base-currency amount e_amount; the supplier is the main row's asstact.
 * The operation backshareop on a record (OperationServiceHelper) removes them again.
 */
package kd.fi.cal.mservice;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CalNewFeeShareServiceImpl {

    public void execute4Ids(Set<Long> recordIds) {
        DynamicObject[] records = BusinessDataServiceHelper.load(recordIds.toArray(),
                EntityMetadataCache.getDataEntityType("cal_feeshare_newrecord"));
        for (DynamicObject record : records) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cal_costadjustbill");
            bill.set("billno", "FS-" + record.getPkValue());
            bill.set("billstatus", "C");
            bill.set("createtype", "D");
            bill.set("org", record.get("org"));
            bill.set("srcrecordid", record.getPkValue());
            for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
                if (row.getBoolean("ismianbill")) {
                    bill.set("custsupplier", id(row.get("asstact")));
                    continue;
                }
                DynamicObject adjust = bill.getDynamicObjectCollection("entryentity").addNew();
                adjust.set("invbillentryid", row.getLong("billentryid"));
                adjust.set("feeprojectid", id(row.get("expenseitem")));
                adjust.set("adjustamt", row.getBigDecimal("e_amount"));
            }
            SaveServiceHelper.save(new DynamicObject[] {bill});
        }
    }

    private static Object id(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
