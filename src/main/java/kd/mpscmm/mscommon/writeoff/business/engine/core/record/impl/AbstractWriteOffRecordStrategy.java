/*
 * Builds one write-off record bill from the write-off queues. A subclass fills the entry rows
 * through generateRecordEntries. This base class then stamps the head fields, the bill id, a JSON
 * write-back detail and a sequence number before passing the bill to the plugin hook. Entry and
 * head values come from the configured column mappings: each value is either copied from the
 * source write-off object or evaluated by formula and rounded to the target field's precision. The
 * type config, execute context and scheme context are shared state set through the setters, and
 * all three must be in place before generate runs.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.BOSExpressionContext;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.mscommon.writeoff.business.config.manager.BillFieldInfoManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordColumnConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordMappingConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.IWriteOffRecordStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.ConditionHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteSeqHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

public abstract class AbstractWriteOffRecordStrategy implements IWriteOffRecordStrategy {

    private static final Log logger = LogFactory.getLog(AbstractWriteOffRecordStrategy.class);

    /**
     * Formula variable name bound to the current write-off number rather than to a field of the
     * source object.
     */
    private static final String CUR_DATA = "curdata";

    /**
     * Set by setTypeConfig; setBillHeadColumns and getBillConfig read this field, not the
     * typeConfig argument passed to generate.
     */
    private WriteOffTypeConfig typeConfig;
    private WriteOffExecuteContext executeContext;
    private SchemeContextConfig schemeContextConfig;

    /**
     * 生成核销记录单据
     *
     * @param typeConfig
     * @param writeOffQueues
     * @param writeDetail    回写核销明细
     * @return
     */
    @Override
    public WriteOffRecordMapper generate(WriteOffTypeConfig typeConfig, List<IWriteOffQueue> writeOffQueues, String writeDetail) {
        String recordBillType = typeConfig.getRecordNum();
        String recordEntryType = typeConfig.getRecordEntryType();
        DynamicObject recordBill = BusinessDataServiceHelper.newDynamicObject(recordBillType);
        // Entries are built first, so subclasses can assign head mapping columns while walking the
        // queue objects; any fixed head field stamped afterwards overrides a mapped head value of
        // the same name.
        WriteOffRecordMapper recordMapping = generateRecordEntries(recordEntryType, recordBill, writeOffQueues);

        // 设置核销记录单明细和分录关联信息
        if(WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST != typeConfig.getWfRecordTemplateEnum()) {
            // 走核销序列时，设置核销序列号相关字段值
            setBillHeadColumns(recordBill);
        }
        DynamicObjectUtil.setBillId(recordBill, "entry");

        // 核销记录单明细为空，设置一个默认详情
        if(StringUtils.isEmpty(writeDetail)) {
            // An empty or null detail is replaced by a serialized empty BackWriteOffDetail, so
            // headwfinfo_tag is never left empty.
            writeDetail = JSONObject.toJSONString(new BackWriteOffDetail());
        }
        recordBill.set("headwfinfo_tag", writeDetail);
        logger.info("核销记录头生成单据详情：" + writeDetail);

        // 生成核销序列号
        String seq = buidSeq(recordBillType, recordBill, typeConfig.getWfRecordTemplateEnum());
        recordBill.set("wfnumber", seq);

        // 完成核销记录单基础数据，调用插件口处理扩展
        WfPluginExtFactory.beforeWfRecordGenerate(recordBill, typeConfig, schemeContextConfig);

        recordMapping.setRecordBill(recordBill);
        return recordMapping;
    }

    /**
     * The main/assist template always uses the record bill's primary key. Other templates take the
     * next value from WriteSeqHelper for this bill type and fall back to the primary key only when
     * that value comes back null or empty.
     */
    private String buidSeq(String recordBillType, DynamicObject recordBill, WriteoffTemplateTypeEnum templateTypeEnum) {

        // 主辅模板或序列号未配置时，使用核销记录单pkId代替
        if(WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == templateTypeEnum) {
            return String.valueOf(recordBill.getPkValue());
        } else {
            String seq = WriteSeqHelper.getSeq(recordBillType);
            if(StringUtils.isEmpty(seq)) {
                seq = String.valueOf(recordBill.getPkValue());
            }
            return seq;
        }

    }

    /**
     * 生成核销记录单明细数据
     * @param recordBillEntryType 明细实体标识
     * @param recordBill 核销记录单
     * @param writeOffQueues 核销队列
     * @return
     */
    abstract WriteOffRecordMapper generateRecordEntries(String recordBillEntryType, DynamicObject recordBill, List<IWriteOffQueue> writeOffQueues);

    /**
     * 初始化核销对象，设置核销的基础信息
     *
     * @param wfobj
     * @param recordObj
     * @param billIdField
     * @param wfObjectIdField
     * @param billEntityField
     * @param billNoField
     */
    protected final void initWriteOffObject(WriteOffObjectBase wfobj, DynamicObject recordObj, String billIdField, String wfObjectIdField, String billEntityField, String billNoField) {
        // Copies the source bill's pk, the write-off object's own pk, its bill entity object and
        // its bill number into the four record fields whose names the caller supplies.
        Object billPkValue = wfobj.getWfBillPk();
        recordObj.set(billIdField, billPkValue);
        Object entryPkValue = wfobj.getPkValue();
        recordObj.set(wfObjectIdField, entryPkValue);
        DynamicObject bosEntity = wfobj.getWFBillEntityObj();
        recordObj.set(billEntityField, bosEntity);
        String billNo = wfobj.getWfBillBillNo();
        recordObj.set(billNoField, billNo);
    }

    /**
     * 设置分录行字段
     **/
    protected void setEntryColumns(WriteOffObjectBase writeOffObject, DynamicObject entry) {
        // A null object leaves the entry untouched.
        if (writeOffObject == null) {
            return;
        }

        // 核销记录分录映射关系配置
        WriteOffBillConfig writeOffBillConfig = this.getBillConfig(writeOffObject);
        // getBillWfMapping throws KDBizException when the bill config's mapping id has no loaded
        // mapping, which aborts record generation for that bill type.
        List<RecordColumnConfig> recordColumnConfigs = getBillWfMapping(writeOffBillConfig).getRecordEntryColumnConfigs();

        // 设置核销记录分录字段数据
        setEntryColumn(writeOffObject, entry, recordColumnConfigs);
    }

    /**
     * 单据头映射字段赋值
     * @param recordBill
     */
    protected void setBillHeadMappingColumns(WriteOffObjectBase writeOffObject, DynamicObject recordBill) {
        // Null objects are skipped. Each mapped head column is written from this one object, so
        // when a subclass calls this for every queue object, the values of the last object remain.
        if (writeOffObject != null) {
            // 核销记录头映射关系配置
            WriteOffBillConfig writeOffBillConfig = getBillConfig(writeOffObject);
            List<RecordColumnConfig> recordHeadColumnConfigs = getBillWfMapping(writeOffBillConfig).getRecordHeadColumnConfigs();

            for (RecordColumnConfig columnConfig : recordHeadColumnConfigs) {
                String targetColumn = columnConfig.getTargetColumn();
                String sourceColumn = columnConfig.getSourceColumn();

                // A select value of "1" marks a formula column; any other value copies the source
                // field through the bill field info manager.
                if ("1".equals(columnConfig.getSelectValue())) {
                    // 走公式
                    setByExpression(writeOffObject, recordBill, targetColumn, columnConfig);
                } else {
                    BillFieldInfoManager billFieldInfo = getExecuteContext().getBillFieldInfo();
                    Object value = billFieldInfo.getObjWithTransDO(writeOffObject, sourceColumn);
                    recordBill.set(targetColumn, value);
                }
            }
        }
    }

    /**
     * 设置分录列字段值
     *
     * @param writeOffObject
     * @param recordEntry
     * @param recordColumnConfigs
     */
    protected final void setEntryColumn(WriteOffObjectBase writeOffObject, DynamicObject recordEntry, List<RecordColumnConfig> recordColumnConfigs) {
        for (RecordColumnConfig recordColumnConfig : recordColumnConfigs) {
            // Entry target columns are stored as entity.field; for example, "entry.e_verifyqty"
            // gives "e_verifyqty". A target without a dot fails with
            // ArrayIndexOutOfBoundsException.
            String targetColumn = recordColumnConfig.getTargetColumn().split("\\.")[1];
            String sourceColumn = recordColumnConfig.getSourceColumn();

            // 公式赋值
            if ("1".equals(recordColumnConfig.getSelectValue())) {
                // 走公式
                setByExpression(writeOffObject, recordEntry, targetColumn, recordColumnConfig);
            } else {
                // 是否为最后一次整单核销，是则核销数量取本次核销数
                boolean isLastWhole = getSchemeContextConfig().isLastWhole();

                // Priority order: a write-back value already computed for the source column wins.
                // Otherwise, e_verifyqty takes the current write-off number on a final whole
                // write-off. Otherwise, the raw source field value is copied.
                if (writeOffObject.getWriteOffValues().containsKey(sourceColumn)) {
                    //回写字段值
                    BigDecimal bigDecimal = writeOffObject.getWriteOffValues().get(sourceColumn);
                    recordEntry.set(targetColumn, bigDecimal);
                    logger.info("核销记录辅字段赋值：" + targetColumn + "\t" + bigDecimal);
                } else if ("e_verifyqty".equals(targetColumn) && isLastWhole) {
                    recordEntry.set(targetColumn, writeOffObject.getWriteOffNumber());
                } else {
                    BillFieldInfoManager billFieldInfo = getExecuteContext().getBillFieldInfo();
                    Object value = billFieldInfo.getObjWithTransDO(writeOffObject, sourceColumn);
                    recordEntry.set(targetColumn, value);
                }
            }
        }
    }

    /**
     * 公式赋值
     *
     * @param writeOffObject
     * @param recordEntry
     * @param targetColumn
     * @param columnConfig
     */
    protected void setByExpression(WriteOffObjectBase writeOffObject, DynamicObject recordEntry, String targetColumn, RecordColumnConfig columnConfig) {
        // Evaluates the column's expression with its variables bound to the write-off object's
        // values, then rounds a numeric result to the target field's precision.
        String express = columnConfig.getExpression();
        String[] columns = FormulaEngine.extractVariables(express);
        BOSExpression expression = columnConfig.getFunction();
        Map<String, Object> args = new HashMap<>(16);
        // Works on a copy, so the primary-column entry added next does not change the object's own
        // write-off value map; the primary column maps to the write-off number only for this
        // lookup.
        Map<String, BigDecimal> writeOffValues = new HashMap<>(writeOffObject.getWriteOffValues());
        writeOffValues.put(writeOffObject.getPrimaryColumn(), writeOffObject.getWriteOffNumber());
        MainEntityType mainEntityType = writeOffObject.getWFBillEntityType();
        BigDecimal writeOffNumber = writeOffObject.getWriteOffNumber();
        args.put(CUR_DATA, writeOffNumber);
        for (String column : columns) {
            if (!CUR_DATA.equals(column)) {
                Object result = writeOffObject.getValue(column);

                // 辅字段特殊处理
                IDataEntityProperty property = mainEntityType.findProperty(column);
                String columnName = "";
                // For a property found with a parent entity, the lookup key is parent.field; for
                // example, qty on entity billentry gives billentry.qty. A computed write-off value
                // under that key replaces the stored field value.
                if (property != null && property.getParent() != null) {
                    IDataEntityType parent = property.getParent();
                    columnName = parent.getName() + "." + column;
                }
                BigDecimal bigDecimal = writeOffValues.get(columnName);
                if (bigDecimal != null) {
                    result = bigDecimal;
                }
                args.put(column, result);
            }
        }
        BOSExpressionContext expContext = new BOSExpressionContext(null);
        BOSUDFunction[] udFunctions = ConditionHelper.createUdFunctions(expression, expContext);

        // 公式计算
        Object result = FormulaEngine.execExcelFormula(express, args, udFunctions);
        // Non-numeric results are stored as returned, without rounding.
        if (!(result instanceof BigDecimal)) {
            recordEntry.set(targetColumn, result);
            return;
        }
        BigDecimal resultBig = (BigDecimal) result;

        // Defaults apply when the target is neither a quantity nor an amount field, or when its
        // control object is empty: 10 decimals and rounding mode 1 (half up).
        Integer precision = 10;
        Integer precisionAccount = 1;
        RowDataModel rowDataModel = CommonUtils.getBillEntry(recordEntry);
        IDataEntityProperty property = columnConfig.getTgtProp();

        // 设置数量精度保留位数
        if (property instanceof QtyProp) {
            // Quantity precision and rounding mode come from the unit referenced by the field's
            // control property on the same record row.
            QtyProp qtyProp = (QtyProp) property;
            String relatedUnit = qtyProp.getControlPropName();
            DynamicObject unit = (DynamicObject) rowDataModel.getValue(relatedUnit);
            if (unit != null) {
                precision = unit.getInt("precision");
                precisionAccount = unit.getInt("precisionaccount");
            }
        } else if (property instanceof AmountProp) {
            // 设置金额精度保留位
            AmountProp amountProp = (AmountProp) property;
            // Amounts take their decimals from the control object's amtprecision but keep rounding
            // mode 1.
            String controlPropName = amountProp.getControlPropName();
            DynamicObject amount = (DynamicObject) rowDataModel.getValue(controlPropName);
            if (amount != null) {
                precision = amount.getInt("amtprecision");
            }
        }
        BigDecimal newAssistValue = BigDecimal.ZERO;
        // Mode 1 rounds half up, mode 2 rounds down, and any other value rounds up; for example,
        // 2.345 at precision 2 gives 2.35, 2.34 and 2.35 respectively.
        if (precisionAccount == 1) {
            newAssistValue = resultBig.setScale(precision, RoundingMode.HALF_UP);
        } else if (precisionAccount == 2) {
            newAssistValue = resultBig.setScale(precision, RoundingMode.DOWN);
        } else if (precisionAccount == 3) {
            newAssistValue = resultBig.setScale(precision, RoundingMode.UP);
        } else {
            newAssistValue = resultBig.setScale(precision, RoundingMode.UP);
        }
        recordEntry.set(targetColumn, newAssistValue);
    }

    private void setBillHeadColumns(DynamicObject recordBill) {

        // 当前操作人
        long currentUserId = UserServiceHelper.getCurrentUserId();
        recordBill.set("wfseq", executeContext.getSeq());

        // 核销日期
        Date writeOffDate = schemeContextConfig.getWriteOffDate();
        recordBill.set("createtime", writeOffDate);

        // 创建日期
        recordBill.set("createdate", new Date());
        recordBill.set("creator", currentUserId);

        // 核销类型
        recordBill.set("writeofftypeid", typeConfig.getObj());

        // 核销方案
        recordBill.set("wfscheme", schemeContextConfig.getSchemeId());

        // 设置单据状态为已审核
        recordBill.set("billstatus","C");

    }


    protected final RecordMappingConfig getBillWfMapping(WriteOffBillConfig writeOffBillConfig) {
        // Mappings are resolved by id through the execute context's config manager; the error
        // message names the mapping number.
        RecordMappingConfig configById = executeContext.getConfigManager().getMappingConfigById(writeOffBillConfig.getWfMappingId());
        if (configById == null) {
            throw new KDBizException(EngineLang.wfMappingFail(writeOffBillConfig.getWfMappingNumber()));
        }
        return configById;
    }

    protected final WriteOffBillConfig getBillConfig(WriteOffObjectBase writeOffObject) {
        //获取单据配置
        DynamicObject wfBillEntity = writeOffObject.getWfBillEntity();
        // Bill configs are keyed by the pk of the source bill's entity object, which must be a
        // Long or the cast fails.
        return getTypeConfig().getBillConfigsById((Long) wfBillEntity.getPkValue());
    }

    protected final WriteOffTypeConfig getTypeConfig() {
        return typeConfig;
    }

    public void setTypeConfig(WriteOffTypeConfig typeConfig) {
        this.typeConfig = typeConfig;
    }

    protected final WriteOffExecuteContext getExecuteContext() {
        return executeContext;
    }

    public void setExecuteContext(WriteOffExecuteContext executeContext) {
        this.executeContext = executeContext;
    }

    protected final SchemeContextConfig getSchemeContextConfig() {
        return schemeContextConfig;
    }

    public void setSchemeContextConfig(SchemeContextConfig schemeContextConfig) {
        this.schemeContextConfig = schemeContextConfig;
    }
}
