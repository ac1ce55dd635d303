package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.impl;

import com.alibaba.fastjson.JSONObject;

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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.EntryBackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.DeleteAutoBill;

/**
 * 按来源单据反写核销
 *
 */
public class UpDownBackWfStrategy extends AbstractBackWfStrategy {

    /**
     * Entry-level reversal does nothing in this strategy; all the work happens per record in
     * wfRecordBackWf.
     */
    @Override
    void wfRecordEntryBackWf(DynamicObject entry) {}

    @Override
    void wfRecordBackWf(DynamicObject record, DeleteAutoBill deleteAutoBill, WriteOffTypeConfig conf) {
        DynamicObjectCollection entryList = record.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entryList) {
            Long billId = entry.getLong("billid");
            // 过滤掉本次触发删除的自动生成单据
            List<Long> allAutoBilId = deleteAutoBill.getAllAutoBilId();
            if (allAutoBilId.contains(billId)) {
                continue;
            }
            String wfInfo = entry.getString("wfinfo_tag");
            // An entry with no stored write-back detail has nothing to reverse, so it is skipped.
            if (StringUtils.isEmpty(wfInfo)) {
                continue;
            }

            // 反写和反写核销记录
            String billType = entry.getDynamicObject("billtype").getString("number");
            // The route key comes from the bill type's metadata and decides which database each
            // queued UPDATE is registered for.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billType);
            String dbRouteKey = dataEntityType.getDBRouteKey();
            reverWriteData(conf, entry, billId, wfInfo, dbRouteKey);
            // This runs once for each entry that passes the filters, always with the whole record.
            // It still runs when reverWriteData returned null because the bill or entry was gone.
            CommonUtils.bkWtEntryOtherBill(wfInfo, conf, record, this.getHolder());
        }

    }

    /**
     * Returns null when the bill cannot be loaded or the entry is no longer found. Otherwise it
     * returns the builder holding the SQL text of every statement generated for this entry.
     */
    private SqlBuilder reverWriteData(
            WriteOffTypeConfig conf, DynamicObject entry, Long billId, String wfInfo, String dbRouteKey) {
        String billNo = entry.getString("billno");
        String billEntryId = entry.getString("billentryid");
        String billType = entry.getDynamicObject("billtype").getString("number");

        EntryBackWriteOffDetail writeOffDetail =
                JSONObject.parseObject(wfInfo, EntryBackWriteOffDetail.class);// 反写的明细信息
        // billId and billType select the bill; the entry name from the parsed detail and
        // billentryid pick the row inside it.
        DynamicObject oldEntry = getOldEntry(billId, billType, billNo, writeOffDetail, billEntryId);
        if (oldEntry == null) {// 需要反写的分录已经不存在
            return null;
        }

        return backWriteBillField(oldEntry, writeOffDetail, conf, billNo, dbRouteKey);
    }

    private SqlBuilder backWriteBillField(
            DynamicObject entryDynamicObject,
            EntryBackWriteOffDetail writeOffDetail,
            WriteOffTypeConfig conf,
            String billNo,
            String dbRouteKey) {
        List<EntryBackWriteOffDetail.BackWriteDetail> backWriteDetailList = writeOffDetail.getWfBackWriteDetailList();
        SqlBuilder sqlBuilder = new SqlBuilder();
        for (EntryBackWriteOffDetail.BackWriteDetail backWriteDetail : backWriteDetailList) {
            if (backWriteDetail.getBillField() == null) { // 核销记录保存的只是执行部分的，可能存在无反写字段的情况
                continue;
            }
            // The field may sit on the entry or one level up on its parent, and the table name and
            // primary key are taken from whichever object holds it.
            DynamicObject fieldDyob = getBackFieldDyob(entryDynamicObject, backWriteDetail);
            DynamicProperty entryField =
                    fieldDyob.getDynamicObjectType().getProperty(backWriteDetail.getBillField());
            String tableName = fieldDyob.getDataEntityType().getAlias();
            String tableGroup = entryField.getTableGroup();
            // A field in a split table group lives in a side table named alias_group. For example,
            // alias t_bill_entry with group a gives t_bill_entry_a.
            if (StringUtils.isNotEmpty(tableGroup)) {
                tableName += ("_" + tableGroup);
            }

            String pkField = fieldDyob.getDataEntityType().getPrimaryKey().getAlias();
            String alias = entryField.getAlias();
            // Type 0 takes the written value back out: a field at 10 with a stored value of 3
            // becomes 7.
            if ("0".equals(backWriteDetail.getWriteBackType())) { // 计算
                String sql = "update " + tableName + " set " + alias + " = " + alias + " -  ? "
                        + " where " + pkField + " = ? ;";
                this.getHolder()
                        .addSql(dbRouteKey, sql, new Object[] {backWriteDetail.getValue(), fieldDyob.getPkValue()});
                // The builder only collects SQL text for the return value; the bound parameters go
                // only to the holder.
                sqlBuilder.append(sql);

            } else if ("1".equals(backWriteDetail.getWriteBackType())) { // 计算
                // Type 1 adds the stored value back: a field at 10 with a value of 3 becomes 13.
                String sql = "update " + tableName + " set " + alias + " = " + alias + " + ? "
                        + " where " + pkField + " = ? ;";
                this.getHolder()
                        .addSql(dbRouteKey, sql, new Object[] {backWriteDetail.getValue(), fieldDyob.getPkValue()});
                sqlBuilder.append(sql);
            } else if ("2".equals(backWriteDetail.getWriteBackType())) { // 旧值
                // Type 2 overwrites the field with the saved old value instead of doing
                // arithmetic; any other type code produces no statement.
                String sql = "update " + tableName + " set " + alias + " = ?  where " + pkField + " = ? ;";
                this.getHolder()
                        .addSql(
                                dbRouteKey, sql,
                                new Object[] {backWriteDetail.getCoverOldValue(), fieldDyob.getPkValue()});
                sqlBuilder.append(sql);
            }
        }
        return sqlBuilder;
    }

    /**
     * Looks for the field on the entry first, then on its direct parent only. A field found in
     * neither, or an entry with no parent, raises KDBizException naming the field.
     */
    private DynamicObject getBackFieldDyob(
            DynamicObject entryDynamicObject, EntryBackWriteOffDetail.BackWriteDetail backWriteDetail) {
        DynamicObject fieldOb = entryDynamicObject;

        DynamicProperty entryField =
                entryDynamicObject.getDynamicObjectType().getProperty(backWriteDetail.getBillField());
        if (entryField == null) { // 字段不在分录上时，从上级数据包中取
            DynamicObject parent = (DynamicObject) entryDynamicObject.getParent();
            if (parent == null) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString(
                                "找不到反写字段%s。", "WriteOffBillBackExecutor_0", "mpscmm-mscommon-writeoff", new Object[0]),
                        backWriteDetail.getBillField()));
            }
            DynamicProperty field = parent.getDynamicObjectType().getProperty(backWriteDetail.getBillField());
            if (field == null) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString(
                                "找不到反写字段%s。", "WriteOffBillBackExecutor_0", "mpscmm-mscommon-writeoff", new Object[0]),
                        backWriteDetail.getBillField()));
            }
            fieldOb = parent;
        }
        return fieldOb;
    }

    /**
     * Any exception while loading the bill is caught and treated as a bill that no longer exists.
     * The entry's reversal is then skipped rather than failing the whole record.
     */
    private static DynamicObject getOldEntry(
            Long billId, String billType, String billNo, EntryBackWriteOffDetail writeOffDetail, String billEntryId) {

        DynamicObject dynamicObject;
        try {
            dynamicObject = BusinessDataServiceHelper.loadSingle(billId, billType);
        } catch (Exception e) {
            // 单据加载失败时视为不存在
            return null;
        }
        // 根据分录id获取分录
        return CommonUtils.getEntryDynamicObject(dynamicObject, writeOffDetail.getEntryName(), billEntryId);
    }
}
