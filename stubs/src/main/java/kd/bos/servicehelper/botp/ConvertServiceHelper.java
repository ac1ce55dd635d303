/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): BOTP push. A convert rule is a classpath resource
 * botp/<ruleId>.json, or botp/<source>_<target>.json when no rule id is given:
 *   {"source":"im_purinbill","target":"ap_finapbill","sourceEntry":"billentry","targetEntry":"detailentry",
 *    "head":{"org":"org","remark":"'from ' + billno"},"entry":{"material":"material","qty":"qty"},
 *    "qtyField":"qty","filter":"qty > 0"}
 * Each map gives target field -> formula (kd.bos.formula.FormulaEngine) over the source row (entry fields, then
 * head fields). One new target bill (ids given, not saved) per source bill, one target row per selected source row
 * passing the rule's filter; a custom parameter named by the source row id overrides the rule's qtyField.
 * Each target row is linked to its source row (BFTrackerServiceHelper) and, when its entry declares a link entry
 * (metadata kind "link"), gets a row there naming the source table, bill and row (<link>_stableid/_sbillid/_sid).
 */
package kd.bos.servicehelper.botp;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.formula.FormulaEngine;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConvertServiceHelper {

    public static ConvertOperationResult push(PushArgs args) {
        String source = args.getSourceEntityNumber();
        String target = args.getTargetEntityNumber();
        JSONObject rule = loadRule(args.getRuleId() != null ? args.getRuleId() : source + "_" + target);
        String srcEntry = rule.getString("sourceEntry");
        String tgtEntry = rule.getString("targetEntry");
        Map<Object, List<Object>> selected = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            List<Object> entries = selected.computeIfAbsent(row.getPrimaryKeyValue(), k -> new ArrayList<>());
            if (row.getEntryPrimaryKeyValue() != null) {
                entries.add(String.valueOf(row.getEntryPrimaryKeyValue()));
            }
        }
        String max = args.getCustomParams().get("bos_max_push_rows");
        if (max != null && args.getSelectedRows().size() > Integer.parseInt(max)) {
            return new ConvertOperationResult(target, new ArrayList<>(), new ArrayList<>(),
                    "push of " + args.getSelectedRows().size() + " rows exceeds bos_max_push_rows " + max);
        }
        MainEntityType srcType = EntityMetadataCache.getDataEntityType(source);
        MainEntityType tgtType = EntityMetadataCache.getDataEntityType(target);
        EntityType tgtEntryType = tgtType.getAllEntities().get(tgtEntry);
        Long srcMain = ConvertMetaServiceHelper.loadTableDefine(source, source).getTableId();
        Long srcTable = ConvertMetaServiceHelper.loadTableDefine(source, srcEntry).getTableId();
        Long tgtMain = ConvertMetaServiceHelper.loadTableDefine(target, target).getTableId();
        Long tgtTable = ConvertMetaServiceHelper.loadTableDefine(target, tgtEntry).getTableId();
        List<DynamicObject> targets = new ArrayList<>();
        List<SourceBillReport> reports = new ArrayList<>();
        List<BFRowId[]> links = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(selected.keySet().toArray(), srcType)) {
            List<Object> entryIds = selected.get(bill.getPkValue());
            if (entryIds == null) {
                entryIds = selected.get(String.valueOf(bill.getPkValue()));
            }
            DynamicObject tgt = BusinessDataServiceHelper.newDynamicObject(target);
            tgt.set("id", DB.genLongId(tgtType.getAlias()));
            map(rule.getJSONObject("head"), bill, srcType, tgt);
            for (DynamicObject srcRow : bill.getDynamicObjectCollection(srcEntry)) {
                if (!entryIds.isEmpty() && !entryIds.contains(String.valueOf(srcRow.getPkValue()))
                        || rule.getString("filter") != null && !Boolean.TRUE.equals(eval(rule.getString("filter"), srcRow, srcType))) {
                    continue;
                }
                DynamicObject tgtRow = tgt.getDynamicObjectCollection(tgtEntry).addNew();
                tgtRow.set("id", DB.genLongId(tgtEntryType.getAlias()));
                map(rule.getJSONObject("entry"), srcRow, srcType, tgtRow);
                String qty = args.getCustomParams().get(String.valueOf(srcRow.getPkValue()));
                if (qty != null && rule.getString("qtyField") != null) {
                    tgtRow.set(rule.getString("qtyField"), new BigDecimal(qty));
                }
                for (IDataEntityProperty p : tgtEntryType.getProperties()) {
                    if (p instanceof EntryProp && ((EntryProp) p).getItemType() instanceof LinkEntryType) {
                        DynamicObject link = tgtRow.getDynamicObjectCollection(p.getName()).addNew();
                        link.set(p.getName() + "_stableid", srcTable);
                        link.set(p.getName() + "_sbillid", id(bill));
                        link.set(p.getName() + "_sid", id(srcRow));
                    }
                }
                links.add(new BFRowId[] {new BFRowId(srcMain, id(bill), srcTable, id(srcRow)),
                    new BFRowId(tgtMain, id(tgt), tgtTable, id(tgtRow))});
            }
            if (tgt.getDynamicObjectCollection(tgtEntry).isEmpty()) {
                reports.add(new SourceBillReport(bill.getPkValue(), false, "no row of the source bill passes the convert rule"));
            } else {
                reports.add(new SourceBillReport(bill.getPkValue(), true, null));
                targets.add(tgt);
            }
        }
        // Links are written here, at push time, even though the target bills come back unsaved. In
        // the Cosmic platform, BOTP links are recorded only when the target bills are saved. So in
        // this stub a source row stays linked to a target row even if that target is never saved.
        links.forEach(l -> BFTrackerServiceHelper.addLink(l[0], l[1]));
        return new ConvertOperationResult(target, targets, reports, null);
    }

    private static Long id(DynamicObject o) {
        return Long.valueOf(String.valueOf(o.getPkValue()));
    }

    private static void map(JSONObject fields, DynamicObject srcRow, MainEntityType srcType, DynamicObject tgt) {
        if (fields != null) {
            for (String key : fields.keySet()) {
                tgt.set(key, eval(fields.getString(key), srcRow, srcType));
            }
        }
    }

    private static Object eval(String formula, DynamicObject srcRow, MainEntityType srcType) {
        RowDataModel model = new RowDataModel(srcRow.getDataEntityType().getName(), srcType);
        model.setRowContext(srcRow);
        return FormulaEngine.parse(formula).eval(model::getValue, null);
    }

    private static JSONObject loadRule(String ruleId) {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("botp/" + ruleId + ".json")) {
            if (in == null) {
                throw new KDException("convert rule botp/" + ruleId + ".json not found");
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDException(e.getMessage());
        }
    }
}
