/*
 * Checks that WriteOffBillGenerator builds a target bill whose rows carry the write-off numbers of
 * the source objects. It saves a write-off type with two bill configs: a source config whose botp
 * sub-row targets the target alias with isneedgenerate set, and a target config. It then saves a
 * source bill with two rows of quantity 2 and 3, builds write-off objects from the queried rows,
 * and lowers the first object's number to 1.5. The expected target has billno "T-GEN-1" and detail
 * rows of 1.5 and 3.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.generate;

import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.alias;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.basedata;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.billConfig;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.save;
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
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.common.billgenerate.AutoGeneratorParam;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffGroupHelper;
import kd.sdk.mpscmm.mscommon.writeoff.params.AutoBill;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

class WriteOffBillGeneratorTest {

    @Test
    void pushesTheWriteOffNumbersOfTheObjectsIntoTheGeneratedBill() {
        long tgtAlias = alias("mstest_botptgt");
        DynamicObject wfType = basedata("msmod_writeofftype");
        DynamicObject srcEntry = billConfig(wfType, alias("mstest_botpsrc"), "billentry.qty");
        // Seq 1 and 2 order the two bill configs, and getBillConfigs().get(0) below expects the
        // source config first.
        srcEntry.set("seq", 1);
        DynamicObject botp = srcEntry.getDynamicObjectCollection("botpsubentry").addNew();
        botp.set("targetwfbillalias", tgtAlias);
        // This flag is what autoBill.getNeedGenerate() is checked against below.
        botp.set("isneedgenerate", true);
        billConfig(wfType, tgtAlias, "detailentry.qty").set("seq", 2);
        save(wfType);
        WriteOffTypeConfig typeConfig = WriteOffTypeConfig.build(wfType);
        WriteOffBillConfig srcConfig = typeConfig.getBillConfigs().get(0);

        DynamicObject src = BusinessDataServiceHelper.newDynamicObject("mstest_botpsrc");
        src.set("billno", "GEN-1");
        for (String qty : new String[]{"2", "3"}) {
            DynamicObject row = src.getDynamicObjectCollection("billentry").addNew();
            row.set("qty", new BigDecimal(qty));
            row.set("price", BigDecimal.ONE);
        }
        save(src);
        List<WriteOffObjectBase> objects = new ArrayList<>(2);
        // Selecting entry fields returns one row per billentry row, so two objects are built. qty
        // is selected a second time under the alias "qty".
        for (DynamicObject row : QueryServiceHelper.query("mstest_botpsrc", "id,billno,billentry.id,billentry.qty,billentry.qty as qty",
                new QFilter("id", "=", src.getPkValue()).toArray())) {
            objects.add(WriteOffGroupHelper.buildWriteOffObject(typeConfig, srcConfig, row, null).getWriteOffObjectBase());
        }
        // Only the first object's number is overridden. Its row is expected at 1.5 instead of 2,
        // and the second row keeps 3.
        objects.get(0).setWriteOffNumber(new BigDecimal("1.5"));

        AutoGeneratorParam param = new AutoGeneratorParam();
        param.setBotp(srcConfig.getBillBotpConfigs().get(0));
        param.setTypeConfig(typeConfig);
        param.setWriteOffObjects(objects);
        WriteOffBillGenerator generator = new WriteOffBillGenerator();
        AutoBill autoBill = generator.generate(param);
        // check() is called after generate() on the same generator instance.
        generator.check();

        assertNotNull(autoBill);
        assertEquals(String.valueOf(tgtAlias), autoBill.getBillTypeKey());
        assertTrue(autoBill.getNeedGenerate() && autoBill.getDelete());
        DynamicObject target = autoBill.getAutoBill().get(0);
        // The expected billno is the source number "GEN-1" with a "T-" prefix.
        assertEquals("T-GEN-1", target.getString("billno"));
        DynamicObjectCollection rows = target.getDynamicObjectCollection("detailentry");
        assertEquals(0, new BigDecimal("1.5").compareTo(rows.get(0).getBigDecimal("qty")));
        // The second row's 3 shows that an object whose write-off number was left alone still
        // pushes its built value.
        assertEquals(0, new BigDecimal("3").compareTo(rows.get(1).getBigDecimal("qty")));
    }
}
