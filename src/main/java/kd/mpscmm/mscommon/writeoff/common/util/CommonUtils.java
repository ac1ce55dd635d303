/*
 * Shared helpers for the write-off engine. They check plugin ids and build plugin lists, format
 * strings and dates, and build the entity#id bill key. They also find rows inside bill data
 * packets, compare write-off types, and build business keys for distributed transactions. When a
 * write-off is reversed, they collect rollback SQL: stored JSON detail is parsed and its SQL goes
 * into a BackWfKdtxParamHolder under the write-off record's database route. getWfBillKey is the
 * one format for bill keys, used by buildBusinessKeys and by BotpLinkHelper.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfKdtxParamHolder;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.EntryBackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;

/**
 * 核销通用工具
 */
public class CommonUtils {

    private static final Log logger = LogFactory.getLog(CommonUtils.class);

    public static Set<Long> getIdSet(Long... ids) {
        // Duplicate ids collapse into one member.
        return new HashSet<>(Arrays.asList(ids));
    }

    /**
     * 插件绑定的id集合是否包含id，集合为空时不包含
     */
    public static boolean isContain(Set<Long> ids, Long id) {
        // A null set or a null id both count as not contained, so isJump returns true for either.
        return ids != null && id != null && ids.contains(id);
    }

    /**
     * 插件是否跳过（不包含id）
     */
    public static boolean isJump(Set<Long> ids, Long id) {
        return !isContain(ids, id);
    }

    /**
     * 插件列表（去掉空值）
     */
    @SafeVarargs
    public static <T> List<T> getPlugins(T... plugins) {
        // Null entries are dropped and the order of the rest is kept, so callers can pass optional
        // plugins directly.
        List<T> list = new ArrayList<>(16);
        for (T plugin : plugins) {
            if (plugin != null) {
                list.add(plugin);
            }
        }
        return list;
    }

    /**
     * 合并sql参数：路由 -> sql -> 参数列表
     */
    public static void buildSqlMap(Map<String, Map<String, List<Object[]>>> target,
                                   Map<String, Map<String, List<Object[]>>> src) {
        // Delegates to MapUtils.add, so lists under the same route and SQL are appended to, not
        // replaced.
        MapUtils.add(target, src);
    }

    /**
     * 截取字符串到最大长度
     */
    public static String cutStr(String str, int maxLen) {
        // Null or already short strings come back unchanged. For example, "abcdef" with maxLen 4
        // gives "abcd".
        if (str == null || str.length() <= maxLen) {
            return str;
        }
        return str.substring(0, maxLen);
    }

    public static String strConnect(String... strs) {
        StringBuilder sb = new StringBuilder();
        for (String str : strs) {
            // Null parts are skipped instead of being appended as "null".
            if (str != null) {
                sb.append(str);
            }
        }
        return sb.toString();
    }

    public static String getDateString2(Date date) {
        // A null date gives an empty string. A new formatter is made on each call, so concurrent
        // calls never share one SimpleDateFormat.
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * 单据的唯一标识：单据标识#单据id
     */
    public static String getWfBillKey(String entityNumber, Object pk) {
        // For example, entity "wfbill" with pk 123 gives "wfbill#123". A null pk gives
        // "wfbill#null".
        return entityNumber + "#" + pk;
    }

    /**
     * 以数据行（分录行或单据头）为上下文的取值模型
     */
    public static RowDataModel getBillEntry(DynamicObject row) {
        DynamicObject bill = row;
        // Walks parent links up to the top data packet, so the model gets the main entity type
        // even when row is a sub-entry row.
        while (bill.getParent() instanceof DynamicObject) {
            bill = (DynamicObject) bill.getParent();
        }
        RowDataModel model = new RowDataModel(row.getDataEntityType().getName(), (MainEntityType) bill.getDataEntityType());
        // Formulas evaluated on the model read field values in the context of this row.
        model.setRowContext(row);
        return model;
    }

    /**
     * 按分录标识和分录id取分录行，分录标识为空时返回单据本身
     */
    public static DynamicObject getEntryDynamicObject(DynamicObject bill, String entryName, String entryPk) {
        if (StringUtils.isEmpty(entryName)) {
            return bill;
        }
        return findRow(bill, entryName, entryPk);
    }

    private static DynamicObject findRow(DynamicObject obj, String entryName, String entryPk) {
        // If the entry is a direct property of obj, only its rows are searched, and a missing pk
        // returns null without going deeper.
        if (obj.getDataEntityType().getProperties().containsKey(entryName)) {
            for (DynamicObject row : obj.getDynamicObjectCollection(entryName)) {
                // Pks are compared as strings, so entryPk "1001" matches a Long pk of 1001.
                if (Objects.equals(String.valueOf(row.getPkValue()), entryPk)) {
                    return row;
                }
            }
            return null;
        }
        // 子分录：在各分录行下查找
        for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
            // Recurses depth-first into every collection and returns the first match, until a
            // level is reached where entryName is a direct property.
            if (prop instanceof ICollectionProperty) {
                for (DynamicObject row : obj.getDynamicObjectCollection(prop.getName())) {
                    DynamicObject found = findRow(row, entryName, entryPk);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 两个核销类型的单据配置（核销单据别名集合）是否相同
     */
    public static boolean judgeWfBillIsSame(DynamicObject oldWfType, DynamicObject newWfType) {
        if (oldWfType == null || newWfType == null) {
            // Both null counts as the same; only one null counts as different.
            return oldWfType == newWfType;
        }
        // Compares sets, so the order of alias rows and any duplicates do not matter.
        return getWfBillAliasIds(oldWfType).equals(getWfBillAliasIds(newWfType));
    }

    private static Set<Object> getWfBillAliasIds(DynamicObject wfType) {
        // Reloads the type from cache by pk, so the objects passed in only need a pk, not their
        // entries.
        DynamicObject type = BusinessDataServiceHelper.loadSingleFromCache(wfType.getPkValue(), "msmod_writeofftype");
        Set<Object> ids = new HashSet<>(16);
        for (DynamicObject entry : type.getDynamicObjectCollection("writeoffbillentry")) {
            DynamicObject alias = entry.getDynamicObject("wfbillalias");
            // Entry rows without an alias are ignored.
            if (alias != null) {
                ids.add(alias.getPkValue());
            }
        }
        return ids;
    }

    /**
     * 核销记录涉及的单据（单据标识#单据id），作为分布式事务的业务标识
     */
    public static Set<String> buildBusinessKeys(DynamicObject wfRecord, WriteOffTypeConfig typeConfig) {
        // The LinkedHashSet keeps first-seen order, and a bill that appears in several rows is
        // recorded once.
        Set<String> keys = new LinkedHashSet<>(16);
        WriteoffTemplateTypeEnum template = typeConfig.getWfRecordTemplateEnum();
        // Main-assist records carry their main bill on the head.
        if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == template) {
            addBusinessKey(keys, wfRecord, "billtype", "billid");
        }
        String entryType = typeConfig.getRecordEntryType();
        // With no configured entry, only the head key is returned, if there is one.
        if (entryType == null) {
            return keys;
        }
        for (DynamicObject entry : wfRecord.getDynamicObjectCollection(entryType)) {
            if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == template) {
                // Main-assist rows hold their bill in e_billtype and e_billid.
                addBusinessKey(keys, entry, "e_billtype", "e_billid");
            } else {
                addBusinessKey(keys, entry, "billtype", "billid");
                // Left-right rows carry a second bill in assbilltype and assbillid. Other
                // templates use only billtype and billid.
                if (WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT == template) {
                    addBusinessKey(keys, entry, "assbilltype", "assbillid");
                }
            }
        }
        return keys;
    }

    private static void addBusinessKey(Set<String> keys, DynamicObject obj, String billTypeKey, String billIdKey) {
        DynamicObject billType = obj.getDynamicObject(billTypeKey);
        Object billId = obj.get(billIdKey);
        // A missing type, a null id or id 0 adds nothing, so empty rows produce no key.
        if (billType != null && billId != null && !Long.valueOf(0L).equals(billId)) {
            // The key uses the bill type's number. For example, number X with id 5 gives "X#5".
            keys.add(getWfBillKey(billType.getString("number"), billId));
        }
    }

    /**
     * 冲回分录核销时对其他单据的反写：明细中标记留存回滚语句（flag 为 1）的反写按回滚语句冲回
     */
    public static void bkWtEntryOtherBill(String wfInfo, WriteOffTypeConfig typeConfig, Object recordPk,
                                          BackWfKdtxParamHolder holder) {
        // Empty stored info means there is nothing to roll back.
        if (StringUtils.isEmpty(wfInfo)) {
            return;
        }
        // Entry info is the EntryBackWriteOffDetail JSON itself.
        addRollbackSql(JSONObject.parseObject(wfInfo, EntryBackWriteOffDetail.class), typeConfig, recordPk, holder);
    }

    /**
     * 冲回单据头核销明细中对其他单据的反写
     */
    public static void bkWtHeadOtherBill(String headWfInfo, WriteOffTypeConfig typeConfig, Object recordPk,
                                         BackWfKdtxParamHolder holder) {
        if (StringUtils.isEmpty(headWfInfo)) {
            return;
        }
        BackWriteOffDetail detail = JSONObject.parseObject(headWfInfo, BackWriteOffDetail.class);
        // Head info wraps the entry detail inside BackWriteOffDetail. A null parse or a null
        // detail stops at the null check in addRollbackSql.
        addRollbackSql(detail == null ? null : detail.getDetail(), typeConfig, recordPk, holder);
    }

    private static void addRollbackSql(EntryBackWriteOffDetail detail, WriteOffTypeConfig typeConfig, Object recordPk,
                                       BackWfKdtxParamHolder holder) {
        if (detail == null) {
            return;
        }
        // 其他单据的反写与核销记录同库执行
        String dbRouteKey = MetadataServiceHelper.getDataEntityType(typeConfig.getRecordNum()).getDBRouteKey();
        // Copying into a new list turns a null detail list into zero iterations.
        List<EntryBackWriteOffDetail.BackWriteDetail> details = new ArrayList<>(16);
        if (detail.getWfBackWriteDetailList() != null) {
            details.addAll(detail.getWfBackWriteDetailList());
        }
        for (EntryBackWriteOffDetail.BackWriteDetail backWriteDetail : details) {
            // Only details flagged "1" that have non-empty rollback SQL are queued; all others are
            // left alone.
            if ("1".equals(backWriteDetail.getFlag()) && StringUtils.isNotEmpty(backWriteDetail.getRollbackSql())) {
                // The SQL and its saved parameters are added under the write-off record's route
                // key.
                holder.addSql(dbRouteKey, backWriteDetail.getRollbackSql(), backWriteDetail.getSqlParam());
                logger.info("核销记录" + recordPk + "冲回其他单据反写：" + backWriteDetail.getRollbackSql());
            }
        }
    }
}
