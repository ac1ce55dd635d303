package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.bill;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.entryId;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.link;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.writeOff;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData;

/**
 * BOTP勾稽命中：委外入库单只与由其下推的财务应付单行核销
 */
class BOTPLinkMatcherNewPluginTest {

    @Test
    void inBillRowsAreWrittenOffOnlyWithTheApRowsPushedFromThem() {
        ScmcTestData.saveType(WriteOffTypeIdConst.HXLB_SIMPLE_OM, WriteOffTypeIdConst.PPGZ_SIMPLE_OM_BOTP_MATCH, "mstest_wfrecord",
            "audit_botp", new String[][] {{"im_mdc_ominbill", "billentry.baseqty"}, {"ap_finapbill", "detailentry.quantity"}});
        DynamicObject in = bill("im_mdc_ominbill", new Object[] {"baseqty", 10}, new Object[] {"baseqty", 10});
        DynamicObject linked = bill("ap_finapbill", new Object[] {"quantity", 6});
        bill("ap_finapbill", new Object[] {"quantity", 8});
        link(in, 0, linked, 0);

        writeOff(in, "audit_botp");

        DynamicObjectCollection rows = QueryServiceHelper.query("mstest_wfrecord", "entry.billentryid as eid,entry.qty as qty,"
            + "entry.assbillentryid as aid", new QFilter("entry.billid", "=", in.getPkValue()).toArray());
        assertEquals(1, rows.size());
        assertEquals(entryId(in, 0), rows.get(0).getLong("eid"));
        assertEquals(entryId(linked, 0), rows.get(0).getLong("aid"));
        assertEquals(0, new BigDecimal("6").compareTo(rows.get(0).getBigDecimal("qty")));
    }
}
