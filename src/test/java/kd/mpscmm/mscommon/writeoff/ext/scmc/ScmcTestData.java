/*
 * Builds data for the supply chain write-off plugin tests on top of WfTestData's basedata and save
 * helpers. saveType creates one shared record field mapping and a write-off type with a preset id
 * and one bill config per entity and quantity field. It then hands the rule, operation and match
 * conditions to WfTestData.saveScheme. mapping and saveApType afterwards replace a single bill's
 * mapping. bill saves audited bills with rows in the first collection property, and entryKey,
 * entryId, rowId and link use that same first-entry rule to address rows and add BOTP links.
 * writeOff starts the write-off task for one bill and operation.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc;

import static kd.mpscmm.mscommon.writeoff.WfTestData.basedata;
import static kd.mpscmm.mscommon.writeoff.WfTestData.save;

import java.math.BigDecimal;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.WfTestData;
import kd.mpscmm.mscommon.writeoff.business.ReactWriteOffTask;

/**
 * 供应链插件测试数据：按插件服务的预置id建核销类别（含匹配规则、方案），以及单据
 */
public final class ScmcTestData {

    /** 采购类核销记录：桩中主辅结构、带组织与计量单位的核销记录 */
    public static final String AP_RECORD = "ar_salwfrecord";

    /**
     * Static helpers only.
     */
    private ScmcTestData() {
    }

    /**
     * 预置id的核销类别：bills[0] 为发起单，其余为匹配单；每对按 conditions（发起单字段, 匹配单字段）相等匹配
     *
     * @param typeId 核销类别id
     * @param ruleId 匹配规则id（匹配插件按其生效）
     * @param bills {单据实体, 核销数量字段}
     * @return 各单据的核销单据别名id
     */
    public static long[] saveType(long typeId, long ruleId, String record, String op, String[][] bills, String[]... conditions) {
        // Every bill config starts with this mapping, which copies billno into the record's
        // entry.billno. mapping can later give one bill its own.
        DynamicObject mapping = basedata("sbs_billfieldmapping", "targetbill", record);
        DynamicObject column = mapping.getDynamicObjectCollection("colsmap").addNew();
        column.set("targetobjcol", "entry.billno");
        column.set("sourcebillcol", "billno");
        long mappingId = save(mapping).getLong("id");

        DynamicObject wfType = basedata("msmod_writeofftype", "writeoffrecordbill", record);
        // The id is set before saving so that plugins looking the type up by its preset id find
        // it.
        wfType.set("id", typeId);
        wfType.set("writeofftype", "A");
        long[] aliasIds = new long[bills.length];
        for (int i = 0; i < bills.length; i++) {
            // Each alias is saved first because the config row refers to it by id. aliasIds keeps
            // the order of bills, so index 0 is the initiator.
            aliasIds[i] = save(basedata("msmod_wfbillalias", "wfbill", bills[i][0])).getLong("id");
            DynamicObject billEntry = wfType.getDynamicObjectCollection("writeoffbillentry").addNew();
            billEntry.set("wfbillalias", aliasIds[i]);
            billEntry.set("isinvolved", true);
            billEntry.set("wfmapping", mappingId);
            DynamicObject field = billEntry.getDynamicObjectCollection("wffieldsubentry").addNew();
            field.set("writeofffieldkey", bills[i][1]);
            // Each bill config gets exactly one field row: its quantity field, marked as the
            // calculation field.
            field.set("valuemethod", "A");
            field.set("writeoffcalcfield", true);
        }
        save(wfType);

        WfTestData.saveScheme(typeId, ruleId, aliasIds, op, conditions);
        return aliasIds;
    }

    /**
     * 核销类别第 index 个核销单据改用自己的记录映射，columns 为（记录字段, 单据字段）对
     */
    public static void mapping(long typeId, int index, String record, String... columns) {
        DynamicObject mapping = basedata("sbs_billfieldmapping", "targetbill", record);
        // Columns are read in pairs. With an odd count, columns[i + 1] runs past the end of the
        // array.
        for (int i = 0; i < columns.length; i += 2) {
            DynamicObject column = mapping.getDynamicObjectCollection("colsmap").addNew();
            column.set("targetobjcol", columns[i]);
            column.set("sourcebillcol", columns[i + 1]);
        }
        // The type is reloaded by id. index follows the order of bills given to saveType.
        DynamicObject wfType = BusinessDataServiceHelper.loadSingle(typeId, "msmod_writeofftype");
        wfType.getDynamicObjectCollection("writeoffbillentry").get(index).set("wfmapping", save(mapping).getLong("id"));
        save(wfType);
    }

    /**
     * 预置id的采购类核销类别：单据（billentry.qty）与由其下推的财务应付单行（detailentry.e_unverifyqty）核销，
     * 记录（主辅结构）取单据的组织、计量单位与应付单行的计量单位
     */
    public static void saveApType(long typeId, long ruleId, String entity, String op) {
        // Config 0 (the bill) copies org from the header and the unit from billentry.unit into the
        // record header. Config 1 (the payable) copies its row unit into the record entry.
        saveType(typeId, ruleId, AP_RECORD, op, new String[][] {{entity, "billentry.qty"}, {"ap_finapbill", "detailentry.e_unverifyqty"}});
        mapping(typeId, 0, AP_RECORD, "org", "org", "measureunit", "billentry.unit");
        mapping(typeId, 1, AP_RECORD, "entry.e_measureunit", "detailentry.measureunit");
    }

    /**
     * 单据的采购类核销记录数
     */
    public static int apRecords(DynamicObject bill) {
        // Counts record headers whose billid is the bill, so zero means the bill has no record
        // left.
        return QueryServiceHelper.query(AP_RECORD, "id", new QFilter("billid", "=", bill.getPkValue()).toArray()).size();
    }

    /**
     * 组织 org 的一行单据（数量 qty），由它下推的一行应付单（数量 apQty），及一张未关联的同数量应付单
     *
     * @return {单据, 关联的应付单}
     */
    public static DynamicObject[] apLinkedBill(String entity, DynamicObject org, int qty, int apQty) {
        // Both bills share one unit.
        DynamicObject unit = save(basedata("bd_measureunits", "precision", 2));
        DynamicObject in = bill(entity, new Object[] {"unit", unit, "qty", qty});
        in.set("org", org);
        DynamicObject ap = bill("ap_finapbill", new Object[] {"measureunit", unit, "e_unverifyqty", apQty});
        // This payable has the same quantity as the linked one but no link, so only a matcher that
        // ignores BOTP links could pick it.
        bill("ap_finapbill", new Object[] {"measureunit", unit, "e_unverifyqty", apQty});
        // in has already been saved by bill, so its entry ids exist for the link. The final save
        // stores the org that was set afterwards.
        link(in, 0, ap, 0);
        return new DynamicObject[] {save(in), ap};
    }

    /**
     * 启用核销平台的组织
     */
    public static DynamicObject wfOrg() {
        DynamicObject org = save(basedata("bos_org", "name", "ORG"));
        // Writes the parameter row straight into the scm database, using the org id as both fid
        // and forgid.
        DB.execute(DBRoute.of("scm"), "insert into t_im_invdbparam (fid, forgid, fkey, fvalue) values (?, ?, 'iswriteoffplan', '1')",
            new Object[] {org.getPkValue(), org.getPkValue()});
        return org;
    }

    /**
     * 已审核单据，首个分录每行按 rows[i] 设值（字段名, 值, 字段名, 值 ...）
     */
    public static DynamicObject bill(String entity, Object[]... rows) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        // The entity name plus nanoTime keeps bill numbers unique.
        bill.set("billno", entity + "-" + System.nanoTime());
        bill.set("billstatus", "C");
        for (Object[] values : rows) {
            DynamicObject row = bill.getDynamicObjectCollection(entryKey(bill)).addNew();
            for (int i = 0; i < values.length; i += 2) {
                // Integer values become BigDecimal so callers can pass plain ints for quantity
                // fields. Any other value is set as given.
                row.set((String) values[i], values[i + 1] instanceof Integer ? new BigDecimal((Integer) values[i + 1]) : values[i + 1]);
            }
        }
        return save(bill);
    }

    public static String entryKey(DynamicObject bill) {
        // The first collection property in the entity's property order is taken as the entry.
        // Optional.get throws NoSuchElementException if the entity has none.
        return bill.getDataEntityType().getProperties().stream().filter(p -> p instanceof ICollectionProperty)
            .findFirst().get().getName();
    }

    public static long entryId(DynamicObject bill, int row) {
        // Needs a saved bill, so that the row has its id, and a Long primary key.
        return (Long) bill.getDynamicObjectCollection(entryKey(bill)).get(row).getPkValue();
    }

    /**
     * BOTP关联：源单首个分录第 srcRow 行下推生成目标单首个分录第 tgtRow 行
     */
    public static void link(DynamicObject src, int srcRow, DynamicObject tgt, int tgtRow) {
        BFTrackerServiceHelper.addLink(rowId(src, srcRow), rowId(tgt, tgtRow));
    }

    private static BFRowId rowId(DynamicObject bill, int row) {
        String entity = bill.getDataEntityType().getName();
        // BFRowId needs the table ids of both header and entry. Both are read from the conversion
        // metadata, using the entity name for the header and the entry key for the entry.
        return new BFRowId(ConvertMetaServiceHelper.loadTableDefine(entity, entity).getTableId(), (Long) bill.getPkValue(),
            ConvertMetaServiceHelper.loadTableDefine(entity, entryKey(bill)).getTableId(), entryId(bill, row));
    }

    public static void writeOff(DynamicObject bill, String op) {
        // Starts the task for this single bill id, under the entity name of the bill's own type.
        new ReactWriteOffTask().startWriteOff(Collections.singletonList(bill.getPkValue()), bill.getDataEntityType().getName(), op);
    }
}
