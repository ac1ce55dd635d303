/*
 * Stand-in for the outside module kd.sdk.scmc.im (inventory SDK): extension point SCMC_IM_INV_ENTRUST for the
 * consignment (entrust) sales-out write-off: extra sales-agency fields to read and how to fill them into the bill.
 */
package kd.sdk.scmc.im.extpoint;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IInvEntrustExpand {

    String[] selectSaleAgencyField();

    void fillSaloutBillHeadField(DynamicObject salOutBill, Map<String, Object> entrustEntry);

    void fillSaloutBillEntryField(DynamicObject salOutBillEntry, Map<String, Object> entrustEntry);
}
