/*
 * Undoes the bill write-back for a write-off record whose header and entry rows each carry their
 * own JSON write-back tag. wfRecordBackWf reverses the header first and then each entry row. Each
 * step loads the target bill, finds its entry, and queues parameterised UPDATE statements on
 * getHolder() under the bill type's database route key. The tag is then handed to
 * CommonUtils.bkWtHeadOtherBill or bkWtEntryOtherBill. A bill that fails to load is logged and its
 * field update is skipped. wfRecordEntryBackWf does nothing here.
 */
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.EntryBackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.DeleteAutoBill;

public class MainAssistBackWfStrategy extends AbstractBackWfStrategy{
    private final static Log logger = LogFactory.getLog(MainAssistBackWfStrategy.class);

    @Override
    void wfRecordBackWf(DynamicObject record, DeleteAutoBill deleteAutoBill, WriteOffTypeConfig conf) {
        DynamicObjectCollection entryList = record.getDynamicObjectCollection("entry");
        // The header's statements are queued before any entry row's.
        headReverWrite(record,conf);

        for (DynamicObject entry:entryList) {
            entryReverWrite(entry,deleteAutoBill,conf);
        }
    }

    /**
     * 处理反写单据表头信息
     * @param record 中间表单据
     * @param conf 核销类型配置
     */
    private void headReverWrite(DynamicObject record,WriteOffTypeConfig conf) {
        String headWfInfo = record.getString("headwfinfo_tag");
        // An empty header tag returns before the other-bill step at the end, so neither part runs
        // for the header.
        if (StringUtils.isEmpty(headWfInfo)){
            return;
        }
        // The header tag wraps an entry-style detail in its detail property; a null detail also
        // ends the header step before the other-bill call.
        BackWriteOffDetail headWriteOffDetail = JSONObject.parseObject(headWfInfo, BackWriteOffDetail.class);
        EntryBackWriteOffDetail writeOffDetail = headWriteOffDetail.getDetail();
        if (writeOffDetail == null){
            return;
        }
        DynamicObject billTypeOb = record.getDynamicObject("billtype");
        String billType = billTypeOb.getString("number");
        // The header step reads billid and billentryid from the record itself and does not check
        // the auto-bill list.
        Long billId = record.getLong("billid");

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billType);
        String billNo = record.getString("billno");
        String billEntryId = record.getString("billentryid");
        String dbRouteKey = dataEntityType.getDBRouteKey();
        DynamicObject oldEntry = getOldEntry(billId, billType, billNo, writeOffDetail, billEntryId);
        // getOldEntry returns null when the load fails; the field update is then skipped, but the
        // other-bill step below still runs.
        if (oldEntry != null){
            backWriteBillField(oldEntry,writeOffDetail,conf,billNo,dbRouteKey);
        }
        CommonUtils.bkWtHeadOtherBill(headWfInfo,conf,record.getPkValue(),getHolder());
    }

    /**
     *  处理反写单据的分录信息
     * @param entry 中间表分录
     * @param deleteAutoBill 自动核销生成的单据
     * @param conf 核销类型配置
     */
    private void entryReverWrite(DynamicObject entry,DeleteAutoBill deleteAutoBill, WriteOffTypeConfig conf) {
        Long billId = entry.getLong("e_billid");
        List<Long> allAutoBilId = deleteAutoBill.getAllAutoBilId();
        if(allAutoBilId.contains(billId)){
            return;
        }
        String wfInfo = entry.getString("wfinfo_tag");
        if (StringUtils.isEmpty(wfInfo)){
            return;
        }
        DynamicObject billTypeOb = entry.getDynamicObject("e_billtype");
        String billType = billTypeOb.getString("number");

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billType);
        String dbRouteKey = dataEntityType.getDBRouteKey();
        // The returned SqlBuilder is not used; the statements are already queued on the holder.
        reverWriteData(conf, entry, billId, wfInfo, dbRouteKey);

        // Runs even when reverWriteData returned null because the bill could not be loaded.
        CommonUtils.bkWtEntryOtherBill(wfInfo,conf,((DynamicObject) entry.getParent()).getPkValue(),getHolder());
    }

    /**
     * 反写单据数据
     * @param conf 核销类型配置
     * @param entry 中间表分录
     * @param billId 要反写的单据pk
     * @param wfInfo 单据json信息
     * @param dbRouteKey 要反写单据的的数据库路由
     * @return sql
     */
    private SqlBuilder reverWriteData( WriteOffTypeConfig conf, DynamicObject entry, Long billId, String wfInfo, String dbRouteKey) {
        String billNo = entry.getString("e_billno");
        String billEntryId = entry.getString("e_billentryid");
        DynamicObject billTypeOb = entry.getDynamicObject("e_billtype");
        String billType = billTypeOb.getString("number");
        // wfInfo was checked non-empty by the caller before this parse.
        EntryBackWriteOffDetail writeOffDetail = JSONObject.parseObject(wfInfo, EntryBackWriteOffDetail.class);
        DynamicObject oldEntry = getOldEntry(billId, billType, billNo, writeOffDetail, billEntryId);
        if (oldEntry == null){
            return null;
        }
        return backWriteBillField(oldEntry, writeOffDetail, conf, billNo, dbRouteKey);
    }

    /**
     * 读取要反写单据
     * @param billId 单据pk
     * @param billType  单据类型
     * @param billNo 单据编码
     * @param writeOffDetail 反写配置
     * @param billEntryId 分录pk
     * @return 分录DynamicObject
     */
    private static DynamicObject getOldEntry(Long billId, String billType, String billNo, EntryBackWriteOffDetail writeOffDetail, String billEntryId) {
        //找到要更新金额的单据
        DynamicObject dynamicObject = null;
        try {
            dynamicObject = BusinessDataServiceHelper.loadSingle(billId, billType);
        } catch (Exception e) {
            logger.error("读取单据报错：" + billNo, e);
            // Unlike the load in the left/right strategy, a failure here does not stop the
            // reversal; callers read null as "skip this bill's fields".
            return null;
        }
        return CommonUtils.getEntryDynamicObject(dynamicObject, writeOffDetail.getEntryName(), billEntryId);
    }


    /**
     * No entry-level reversal is done for this strategy.
     */
    @Override
    void wfRecordEntryBackWf(DynamicObject entry) {
    }

    /**
     * 生成反写单据字段的sql并加入待执行sql
     * @param entryDynamicObject 要反写的分录
     * @param writeOffDetail 反写配置
     * @param conf 核销类型配置
     * @param billNo 单据编码
     * @param dbRouteKey 要反写单据的数据库路由
     * @return sql
     */
    private SqlBuilder backWriteBillField(DynamicObject entryDynamicObject, EntryBackWriteOffDetail writeOffDetail, WriteOffTypeConfig conf, String billNo, String dbRouteKey) {
        List<EntryBackWriteOffDetail.BackWriteDetail> backWriteDetailList = writeOffDetail.getWfBackWriteDetailList();
        SqlBuilder sqlBuilder = new SqlBuilder();
        // An empty detail list queues nothing and returns an empty builder.
        for (EntryBackWriteOffDetail.BackWriteDetail backWriteDetail : backWriteDetailList) {
            //跳过未配置反写字段的明细
            if (backWriteDetail.getBillField() == null){continue;}
            DynamicObject fieldDyob = getBackFieldDyob(entryDynamicObject, backWriteDetail);
            DynamicProperty entryField = fieldDyob.getDynamicObjectType().getProperty(backWriteDetail.getBillField());
            // 拼接字段所在的表名
            String tableName = fieldDyob.getDataEntityType().getAlias();
            String tableGroup = entryField.getTableGroup();
            if (StringUtils.isNotEmpty(tableGroup)){
                tableName = tableName + "_" + tableGroup;
            }
            String pkField = fieldDyob.getDataEntityType().getPrimaryKey().getAlias();
            String alias = entryField.getAlias();
            // "0" subtracts the recorded value, "1" adds it back and "2" overwrites with the
            // cover-old value; any other type queues nothing for the detail.
            if ("0".equals(backWriteDetail.getWriteBackType())) {
                String sql = "update " + tableName + " set " + alias + " = " + alias + " - ?  where " + pkField + " = ? ;";
                sqlBuilder.append(sql);
                // The route key picks the database; the value and the holder object's primary key
                // are bound as parameters.
                getHolder().addSql(dbRouteKey, sql,new Object[]{backWriteDetail.getValue(),fieldDyob.getPkValue()});
            } else if ("1".equals(backWriteDetail.getWriteBackType())) {
                String sql = "update " + tableName + " set " + alias + " = " + alias + " + ?  where " + pkField + " = ? ;";
                sqlBuilder.append(sql);
                getHolder().addSql(dbRouteKey, sql,new Object[]{backWriteDetail.getValue(),fieldDyob.getPkValue()});
            }else if("2".equals(backWriteDetail.getWriteBackType())){
                String sql = "update " + tableName + " set " + alias + " = ?  where " + pkField + " = ? ;";
                sqlBuilder.append(sql);
                getHolder().addSql(dbRouteKey, sql,new Object[]{backWriteDetail.getCoverOldValue(),fieldDyob.getPkValue()});
            }
        }
        return sqlBuilder;
    }

    /**
     * 返回需要反写字段所在的单据,在分录或者表头
     * @param entryDynamicObject 分录dyob
     * @param backWriteDetail 反写信息
     * @return 字段所在dyob
     */
    private DynamicObject getBackFieldDyob(DynamicObject entryDynamicObject, EntryBackWriteOffDetail.BackWriteDetail backWriteDetail) {
        DynamicObject fieldOb = entryDynamicObject;
        DynamicProperty entryField = entryDynamicObject.getDynamicObjectType()
                .getProperty(backWriteDetail.getBillField());
        // Only the entry's direct parent is searched; a KDBizException naming the field is thrown
        // when the entry has no parent or the parent lacks the field.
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

}
