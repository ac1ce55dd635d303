/*
 * Finds the share denominator in a separate bill entity. Each write-off object's source values
 * become a formula expression over the bill's target fields, and the same values feed the database
 * filter that selects candidate rows. The bill is queried once, and every row is tested against
 * every expression. One amount is kept for each calculation-type id, and these amounts are summed.
 * A business exception is thrown when no object yields an expression or when no row matches.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match.share;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchConditionConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WFFieldInfo;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.DenominatorConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.plugin.mainfield.impl.BillFieldWFMainFieldCal;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.DataTable;
import kd.mpscmm.mscommon.writeoff.common.util.MatcherUtil;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.feeshare.IDenominatorGetPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * @title: 核销平台-分摊
 * @description 匹配第三方分摊项单据，从第三方单据获取分母
 */
public class QueryDenomBillMatcher implements IDenominatorGetPlugin {

    private final static Log logger = LogFactory.getLog(QueryDenomBillMatcher.class);

    private ShareRuleBillConfig shareRuleBillConfig;

    public QueryDenomBillMatcher(ShareRuleBillConfig shareRuleConfig) {
        this.shareRuleBillConfig = shareRuleConfig;
    }

    @Override
    public BigDecimal getDenominator(DynamicObject shareRuleEntry, List<WriteOffObjectBase> writeOffObjects) {

        //匹配规则的匹配字段配置
        List<MatchConditionConfig> matchConditionConfigs = shareRuleBillConfig.getDenomMatchConfigs().getMatchConditionConfigs();
        //分母配置
        DenominatorConfig denominator = shareRuleBillConfig.getDenominator();
        //分母取值字段对应计算模型的计算插件
        WFFieldInfo denomField = denominator.getWfFieldInfo();
        //匹配信息来源字段存放集合
        List<String> srcfields = new ArrayList<>(16);
        //匹配信息目标字段存放集合
        Set<String> targetfields = new HashSet<>(16);

        //匹配信息封装来源单据字段和第三方单据字段
        for (MatchConditionConfig matchColumnConfig : matchConditionConfigs) {
            // Source keys stay in config order, duplicates included, because they name the
            // DataTable columns; target keys go into a set so that each is selected once.
            srcfields.add(matchColumnConfig.getSrcBillFieldKey());
            targetfields.add(matchColumnConfig.getTargetBillFieldKey());
        }
        //需要查询的第三方单据字段，封装到targetfields
        targetfields.add(denomField.getWriteOffFieldKey());
        targetfields.add(denomField.getWfCalcFieldIdName());
        targetfields.addAll(denomField.getMainFieldCalClass().calNeedFields());

        final DataTable numesBillTable = DataTable.create(srcfields.toArray(new String[srcfields.size()]));

        List<BOSExpression> bosexpressions = new ArrayList<>(16);

        for (WriteOffObjectBase writeOffObject : writeOffObjects) {

            // A fresh map for each object holds its source values; it feeds the expression and is
            // also the row stored in the DataTable.
            Map<String, Object> values = new HashMap<>(16);
            for (String srcfield : srcfields) {
                values.put(srcfield, writeOffObject.getValue(srcfield));
            }
            //这里会判断一些值为空的情况:是否需要判断为空
            BOSExpression expresion = buildTargetExpresion(matchConditionConfigs, values);
            //空值不参与匹配时表达式为null，跳过该行
            if (expresion != null) {
                bosexpressions.add(expresion);
                // Only objects that produced an expression enter the table, so the query filter
                // covers just those; the primary key must be a Long or the cast fails.
                numesBillTable.addData((Long) writeOffObject.getPkValue(), values);
            }
        }

        if (bosexpressions.isEmpty()) {
            throw new KDBizException(EngineLang.demonBillNoDataToMatch(shareRuleBillConfig));
        }
        //最终匹配上的分母集合
        Map<Long, BigDecimal> matchedField = new HashMap<>(16);

        //获取查询条件
        List<QFilter> demosBillFilters = buildQueryFilter(matchConditionConfigs, numesBillTable);
        //根据条件和查询字段进行查询
        DataSet queryDataSet = QueryServiceHelper.queryDataSet("queryDemosBillInfo", denominator.getBillEntity(), String.join(",", targetfields),
                demosBillFilters.toArray(new QFilter[demosBillFilters.size()]), null);
        //查询结果循环
        try (DataSet dataSet = queryDataSet) {
            for (Row row : dataSet) {
                // Selected values are copied into a name-to-value map, which the formula engine
                // uses to resolve the field names in each expression.
                Map<String, Object> targetValue = new HashMap<>(16);
                for (String targetField : targetfields) {
                    targetValue.put(targetField, row.get(targetField));
                }

                // Each row is tested against every object's expression, so the work grows with
                // rows times objects, and one row can match several objects.
                for (BOSExpression expr : bosexpressions) {
                    //用每条来源单据的匹配表达式对当前第三方单据行做匹配
                    Boolean isMatch = (Boolean) FormulaEngine.execExcelFormula(expr.getExpr(), targetValue);
                    //匹配上后记录结果
                    if (isMatch) {
                        //获取第三方单据计算类型字段
                        Long rowValue = row.getLong(denomField.getWfCalcFieldIdName());
                        IWriteOffMainFieldCalPlugin mainFieldCalClass = denomField.getMainFieldCalClass();
                        //定义分母对象
                        BigDecimal demonValue = null;
                        //计算插件为单据字段取值时，直接取第三方单据字段值
                        if (mainFieldCalClass instanceof BillFieldWFMainFieldCal) {
                            demonValue = row.getBigDecimal(denomField.getWriteOffFieldKey());
                        } else {
                            //主数据计算插件获取
                            demonValue = denomField.getMainFieldCalClass().wfManualmainFieldCal(row);
                        }

                        // Results are keyed by calculation-type id. Rows sharing an id, or one row
                        // matching several objects, keep only the last amount, so each id counts
                        // once in the total.
                        matchedField.put(rowValue, demonValue);
                    }
                }
            }
        }

        // When nothing matched, the entity, fields, filters and expressions are logged before the
        // exception is thrown.
        if (matchedField.isEmpty()) {
            logger.debug("核销平台-分摊：匹配第三方单据失败，查询信息："
                    + denominator.getBillEntity() + "SelectField" + targetfields + " Fitler:" + demosBillFilters);
            logger.debug("核销平台-分摊：匹配第三方单据失败，匹配条件：" + bosexpressions.toString());
            throw new KDBizException(EngineLang.demonBillMatchFail(shareRuleBillConfig));
        }
        logger.debug("核销平台-分摊：获取匹配到第三方单据信息：" + matchedField.toString());
        //匹配到的分摊项合计
        BigDecimal allDemons = BigDecimal.ZERO;

        // For example, matched amounts -10 and 30 sum to 20, or to 40 when absolute values are
        // configured.
        for (BigDecimal demon : matchedField.values()) {
            if (denominator.isAbsolute()) {
                demon = demon.abs();
            }
            allDemons = allDemons.add(demon);
        }
        return allDemons;
    }

    //封装匹配表达式，字符加单引号，日期为to_date函数，基础资料取id
    private BOSExpression buildTargetExpresion(List<MatchConditionConfig> matchConditionConfigs, Map<String, Object> srcValues) {

        // Each condition appends '<target field> <comparison> <value>'. For example, conditions
        // 'code =' and 'org =' with source values A'B and a basedata object of id 100 yield "code
        // = 'A''B' and org = 100".
        StringBuilder expressionStr = new StringBuilder();

        for (MatchConditionConfig config : matchConditionConfigs) {
            //匹配该条件来源字段对应的值
            Object value = srcValues.get(config.getSrcBillFieldKey());
            //如果检测到是空值
            if (config.checkEmptyValue(value)) {
                //根据空值规则判断是否跳过
                if (!config.getEmptyEqual()) {
                    // An empty value that must not take part drops the whole object, not just this
                    // condition.
                    return null;
                }
                //空值规则为参与匹配 ，如果基础资料类型字段，则0。其他默认为null
                if (config.getSrcPropType() instanceof BasedataProp) {
                    // Only basedata fields get a substitute value; other empty values are
                    // formatted as they are, so a null becomes the text null.
                    value = 0L;
                }
            }
            //日期类型，表达式里面使用to_date函数给日期字段进行赋值
            if (value instanceof Date) {
                String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
                value = String.format("to_date('%s','yyyy-MM-dd HH:mm:ss')", date);
            } else if (value instanceof String) {
                //非日期类型，如果是个字符串将其转为单引号字符串
                value = String.format("'%s'", ((String) value).replace("'", "''"));
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getLong("id");
            }
            //单个匹配条件拼接带<字段><比较符><值>
            String singleExpr = String.format("%s %s %s", config.getTargetBillFieldKey(), config.getComparison(), value);
            //每个条件之间添加and
            if (expressionStr.length() > 1) {
                expressionStr.append(" and ");
            }
            expressionStr.append(singleExpr);
        }
        // 最后返回一个整体表达式，如：targetfield1 = 100 and targetfield2 >= to_date('2020-02-20 00:00:00','yyyy-MM-dd HH:mm:ss')
        return new BOSExpression(expressionStr.toString());
    }

    //拼接第三方单据查询条件
    private List<QFilter> buildQueryFilter(List<MatchConditionConfig> matchConditionConfigs, DataTable numesBillTable) {

        //拼接第三方单据匹配条件
        List<QFilter> demosBillFilters = MatcherUtil.buildQueryFilter(matchConditionConfigs, numesBillTable);
        //分母配置
        DenominatorConfig denominator = shareRuleBillConfig.getDenominator();
        //增加额外的单据过滤条件
        demosBillFilters.addAll(denominator.getFilters());
        return demosBillFilters;
    }

    @Override
    public Set<Long> getShareDemonEntryIds() {
        return null;
    }
}
