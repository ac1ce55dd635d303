/*
 * Runs after a write-off finishes on the taxc data route. It recomputes unwriteoffqty on every
 * customs declaration entry the written-off records refer to, using the source quantity minus the
 * writeoffqty stored on the reloaded bill, then saves those bills. The source quantity column
 * follows from the write-off type of the first record, so records in one call are expected to
 * share a type. Entries of other bill types are ignored, and other route keys do nothing.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWfEndWriteBackPlugin;

import org.apache.commons.lang.StringUtils;

public class CktsThreeBillWriteBackPlugin implements IWfEndWriteBackPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_WMQY_SDPP, WriteOffTypeIdConst.HXLB_SCQY);
    }

    @Override
    public void endWriteBack(String DBRouteKey, List<DynamicObject> records) {
        if ("taxc".equals(DBRouteKey)) {
            if (records == null || records.size() <= 0) {
                return;
            }

            // Reads the type id through the dotted path writeofftypeid.id. The first record
            // decides the column used for all records.
            long wfTypeId = records.get(0).getLong("writeofftypeid.id");
            String sourceUnitCol = TaxcWriteOffUtil.getSourceUnitColByTypeId(wfTypeId);
            // The lookup takes two steps in TaxcWriteOffUtil: write-off type to source unit
            // column, then unit column to quantity column.
            String sourceNumCol = TaxcWriteOffUtil.getSourceNumCol(sourceUnitCol);
            if (StringUtils.isEmpty(sourceNumCol)) {
                // If no quantity column is found, no entry can be recomputed, so the whole
                // write-back stops.
                throw new KDBizException("Can't find the number of customs declaration form fields！");
            }

            List<DynamicObject> exportEntries = records.stream().filter(a -> a.getDynamicObjectCollection("entry") != null).flatMap(a -> a.getDynamicObjectCollection("entry").stream())
                    .filter(a -> "tdm_export_declaration".equalsIgnoreCase(a.getString("billtype.id"))).collect(Collectors.toList());

            // Collects the distinct bill ids, so a declaration with several matched entries is
            // loaded and saved only once.
            Set<Object> exportBillIds = exportEntries.stream().collect(Collectors.groupingBy(k -> k.get("billid"))).keySet();
            DynamicObject[] exports = BusinessDataServiceHelper.load(exportBillIds.toArray(new Object[exportBillIds.size()]), MetadataServiceHelper
                    .getDataEntityType("tdm_export_declaration"));

            // String keys match the billentryid values read with getString. When an id appears
            // twice, the first row is kept.
            Map<Object, DynamicObject> entryMap = Arrays.stream(exports).flatMap(a -> a.getDynamicObjectCollection("entryentity").stream())
                    .collect(Collectors.toMap(k -> k.getString("id"), v -> v, (m, n) -> m));

            Map<String, List<DynamicObject>> exportRecordGroup = exportEntries.stream().collect(Collectors.groupingBy(k -> k.getString("billentryid")));

            BigDecimal dbWriteoffqty;
            BigDecimal totalNum;
            BigDecimal unWriteoffqty;
            DynamicObject exportEntry;
            // Makes one pass per distinct referenced entry id. How many records point at that
            // entry does not change the result.
            for (Map.Entry<String, List<DynamicObject>> entry : exportRecordGroup.entrySet()) {
                exportEntry = entryMap.get(entry.getKey());
                if (exportEntry != null) {
                    totalNum = exportEntry.getBigDecimal(sourceNumCol);
                    dbWriteoffqty = exportEntry.getBigDecimal("writeoffqty");
                    // Example: a source quantity of 80 and a stored writeoffqty of 30 give an
                    // unwriteoffqty of 50.
                    unWriteoffqty = totalNum.subtract(dbWriteoffqty);
                    exportEntry.set("unwriteoffqty", unWriteoffqty);
                }
            }

            // Saves every loaded bill in a single call.
            SaveServiceHelper.save(exports);
        }

    }
}
