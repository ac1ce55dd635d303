/*
 * Builds the sale out write-off type by hand under a preset id, with per-bill field mappings into
 * the sale record. It saves a scheme that matches the out bill and the receivable by material. A
 * linked out bill and receivable are then audited, and the receivable row's verified and
 * unverified quantities show the write-back. The local mapping helper turns name pairs into a
 * saved field mapping.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.writeback;

import static kd.mpscmm.mscommon.writeoff.WfTestData.basedata;
import static kd.mpscmm.mscommon.writeoff.WfTestData.save;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.bill;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.entryId;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.link;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData.writeOff;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.WfTestData;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeObjConst;
import kd.mpscmm.mscommon.writeoff.example.WriteOffSample;
import kd.mpscmm.mscommon.writeoff.ext.scmc.ScmcTestData;

/**
 * 销售出库核销应收：核销记录经应收的核销回写服务回写关联应收单行的已核销、未核销数量
 */
class WriteBackBillByPluginTest {

    private static final String RECORD = "ar_salwfrecord";

    @Test
    void writeOffRecordIsWrittenBackToTheReceivableRowByTheArService() {
        long outAlias = WriteOffSample.alias("im_saloutbill");
        long arAlias = WriteOffSample.alias("ar_finarbill");
        DynamicObject wfType = WriteOffSample.basedata("msmod_writeofftype");
        // The type is saved under the fixed WFTYPE_SALOUT id rather than a generated one.
        wfType.set("id", WriteOffTypeObjConst.WFTYPE_SALOUT);
        wfType.set("writeofftype", "A");
        wfType.set("writeoffrecordbill", RECORD);
        // The out bill writes off by base quantity and maps billno, org, unit and verified
        // quantity into the record header. The receivable fills the entry bill number and measure
        // unit.
        WriteOffSample.billConfig(wfType, outAlias, "billentry.baseqty").set("wfmapping",
            mapping("billno", "billno", "org", "org", "measureunit", "billentry.unit", "verifyqty", "billentry.baseqty"));
        WriteOffSample.billConfig(wfType, arAlias, "detailentry.e_unverifyqty").set("wfmapping", mapping("entry.e_billno", "billno",
            "entry.e_measureunit", "detailentry.e_measureunit"));
        save(wfType);
        // Both aliases go to the scheme in the same order as their bill configs, with the material
        // condition pairing out bill and receivable fields.
        WfTestData.saveScheme(WriteOffTypeObjConst.WFTYPE_SALOUT, 1363793946622297089L, new long[] {outAlias, arAlias}, "audit_arwb",
            new String[] {"billentry.material", "detailentry.e_material"});

        DynamicObject org = ScmcTestData.wfOrg();
        DynamicObject unit = save(basedata("bd_measureunits", "precision", 2));
        DynamicObject material = save(basedata("bd_material", "name", "M"));
        // 6 base units go out against 10 unverified on the receivable, with the same material and
        // unit.
        DynamicObject out = bill("im_saloutbill", new Object[] {"material", material, "unit", unit, "baseqty", 6});
        out.set("org", org);
        save(out);
        DynamicObject ar = bill("ar_finarbill", new Object[] {"e_material", material, "e_measureunit", unit, "e_unverifyqty", 10});
        // Links the first rows of both bills.
        link(out, 0, ar, 0);

        writeOff(out, "audit_arwb");

        DynamicObject row = QueryServiceHelper.queryOne("ar_finarbill", "detailentry.e_verifiedqty as v,detailentry.e_unverifyqty as u",
            new QFilter("detailentry.id", "=", entryId(ar, 0)).toArray());
        // Verified becomes 6 and unverified 10 - 6 = 4.
        assertEquals(0, new BigDecimal("6").compareTo(row.getBigDecimal("v")));
        assertEquals(0, new BigDecimal("4").compareTo(row.getBigDecimal("u")));
    }

    /**
     * Alternating target and source column names; unlike the helper of the same name in the fee
     * share test, this one adds no bill number or amount column.
     */
    private static long mapping(String... columns) {
        DynamicObject mapping = basedata("sbs_billfieldmapping", "targetbill", RECORD);
        for (int i = 0; i < columns.length; i += 2) {
            DynamicObject column = mapping.getDynamicObjectCollection("colsmap").addNew();
            column.set("targetobjcol", columns[i]);
            column.set("sourcebillcol", columns[i + 1]);
        }
        return save(mapping).getLong("id");
    }
}
