/*
 * Undoes the bill write-back recorded for a write-off record in which each entry row can point to
 * a main bill and an associated bill. wfRecordBackWf walks the record's "entry" rows. For each
 * side that has a non-zero bill id, it parses that side's JSON tag, loads the bill, finds the
 * target entry, and queues parameterised UPDATE statements on getHolder() under the bill type's
 * database route key. It then passes the same tag to CommonUtils.bkWtEntryOtherBill.
 * wfRecordEntryBackWf takes a separate path: it changes the loaded entry in memory from
 * getBackWriteDetailList and saves it with SaveServiceHelper.update.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.EntryBackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.DeleteAutoBill;

public class LeftRightBackWfStrategy extends AbstractBackWfStrategy {

    private final static Log logger = LogFactory.getLog(LeftRightBackWfStrategy.class);
    /**
     * Write-back type "0" added the amount when the write-off ran, so reversing it subtracts; "1"
     * subtracted, so reversing it adds. Type "2" (overwrite) is compared as a literal further
     * down.
     */
    private final static String WRITE_BACK_TYPE_ADD = "0";
    private final static String WRITE_BACK_TYPE_SUB = "1";


    @Override
    void wfRecordBackWf(DynamicObject record, DeleteAutoBill deleteAutoBill, WriteOffTypeConfig conf) {
        // Each entry row is reversed on its own; an empty collection queues nothing.
        DynamicObjectCollection entryList = record.getDynamicObjectCollection("entry");
        for (DynamicObject entry:entryList) {
            entryBackWf(entry,deleteAutoBill,conf);
        }
    }

    private void entryBackWf(DynamicObject entry, DeleteAutoBill deleteAutoBill, WriteOffTypeConfig conf) {
        // The owning record's primary key, handed on to the other-bill step of each side.
        Object pkValue = ((DynamicObject) entry.getParent()).getPkValue();
        Long billId = entry.getLong("billid");
        // A null or zero id means the row has no main bill, so that side is skipped. The
        // associated side below is tested on its own, so a row can reverse one side, both sides or
        // neither.
        if (billId!=null && billId != 0L){
            entryBackWfDeal(entry,deleteAutoBill,conf,pkValue, billId, "billentryid", "mainwfinfo_tag", "billtype");
        }

        Long assBillId = entry.getLong("assbillid");
        if (assBillId!=null && assBillId != 0L){
            // The associated side reads assbillentryid, asswfinfo_tag and assbilltype, but the
            // bill number still comes from the shared billno field.
            entryBackWfDeal(entry,deleteAutoBill,conf,pkValue, assBillId, "assbillentryid", "asswfinfo_tag", "assbilltype");
        }
    }

    private void entryBackWfDeal(DynamicObject entry, DeleteAutoBill deleteAutoBill, WriteOffTypeConfig conf,Object pkValue, Long billId, String billEntryIdKey, String wfInfoKey, String billTypeKey) {
        String billEntryId = entry.getString(billEntryIdKey);
        String billNo = entry.getString("billno");
        String wfInfo = entry.getString(wfInfoKey);
        // The bill type's number names the entity whose metadata gives the route key, so the
        // queued SQL runs against the database that holds that bill.
        String billType = entry.getDynamicObject(billTypeKey).getString("number");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billType);
        String dbRouteKey = dataEntityType.getDBRouteKey();
        backWriteBillField(billId, billEntryId, wfInfo, billType, billNo,deleteAutoBill,conf,pkValue,dbRouteKey);
        // Runs after this bill's own statements are queued, using the same JSON tag and the parent
        // record's key.
        CommonUtils.bkWtEntryOtherBill(wfInfo,conf,((DynamicObject) entry.getParent()).getPkValue(),getHolder());
    }

    /**
     * Reverses by loading each bill and saving the changed entry object, not by queuing SQL. It
     * reads the same main and associated fields as entryBackWf above and does not consult any
     * auto-bill list.
     */
    private void entryBackWf(DynamicObject entry) {
        Long billId = entry.getLong("billid");
        if (billId != 0L){
            String billEntryId = entry.getString("billentryid");
            String billNo = entry.getString("billno");
            String wfInfo = entry.getString("mainwfinfo_tag");
            String billType = entry.getDynamicObject("billtype").getString("number");
            backWriteBill(billId,billEntryId,wfInfo,billType,billNo);
        }

        Long assBillId = entry.getLong("assbillid");
        if (assBillId != 0L){
            String assBillEntryId = entry.getString("assbillentryid");
            String billNo = entry.getString("billno");
            String assWfInfo = entry.getString("asswfinfo_tag");
            String assBillType = entry.getDynamicObject("assbilltype").getString("number");
            backWriteBill(assBillId,assBillEntryId,assWfInfo,assBillType,billNo);
        }
    }

    @Override
    void wfRecordEntryBackWf(DynamicObject entry) {
        entryBackWf(entry);
    }

    private SqlBuilder backWriteBillField(Long billId, String billEntryId, String wfInfo, String billType, String billNo, DeleteAutoBill deleteAutoBill, WriteOffTypeConfig conf, Object pkValue, String dbRouteKey) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        EntryBackWriteOffDetail writeOffDetail = JSONObject.parseObject(wfInfo, EntryBackWriteOffDetail.class);
        if (writeOffDetail == null){
            return null;
        }

        if(deleteAutoBill.getAllAutoBilId().contains(billId)){
            return null;
        }
        //找到要更新金额的单据
        DynamicObject dynamicObject = null;
        try {
            // A failed load stops the whole reversal with a KDBizException that carries the bill
            // number and the cause's message.
            dynamicObject = BusinessDataServiceHelper.loadSingle(billId, billType);
        } catch (Exception e) {
            logger.error("读取单据报错：" + billNo, e);
            throw new KDBizException(String.format(ResManager.loadKDString("读取单据%s报错。",
                    "UpDownBackWfStrategy_0", "mpscmm-mscommon-writeoff", new Object[0]),
                    billNo) + e.getMessage());
        }
        // Finds the row inside the loaded bill from the entry name held in the JSON and the entry
        // id stored on the record.
        DynamicObject entryDynamicObject = CommonUtils.getEntryDynamicObject(dynamicObject, writeOffDetail.getEntryName(), billEntryId);
        // This path reads the wf detail list, while backWriteBill reads getBackWriteDetailList.
        List<EntryBackWriteOffDetail.BackWriteDetail> backWriteDetailList = writeOffDetail.getWfBackWriteDetailList();

        for (EntryBackWriteOffDetail.BackWriteDetail backWriteDetail : backWriteDetailList) {
            DynamicObject fieldDyob = getBackFieldDyob(entryDynamicObject, backWriteDetail);
            Object result = fieldDyob.get(backWriteDetail.getBillField());
            DynamicProperty entryField = fieldDyob.getDynamicObjectType().getProperty(backWriteDetail.getBillField());
            // 拼接字段所在的表名
            String tableName = fieldDyob.getDataEntityType().getAlias();
            String tableGroup = entryField.getTableGroup();
            if (StringUtils.isNotEmpty(tableGroup)){
                tableName = tableName + "_" + tableGroup;
            }
            // The WHERE clause matches the primary-key column of whichever object holds the field,
            // entry or header.
            String pkField = fieldDyob.getDataEntityType().getPrimaryKey().getAlias();
            String alias = entryField.getAlias();
            // Type "0" subtracts in the database: a stored 100 with a detail value of 30 becomes
            // 70. The value and key are bound as parameters, and only table and column names are
            // joined into the text.
            if (WRITE_BACK_TYPE_ADD.equals(backWriteDetail.getWriteBackType())) {
                result = ((BigDecimal) result).subtract(backWriteDetail.getValue());
                String sql = "update " + tableName + " set " + alias + " = " + alias + " -  ?  where " + pkField + " = ?;";
                sqlBuilder.append(sql);
                getHolder().addSql(dbRouteKey, sql,new Object[]{backWriteDetail.getValue(),fieldDyob.getPkValue()});
            } else if (WRITE_BACK_TYPE_SUB.equals(backWriteDetail.getWriteBackType())) {
                result = ((BigDecimal) result).add(backWriteDetail.getValue());
                String sql = "update " + tableName + " set " + alias + " = " + alias + " + ?  where " + pkField + " = ? ;";
                sqlBuilder.append(sql);
                getHolder().addSql(dbRouteKey, sql,new Object[]{backWriteDetail.getValue(),fieldDyob.getPkValue()});
            }else if("2".equals(backWriteDetail.getWriteBackType())){
                Object coverOldValue = backWriteDetail.getCoverOldValue();
                String sql = "update " + tableName + " set " + alias + " = ?  where " + pkField + " = ? ;";
                sqlBuilder.append(sql);
                getHolder().addSql(dbRouteKey, sql,new Object[]{coverOldValue,fieldDyob.getPkValue()});
            }
        }
        return sqlBuilder;
    }

    /**
     * Returns the entry when its type has the field, otherwise the entry's direct parent when that
     * type has it. Throws a KDBizException naming the field when neither does; only one level up
     * is searched.
     */
    private DynamicObject getBackFieldDyob(DynamicObject entryDynamicObject, EntryBackWriteOffDetail.BackWriteDetail backWriteDetail) {
        DynamicObject fieldOb = entryDynamicObject;
        DynamicProperty entryField = entryDynamicObject.getDynamicObjectType()
                .getProperty(backWriteDetail.getBillField());
        if (entryField == null) {
            DynamicObject parent = (DynamicObject) entryDynamicObject.getParent();
            if (parent == null) {
                throw new KDBizException(
                        String.format(
                                ResManager.loadKDString("找不到反写字段%s。",
                                        "WriteOffBillBackExecutor_0", "mpscmm-mscommon-writeoff", new Object[0]),
                                backWriteDetail.getBillField()));
            }
            DynamicProperty field = parent.getDynamicObjectType().getProperty(backWriteDetail.getBillField());
            if (field == null) {
                throw new KDBizException(
                        String.format(
                                ResManager.loadKDString("找不到反写字段%s。",
                                        "WriteOffBillBackExecutor_0", "mpscmm-mscommon-writeoff", new Object[0]),
                                backWriteDetail.getBillField()));
            }
            fieldOb = parent;
        }
        return fieldOb;
    }

    /**
     * Applies types "0" and "1" to the loaded values in memory. Every detail's field is set back,
     * so a detail of another type rewrites its own unchanged value.
     */
    private void backWriteBill(Long billId, String billEntryId, String wfInfo, String billType, String billNo) {
        EntryBackWriteOffDetail writeOffDetail = JSONObject.parseObject(wfInfo, EntryBackWriteOffDetail.class);
        if (writeOffDetail == null){
            return;
        }
        //找到要更新金额的单据
        DynamicObject dynamicObject = null;
        try {
            dynamicObject = BusinessDataServiceHelper.loadSingle(billId, billType);
        } catch (Exception e) {
            logger.error("读取单据报错：" + billNo, e);
            throw new KDBizException(String.format(ResManager.loadKDString("读取单据%s报错。",
                    "UpDownBackWfStrategy_0", "mpscmm-mscommon-writeoff", new Object[0]),
                    billNo) + e.getMessage());
        }
        DynamicObject entryDynamicObject = CommonUtils.getEntryDynamicObject(dynamicObject, writeOffDetail.getEntryName(), billEntryId);
        List<EntryBackWriteOffDetail.BackWriteDetail> backWriteDetailList = writeOffDetail.getBackWriteDetailList();

        for (EntryBackWriteOffDetail.BackWriteDetail backWriteDetail : backWriteDetailList) {
            BigDecimal result = entryDynamicObject.getBigDecimal(backWriteDetail.getBillField());
            if(WRITE_BACK_TYPE_ADD.equals(backWriteDetail.getWriteBackType())){
                result = result.subtract(backWriteDetail.getValue());
            }else if(WRITE_BACK_TYPE_SUB.equals(backWriteDetail.getWriteBackType())){
                result = result.add(backWriteDetail.getValue());
            }
            entryDynamicObject.set(backWriteDetail.getBillField(), result);
        }
        // Saves only the entry object, once, after all of its details are applied.
        SaveServiceHelper.update(entryDynamicObject);


    }
}
