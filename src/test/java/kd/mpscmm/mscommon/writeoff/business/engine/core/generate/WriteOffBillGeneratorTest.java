package kd.mpscmm.mscommon.writeoff.business.engine.core.generate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.common.billgenerate.AutoGeneratorParam;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffGroupHelper;
import kd.sdk.mpscmm.mscommon.writeoff.params.AutoBill;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

class WriteOffBillGeneratorTest {

    private static long alias(String bill) {
        DynamicObject alias = BusinessDataServiceHelper.newDynamicObject("msmod_wfbillalias");
        alias.set("number", "GEN-" + bill);
        alias.set("wfbill", bill);
        SaveServiceHelper.save(new DynamicObject[]{alias});
        return (Long) alias.getPkValue();
    }

    private static DynamicObject billEntry(DynamicObject wfType, long aliasId, int seq, String mainField) {
        DynamicObject billEntry = wfType.getDynamicObjectCollection("writeoffbillentry").addNew();
        billEntry.set("seq", seq);
        billEntry.set("wfbillalias", aliasId);
        billEntry.set("isinvolved", true);
        DynamicObject field = billEntry.getDynamicObjectCollection("wffieldsubentry").addNew();
        field.set("writeofffieldkey", mainField);
        field.set("valuemethod", "A");
        field.set("writeoffcalcfield", true);
        return billEntry;
    }

    @Test
    void pushesTheWriteOffNumbersOfTheObjectsIntoTheGeneratedBill() {
        long tgtAlias = alias("mstest_botptgt");
        DynamicObject wfType = BusinessDataServiceHelper.newDynamicObject("msmod_writeofftype");
        wfType.set("number", "GEN-TYPE");
        DynamicObject botp = billEntry(wfType, alias("mstest_botpsrc"), 1, "billentry.qty")
                .getDynamicObjectCollection("botpsubentry").addNew();
        botp.set("targetwfbillalias", tgtAlias);
        botp.set("isneedgenerate", true);
        billEntry(wfType, tgtAlias, 2, "detailentry.qty");
        SaveServiceHelper.save(new DynamicObject[]{wfType});
        WriteOffTypeConfig typeConfig = WriteOffTypeConfig.build(wfType);
        WriteOffBillConfig srcConfig = typeConfig.getBillConfigs().get(0);

        DynamicObject src = BusinessDataServiceHelper.newDynamicObject("mstest_botpsrc");
        src.set("billno", "GEN-1");
        for (String qty : new String[]{"2", "3"}) {
            DynamicObject row = src.getDynamicObjectCollection("billentry").addNew();
            row.set("qty", new BigDecimal(qty));
            row.set("price", BigDecimal.ONE);
        }
        SaveServiceHelper.save(new DynamicObject[]{src});
        List<WriteOffObjectBase> objects = new ArrayList<>(2);
        for (DynamicObject row : QueryServiceHelper.query("mstest_botpsrc", "id,billno,billentry.id,billentry.qty,billentry.qty as qty",
                new QFilter("id", "=", src.getPkValue()).toArray())) {
            objects.add(WriteOffGroupHelper.buildWriteOffObject(typeConfig, srcConfig, row, null).getWriteOffObjectBase());
        }
        objects.get(0).setWriteOffNumber(new BigDecimal("1.5"));

        AutoGeneratorParam param = new AutoGeneratorParam();
        param.setBotp(srcConfig.getBillBotpConfigs().get(0));
        param.setTypeConfig(typeConfig);
        param.setWriteOffObjects(objects);
        WriteOffBillGenerator generator = new WriteOffBillGenerator();
        AutoBill autoBill = generator.generate(param);
        generator.check();

        assertNotNull(autoBill);
        assertEquals(String.valueOf(tgtAlias), autoBill.getBillTypeKey());
        assertTrue(autoBill.getNeedGenerate() && autoBill.getDelete());
        DynamicObject target = autoBill.getAutoBill().get(0);
        assertEquals("T-GEN-1", target.getString("billno"));
        DynamicObjectCollection rows = target.getDynamicObjectCollection("detailentry");
        assertEquals(0, new BigDecimal("1.5").compareTo(rows.get(0).getBigDecimal("qty")));
        assertEquals(0, new BigDecimal("3").compareTo(rows.get(1).getBigDecimal("qty")));
    }
}
