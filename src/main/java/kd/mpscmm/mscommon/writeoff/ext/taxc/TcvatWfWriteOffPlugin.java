/*
 * Adjusts a write-off record just before it is generated. If the record holds only a voucher with
 * no associated bill, its taxorg_id is replaced by the first org that getAllToOrg returns. If the
 * entry type declares a "zpcy" field, each row is tagged by comparing the year and month of its
 * voucher date with its invoice date. Rows that lack either the bill or the associated bill get
 * "yjcy" instead.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * tcvat-自动勾稽 核销插件，用于填充记账凭证交账会计期间，和交账组织
 */
public class TcvatWfWriteOffPlugin implements IWriteOffPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        // 核销类型ID
        return CommonUtils.getIdSet(1678334080959432704L);
    }

    @Override
    public void beforeWfRecordGenerate(DynamicObject recordBill) {
        // 只有凭证、没有关联单据时，修正交账组织
        DynamicObjectCollection entry = recordBill.getDynamicObjectCollection("entry");
        // Only the first entry row is checked; an assbillid of 0 counts as having no associated
        // bill. An empty entry leaves the flag false.
        boolean isOnlyVoucher = false;
        if(CollectionUtils.isNotEmpty(entry)){
            long assbillid = entry.get(0).getLong("assbillid");
            if(assbillid == 0L){ //只有凭证
                isOnlyVoucher = true;
            }
        }

        if(isOnlyVoucher){
            long orgId = recordBill.getLong("taxorg");
            List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10","40",orgId);
            //取第一个
            if(CollectionUtils.isNotEmpty(allToOrg)){
                // If getAllToOrg returns nothing, taxorg is left unchanged.
                recordBill.set("taxorg_id", allToOrg.get(0));
            }
        }

        // 自定义会计期间差异
        DataEntityPropertyCollection properties = entry.getDynamicObjectType().getProperties();
        // The field is filled only when the entry type declares "zpcy"; otherwise rows are left
        // untouched.
        if(properties.containsKey("zpcy")){ //存在自定义会计期间字段
            long billid;
            long assbillid;
            for (DynamicObject obj : entry) {
                billid = obj.getLong("billid");
                assbillid = obj.getLong("assbillid");
                // A period comparison needs both the voucher bill and the associated bill. Any row
                // with a zero id on either side is tagged "yjcy".
                if(billid > 0L && assbillid > 0L){
                    // 此处会计期间字段，比较的是年度，月份
                    Date pzjzdate = obj.getDate("pzjzdate");
                    Date invoicedate = obj.getDate("invoicedate");

                    Calendar c1 = Calendar.getInstance();
                    Calendar c2 = Calendar.getInstance();
                    c1.setTime(pzjzdate);
                    c2.setTime(invoicedate);

                    int year1 = c1.get(Calendar.YEAR);
                    int year2 = c2.get(Calendar.YEAR);

                    int month1 = c1.get(Calendar.MONTH); // 月份从0-11
                    int month2 = c2.get(Calendar.MONTH);

                    // Adds the year gap to month1 so both dates are compared as absolute months.
                    // For example, a voucher in January of year Y+1 against an invoice in December
                    // of year Y gives 12 + 0 = 12 > 11, so the row is tagged "bqsrwqkp".
                    month1 = (year1 - year2) * 12 + month1;

                    if(month1 < month2){
                        obj.set("zpcy", "wqsrbqkp");
                    }else if(month2 < month1){
                        obj.set("zpcy", "bqsrwqkp");
                    }else{
                        obj.set("zpcy", "bqsrbqkp");
                    }

                    continue;
                }else{
                    obj.set("zpcy", "yjcy");
                }
            }
        }
    }
}
