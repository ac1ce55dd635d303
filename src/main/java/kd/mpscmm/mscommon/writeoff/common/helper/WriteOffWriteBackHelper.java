/*
 * Builds parameterized SQL update statements that write a value from a write-off record back into
 * a field of the business bill being written off. It also records on the BackWriteDetail what was
 * written so the change can be reversed. writeBack keeps the last segment of the configured source
 * column. Assign type "0" takes the value straight from a record field, while any other assign
 * type evaluates a configured formula against the record entry. Both paths end in writeBackMethod,
 * which resolves the target table and column, chooses add, subtract or overwrite, and returns maps
 * holding "sql" and "params"; nothing is executed here.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteBackRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.EntryBackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 反写公共方法
 *
 */
public class WriteOffWriteBackHelper {

    /**
     * 反写
     *
     * @param writeBackRuleConfig 反写规则
     * @param writeOffObject      业务单
     * @param recordEntity        核销分录
     * @param detail              反写明细
     * @return java.util.List<java.util.Map < java.lang.String, java.lang.Object>>
     **/
    public static List<Map<String, Object>> writeBack(WriteBackRuleConfig writeBackRuleConfig,
                                                      WriteOffObjectBase writeOffObject,
                                                      DynamicObject recordEntity,
                                                      EntryBackWriteOffDetail.BackWriteDetail detail) {
        String sourceColumn = writeBackRuleConfig.getSourceColumn();
        // 反写字段可能为点号字段，需要取最后一个字段执行反写
        String[] sourceColumnSegments = sourceColumn.split("\\.");
        // For example, "entry.qty" gives "qty"; a column without dots is used whole.
        String columnSegment = sourceColumnSegments[sourceColumnSegments.length - 1];
        //标准反写规则
        if (writeBackRuleConfig.getAssignType().equals("0")) {
            return writeBackByColumn(writeBackRuleConfig, recordEntity, writeOffObject, columnSegment, detail);
        } else {
            //自定义反写规则的反写
            return writeBackByExpression(writeBackRuleConfig, recordEntity, writeOffObject, columnSegment, detail);
        }

    }

    /**
     * 自定义规则的反写
     *
     * @param writeBackConfig 反写规则
     * @param recordEntry     核销分录
     * @param srcObject       业务单
     * @param columnSegment   反写字段
     * @param detail          反写明细
     * @return java.util.List<java.util.Map < java.lang.String, java.lang.Object>>
     **/
    private static List<Map<String, Object>> writeBackByExpression(WriteBackRuleConfig writeBackConfig,
                                                                   DynamicObject recordEntry,
                                                                   WriteOffObjectBase srcObject,
                                                                   String columnSegment,
                                                                   EntryBackWriteOffDetail.BackWriteDetail detail) {
        //获取自定义反写值,结果可能是bigdecimal，也可能是dataentity等基础数据
        Object value = buildValue(writeBackConfig, recordEntry);
        // The value is null when no expression is configured. Null is not a BigDecimal, so only
        // overwrite type "2" accepts it (writing null); the other types throw.
        Map<String, Object> updateSql = writeBackMethod(writeBackConfig, srcObject, columnSegment, value, detail);
        return Collections.singletonList(updateSql);
    }

    /**
     * Returns one update map and also fills the detail with the bill field, the value or cover
     * values, the write-back type and, when the flag is "1", the rollback SQL and parameters.
     */
    private static Map<String, Object> writeBackMethod(WriteBackRuleConfig writeBackConfig,
                                                       WriteOffObjectBase writeOffObjectBase,
                                                       String columnSegment,
                                                       Object value,
                                                       EntryBackWriteOffDetail.BackWriteDetail detail) {
        Map<String, Object> map = new HashMap<>(4);
        // 取反写字段属于主表还是分录
        IDataEntityProperty entryProperty = writeOffObjectBase.getMainFieldEntityType().findProperty(columnSegment);
        IDataEntityProperty mainProperty = writeOffObjectBase.getWFBillEntityType().findProperty(columnSegment);
        String tableName;
        String tableGroup;
        String alias;
        String pkField;
        Object pkValue;
        if (entryProperty != null) {
            tableName = writeOffObjectBase.getMainFieldEntityType().getAlias();
            tableGroup = entryProperty.getTableGroup();
            alias = entryProperty.getAlias();
            pkField = writeOffObjectBase.getPkField();
            pkValue = writeOffObjectBase.getPkValue();
        } else if (mainProperty != null) {
            tableName = writeOffObjectBase.getWFBillEntityType().getAlias();
            tableGroup = mainProperty.getTableGroup();
            alias = mainProperty.getAlias();
            pkField = writeOffObjectBase.getBillPkField();
            pkValue = writeOffObjectBase.getWfBillPk();
        } else {
            // A column found in neither type stops the write-back with a KDBizException naming it.
            throw new KDBizException(String.format(ResManager.loadKDString("找不到反写字段%s。", "WriteOffBillBackExecutor_0",
                    "mpscmm-mscommon-writeoff", new Object[0]), columnSegment));
        }
        // A field in a table group lives in a split table named alias plus "_" plus the group, for
        // example t_x with group a gives t_x_a.
        if (StringUtils.isNotEmpty(tableGroup)) {
            tableName = tableName + '_' + tableGroup;
        }
        // 反写方式
        String writeBackType = writeBackConfig.getWriteBackType();
        // BigDecimal values support all three write-back types; any other value, including null,
        // supports only overwrite.
        if (value instanceof BigDecimal) {
            BigDecimal writeBackValue = (BigDecimal) value;
            // A red-blue detail negates the amount, so 5 becomes -5, and an add then lowers the
            // field by 5.
            if (detail.isRedBlue()) {
                writeBackValue = BigDecimal.ZERO.subtract(writeBackValue);
            }
            // Type "0" adds the value. Its rollback subtracts the same parameters, so adding 10
            // and then rolling back leaves the field unchanged.
            if (writeBackType.equals("0")) {
                String sql = "update " + tableName + " set "+ alias +" = " + alias + " +  ?  where " + pkField + " = ? ;";
                Object[] objects = {writeBackValue, pkValue};
                // Rollback data is kept only when the detail flag is "1".
                if ("1".equals(detail.getFlag())) {
                    String rollbackSql = "update " + tableName + " set "+ alias +" = " + alias + " -  ?  where " + pkField + " = ? ;";
                    detail.setRollbackSql(rollbackSql);
                    detail.setSqlParam(objects);
                }
                map.put("sql", sql);
                map.put("params", objects);
                detail.setBillField(columnSegment);
                detail.setValue(writeBackValue);
                detail.setWriteBackType("0");
                return map;
            } else if (writeBackType.equals("1")) {
                // Type "1" subtracts the value, and its rollback adds it back with the same
                // parameters.
                String sql = "update " + tableName + " set "+ alias +" = " + alias + " - ?  where " + pkField + " = ? ;";
                Object[] objects = {writeBackValue, pkValue};
                if ("1".equals(detail.getFlag())) {
                    String rollbackSql = "update " + tableName + " set "+ alias +" = " + alias + " + ?  where " + pkField + " = ? ;";
                    detail.setRollbackSql(rollbackSql);
                    detail.setSqlParam(objects);
                }
                detail.setBillField(columnSegment);
                detail.setValue(writeBackValue);
                detail.setWriteBackType("1");
                map.put("sql", sql);
                map.put("params", objects);
                return map;
            } else if (writeBackType.equals("2")) {
                // For overwrite, the current bill value is read before the update. It becomes both
                // coverOldValue and the rollback parameter, and the rollback reuses the same
                // overwrite statement.
                Object srcValue = writeOffObjectBase.getValue(columnSegment);
                String sql = "update "+tableName+" set "+alias+" = ? where "+pkField+" = ?;";
                if ("1".equals(detail.getFlag())) {
                    Object[] param = {srcValue, pkValue};
                    detail.setRollbackSql(sql);
                    detail.setSqlParam(param);
                }
                detail.setCoverOldValue(srcValue);
                detail.setBillField(columnSegment);
                // The cover value is stored as a plain string, so 1E+2 is recorded as "100".
                detail.setCoverValue(writeBackValue.toPlainString());
                detail.setWriteBackType("2");
                Object[] objects = {writeBackValue, pkValue};
                map.put("sql", sql);
                map.put("params", objects);
                return map;
            } else {
                // Any write-back type other than "0", "1" or "2" throws a KDBizException naming
                // it.
                throw new KDBizException(
                        String.format(
                                ResManager.loadKDString("反写方式(%s)不存在。",
                                        "WfSnapShootHolder_1", "mpscmm-mscommon-writeoff",
                                        new Object[0]),
                                writeBackType));
            }
        } else {
            if (writeBackType.equals("2")) {
                // A base-data DynamicObject is written as its primary key, not as the object
                // itself.
                Object writeBackValue = getFieldValue(value);
                Object srcValue = writeOffObjectBase.getValue(columnSegment);
                // The old value is converted in the same way, so a rollback restores the old key.
                Object oldWriteBackValue = getFieldValue(srcValue);
                String sql = "update "+tableName+" set "+alias+" = ? where "+pkField+" = ? ;";
                if ("1".equals(detail.getFlag())) {
                    Object[] param = {oldWriteBackValue, pkValue};
                    detail.setRollbackSql(sql);
                    detail.setSqlParam(param);
                }
                detail.setCoverOldValue(oldWriteBackValue);
                detail.setBillField(columnSegment);
                detail.setCoverValue(writeBackValue);
                detail.setWriteBackType("2");
                Object[] objects = {writeBackValue, pkValue};
                map.put("sql", sql);
                map.put("params", objects);
                return map;
            } else {
                // Add and subtract on a non-numeric or null value are refused with a
                // KDBizException.
                throw new KDBizException(ResManager.loadKDString("非数字类型字段不能使用累加、累减反写方式。",
                        "WfSnapShootHolder_0", "mpscmm-mscommon-writeoff",
                        new Object[0]));
            }
        }
    }

    /**
     * Returns the primary key of a DynamicObject; any other value, including null, is returned
     * unchanged.
     */
    private static Object getFieldValue(Object value) {
        Object writeBackValue = value;
        if (value instanceof DynamicObject) {
            //基础数据时取基础数据id的值
            writeBackValue = ((DynamicObject) value).getPkValue();
        }
        return writeBackValue;
    }

    /**
     * 构建自定义公式并获取公式值
     *
     * @param writeBackConfig 反写配置
     * @param recordEntry     核销分录
     * @return java.lang.Object
     **/
    private static Object buildValue(WriteBackRuleConfig writeBackConfig, DynamicObject recordEntry) {
        String expression = writeBackConfig.getExpression();
        if (StringUtils.isEmpty(expression)) {
            //未配置自定义公式的情况下返回空值
            return null;
        }
        // The expression is a JSON-serialized CRCondition, and the formula text is held in its own
        // getExpression.
        CRCondition condition = SerializationUtils.fromJsonString(expression, CRCondition.class);
        // Each variable named in the formula is resolved against the record entry row before the
        // formula runs.
        String[] columns = FormulaEngine.extractVariables(condition.getExpression());
        Map<String, Object> args = new HashMap<>(16);
        // 以核销分录行为上下文取公式变量的值
        for (String column : columns) {
            // recordEntry must be an entry row whose parent is a DynamicObject of a
            // BillEntityType, or the cast fails.
            String entryName = recordEntry.getDataEntityType().getName();
            DynamicObject parent = (DynamicObject) recordEntry.getParent();
            BillEntityType type = (BillEntityType) parent.getDataEntityType();
            RowDataModel rowDataModel = new RowDataModel(entryName, type);
            rowDataModel.setRowContext(recordEntry);
            args.put(column, rowDataModel.getValue(column));
        }
        return FormulaEngine.execExcelFormula(condition.getExpression(), args);
    }

    /**
     * 标准反写规则
     *
     * @param writeBackConfig 反写规则
     * @param recordEntry     核销分录
     * @param srcObject       核销对象
     * @param columnSegment   反写字段
     * @param detail          反写明细
     * @return java.util.List<java.util.Map < java.lang.String, java.lang.Object>>
     **/
    private static List<Map<String, Object>> writeBackByColumn(WriteBackRuleConfig writeBackConfig,
                                                               DynamicObject recordEntry,
                                                               WriteOffObjectBase srcObject,
                                                               String columnSegment,
                                                               EntryBackWriteOffDetail.BackWriteDetail detail) {
        // The record column is split on dots, so "entry.amount" gives [entry, amount].
        String[] recordColumnSegments = writeBackConfig.getRecordColumn().split("\\.");
        // A record with no parent is a header-level record. It is handled separately and may yield
        // several statements.
        if (recordEntry.getParent() == null) {
            //核销记录为单据头时，按表头取值反写，取值结果可能为多个
            return buildMainAssWriteSqls(writeBackConfig, recordEntry, srcObject, columnSegment, detail);
        }
        // An entry-level record always yields exactly one statement.
        Object value = getEntryRecordValue(recordEntry, recordColumnSegments);
        Map<String, Object> updateSql = writeBackMethod(writeBackConfig, srcObject, columnSegment, value, detail);
        return Collections.singletonList(updateSql);
    }

    /**
     * 主辅结构核销记录反写
     *
     * @param writeBackConfig 反写规则
     * @param recordEntry     核销分录
     * @param srcObject       核销对象
     * @param columnSegment   反写字段
     * @param detail          反写明细
     * @return java.util.List<java.util.Map < java.lang.String, java.lang.Object>>
     **/
    private static List<Map<String, Object>> buildMainAssWriteSqls(WriteBackRuleConfig writeBackConfig,
                                                                   DynamicObject recordEntry,
                                                                   WriteOffObjectBase srcObject,
                                                                   String columnSegment,
                                                                   EntryBackWriteOffDetail.BackWriteDetail detail) {
        List<Map<String, Object>> updateSql = new ArrayList<>(4);
        // The full configured column path is read through a RowDataModel built from the record; an
        // Object[] result yields one statement per element.
        Object value = getHeadRecordValue(recordEntry, writeBackConfig.getRecordColumn());
        if (value instanceof Object[]) {
            Object[] results = (Object[]) value;
            BigDecimal total = BigDecimal.ZERO;
            for (Object result : results) {
                Map<String, Object> sql = writeBackMethod(writeBackConfig, srcObject, columnSegment, result, detail);
                updateSql.add(sql);
                // Each writeBackMethod call overwrites the detail's value, so the amount is read
                // right after each call and summed. For overwrite, which never sets the value, the
                // prior value is simply carried along.
                total = detail.getValue() == null ? total : total.add(detail.getValue());
            }
            // 多个取值反写同一字段：累加、累减的反写明细记其合计，冲回时一并冲回
            if (detail.getValue() != null) {
                // For example, the results 3 and 4 under add produce two statements; the detail
                // value becomes 7 and the rollback parameters become [7, pk], so a single rollback
                // reverses both.
                detail.setValue(total);
                if (detail.getSqlParam() != null) {
                    // Only the amount is replaced; the primary key at index 1 of the last stored
                    // parameters is kept.
                    detail.setSqlParam(new Object[]{total, detail.getSqlParam()[1]});
                }
            }
        } else {
            Map<String, Object> sql = writeBackMethod(writeBackConfig, srcObject, columnSegment, value, detail);
            updateSql.add(sql);
        }
        return updateSql;
    }

    /**
     * 获取核销记录字段值
     *
     * @param recordEntry  核销分录
     * @param recordColumn 字段
     * @return java.lang.Object
     **/
    private static Object getHeadRecordValue(DynamicObject recordEntry, String recordColumn) {
        // The full column path is used here, not the split segments that entry records use.
        RowDataModel billEntry = CommonUtils.getBillEntry(recordEntry);
        return billEntry.getValue(recordColumn);
    }

    /**
     * With two or more segments, the second segment is read from the entry row and any later
     * segments are ignored; a single segment is read from the parent header. For example,
     * "entry.amount" reads amount from the row, while "billno" reads billno from the parent.
     */
    private static Object getEntryRecordValue(DynamicObject recordEntry, String[] recordColumnSegments) {
        Object value;
        if (recordColumnSegments.length > 1) {
            //取分录字段
            value = recordEntry.get(recordColumnSegments[1]);
        } else {
            // A parent is present on this path, because writeBackByColumn sends parentless records
            // to the header branch.
            DynamicObject parent = (DynamicObject) recordEntry.getParent();
            //取单据头字段
            value = parent.get(recordColumnSegments[0]);
        }
        return value;
    }
}
