package kd.mpscmm.mscommon.writeoff.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.ReactWriteOffTaskTest;
import kd.mpscmm.mscommon.writeoff.example.WriteOffSample;

class WriteOffServiceImplTest {

    @Test
    void startWriteOffGeneratesTheCounterpartBillThroughBotpAndWritesItOffWithTheMatchedRows() {
        WriteOffSample sample = WriteOffSample.create("save", "im_purinbill");
        DynamicObject receipt = WriteOffSample.saveBill(WriteOffSample.RECEIPT, "R-G", "G1", 8);
        WriteOffSample.saveBill(WriteOffSample.INVOICE, "I-G", "G1", 6);

        DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "WriteOffService", "startWriteOff",
                Collections.singletonList(receipt.getPkValue()), WriteOffSample.RECEIPT, "save");

        DynamicObject generated = QueryServiceHelper.queryOne("im_purinbill", "id", new QFilter("billno", "=", "PI-R-G").toArray());
        assertEquals(Arrays.asList("6/0"), ReactWriteOffTaskTest.qtys("im_purinbill", generated));
        assertEquals(Arrays.asList("6/2"), ReactWriteOffTaskTest.qtys(WriteOffSample.RECEIPT, receipt));
        List<String> recordRows = QueryServiceHelper.query(WriteOffSample.RECORD, "entry.billtype as billtype,entry.qty as qty",
                new QFilter("writeofftypeid", "=", sample.typeId).toArray(), "entry.seq").stream()
                .map(r -> r.getString("billtype") + ":" + r.getBigDecimal("qty").stripTrailingZeros().toPlainString())
                .collect(Collectors.toList());
        assertEquals(Arrays.asList(WriteOffSample.RECEIPT + ":6", WriteOffSample.INVOICE + ":6", "im_purinbill:6"), recordRows);
    }
}
