/*
 * Before the bill F7 list opens, reads the bill types of every enabled msmod_writeofftype entry,
 * keeps the non-null ones in a set so duplicates collapse, and adds an id-in filter on that set to
 * the list. Bills not used by any enabled write-off type are therefore hidden from the selection.
 */
package kd.mpscmm.mscommon.writeoff.form.beforeselect;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据F7只显示已启用核销类别中参与核销的单据
 */
public class BillEnableWFRecord implements BeforeF7SelectListener {

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        Set<Object> billIds = new HashSet<>(16);
        for (DynamicObject billEntry : QueryServiceHelper.query("msmod_writeofftype",
                "writeoffbillentry.writeoffbilltype", new QFilter("enable", "=", Boolean.TRUE).toArray())) {
            Object billId = billEntry.get("writeoffbillentry.writeoffbilltype");
            if (billId != null) {
                billIds.add(billId);
            }
        }
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters()
            .add(new QFilter("id", "in", billIds));
    }
}
