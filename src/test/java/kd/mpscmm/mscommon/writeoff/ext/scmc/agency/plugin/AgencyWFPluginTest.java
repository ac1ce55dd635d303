package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.plugin;

import static kd.mpscmm.mscommon.writeoff.WfTestData.basedata;
import static kd.mpscmm.mscommon.writeoff.WfTestData.save;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.bill;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.entryId;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.writeOff;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.example.WriteOffSample;
import kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.AgencyWriteOffHelper;

/**
 * 委托代销结算：结算单整单核销委托代销发货出库单，下推的结算出库单按结算单行拆行带出价格，并反写发货单已结算、未结算数量
 */
class AgencyWFPluginTest {

    private static final String OUT = "im_saloutbill";

    @Test
    void settlementOutBillIsSplitPerAgencyRowAndTheSendingRowIsWrittenBack() {
        long[] aliases = ScmcTestData.saveType(WriteOffTypeIdConst.HXLB_AGENCY, 1423516031946413057L, "mstest_wfudrecord",
            "audit_agency", new String[][] {{"sm_salesagency", "billentry.baseqty"}, {OUT, "billentry.entrustunverifybaseqty"}},
            new String[] {"billentry.material", "billentry.material"});
        // 发货出库单下推结算出库单；整单核销
        DynamicObject wfType = BusinessDataServiceHelper.loadSingle(WriteOffTypeIdConst.HXLB_AGENCY, "msmod_writeofftype");
        DynamicObjectCollection billConfigs = wfType.getDynamicObjectCollection("writeoffbillentry");
        long settleAlias = WriteOffSample.alias(OUT);
        WriteOffSample.billConfig(wfType, settleAlias, "billentry.baseqty").set("wfmapping", billConfigs.get(0).get("wfmapping"));
        DynamicObject botp = billConfigs.get(1).getDynamicObjectCollection("botpsubentry").addNew();
        botp.set("targetwfbillalias", settleAlias);
        botp.set("isneedgenerate", true);
        billConfigs.get(1).set("isautogenerate", true);
        save(wfType);
        DynamicObject schemeSet = BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne("msmod_schemeset", "id",
            new QFilter("writeofftype", "=", WriteOffTypeIdConst.HXLB_AGENCY).toArray()).get("id"), "msmod_schemeset");
        schemeSet.getDynamicObjectCollection("msmod_scheme_bill").get(0).getDynamicObjectCollection("subentryentity").get(0)
            .set("sub_whole", true);
        save(schemeSet);

        DynamicObject unit = basedata("bd_measureunits", "precision", 2);
        unit.set("precisionaccount", "1");
        save(unit);
        DynamicObject material = save(basedata("bd_material", "name", "M"));
        material.set("masterid", material.getPkValue());
        save(material);
        DynamicObject send = bill(OUT, new Object[] {"material", material, "materialmasterid", material, "baseunit", unit, "unit", unit,
            "baseqty", 8, "qty", 8, "entrustunverifybaseqty", 8, "entrustunverifyqty", 8});
        send.set("invscheme", AgencyWriteOffHelper.ID_INVSCHEME_211);
        send.set("bookdate", new Date());
        save(send);
        DynamicObject agency = bill("sm_salesagency", new Object[] {"material", material, "baseqty", 3, "price", 10},
            new Object[] {"material", material, "baseqty", 5, "price", 12});
        agency.set("bizdate", new Date());
        save(agency);

        writeOff(agency, "audit_agency");

        DynamicObjectCollection settled = QueryServiceHelper.query(OUT, "billstatus,billentry.baseqty as baseqty,billentry.price as price",
            new QFilter[] {new QFilter("billentry.srcbillentryid", "=", entryId(send, 0)),
                new QFilter("invscheme", "=", AgencyWriteOffHelper.ID_INVSCHEME_231)}, "billentry.seq");
        assertEquals(2, settled.size());
        assertEquals("C", settled.get(0).getString("billstatus"));
        assertEquals(0, new BigDecimal("3").compareTo(settled.get(0).getBigDecimal("baseqty")));
        assertEquals(0, new BigDecimal("10").compareTo(settled.get(0).getBigDecimal("price")));
        assertEquals(0, new BigDecimal("5").compareTo(settled.get(1).getBigDecimal("baseqty")));
        assertEquals(0, new BigDecimal("12").compareTo(settled.get(1).getBigDecimal("price")));
        DynamicObject sendRow = QueryServiceHelper.queryOne(OUT, "billentry.entrustverifybaseqty as v,billentry.entrustunverifybaseqty as u",
            new QFilter("billentry.id", "=", entryId(send, 0)).toArray());
        assertEquals(0, new BigDecimal("8").compareTo(sendRow.getBigDecimal("v")));
        assertEquals(0, sendRow.getBigDecimal("u").signum());
    }
}
