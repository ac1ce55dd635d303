/*
 * Base for configs whose filter conditions come from condition JSON strings supplied by a
 * subclass, interpreted against the subclass's bill type. The strings are parsed once into
 * CRCondition objects, and their filter parts into BOSExpression formulas; both lists are cached
 * on first use. Row checks take variable values from a write-off object and evaluate every formula
 * through FormulaEngine. The high-condition formulas are checked separately by checkHighCondtion.
 * The same conditions can also be turned into WFConditionFilter or QFilter query filters, and
 * getConditionFields gathers the variables that both kinds of condition read.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.FilterFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.WFConditionFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.helper.ConditionHelper;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 带过滤条件的配置基类：条件为配置对象大文本字段中的CRCondition（过滤条件+高级条件公式）
 */
public abstract class AbstractCondtionConfig {

    private final DynamicObject obj;

    /**
     * Stays null until the first getConditions call, and is never rebuilt afterwards, so later
     * changes to the condition text on obj are not seen.
     */
    private List<CRCondition> conditions;

    /**
     * Filled lazily from the cached conditions and likewise never rebuilt.
     */
    private List<BOSExpression> filterExpressions;

    public AbstractCondtionConfig(DynamicObject obj) {
        this.obj = obj;
    }

    public DynamicObject getObj() {
        return obj;
    }

    public Object getObjId() {
        return obj.getPkValue();
    }

    /**
     * 条件字段值（CRCondition的json）
     */
    protected abstract String[] getExpressions();

    /**
     * 条件所属单据
     */
    protected abstract String getBillType();

    private List<CRCondition> getConditions() {
        if (conditions == null) {
            conditions = new ArrayList<>(2);
            // getExpressions must not return null, because the for-each would throw. Empty entries
            // are skipped, so two empty strings give an empty list.
            for (String expression : getExpressions()) {
                if (StringUtils.isNotEmpty(expression)) {
                    conditions.add(ConditionHelper.parseCondtion(expression));
                }
            }
        }
        return conditions;
    }

    private List<BOSExpression> getFilterExpressions() {
        if (filterExpressions == null) {
            filterExpressions = new ArrayList<>(2);
            for (CRCondition condition : getConditions()) {
                // A condition whose filter part yields no expression, or an empty one, is left
                // out. Such a condition still counts for high-condition checks.
                BOSExpression expression = ConditionHelper.getExpressionFromCondtion(getBillType(), condition);
                if (expression != null && StringUtils.isNotEmpty(expression.getExpr())) {
                    filterExpressions.add(expression);
                }
            }
        }
        return filterExpressions;
    }

    public boolean checkCondtion(WriteOffObject writeOffObject) {
        return checkCondtion(writeOffObject.getWriteOffObjectBase());
    }

    /**
     * 核销对象是否满足过滤条件
     */
    public boolean checkCondtion(WriteOffObjectBase writeOffObject) {
        return checCondtionByParamMap(getCondtionValueMap(writeOffObject));
    }

    public Map<String, Object> getCondtionValueMap(WriteOffObject writeOffObject) {
        return getCondtionValueMap(writeOffObject.getWriteOffObjectBase());
    }

    /**
     * 过滤条件公式中变量的取值
     */
    protected Map<String, Object> getCondtionValueMap(WriteOffObjectBase writeOffObject) {
        Set<String> vars = new LinkedHashSet<>(16);
        for (BOSExpression expression : getFilterExpressions()) {
            vars.addAll(expression.getVars());
        }
        // The values are gathered for exactly the deduplicated variables of all filter formulas
        // and returned in a new HashMap.
        return new HashMap<>(ConditionHelper.getValueFromWriteOffObjectBase(vars, writeOffObject));
    }

    /**
     * 按给定的变量值计算过滤条件
     */
    public boolean checCondtionByParamMap(Map<String, Object> paramMap) {
        // Every formula must return Boolean.TRUE, so FALSE, null or any non-boolean result fails
        // the check. For example, with two formulas where the second yields null, the result is
        // false. An empty formula list passes.
        for (BOSExpression expression : getFilterExpressions()) {
            Object result = FormulaEngine.execExcelFormula(expression.getExpr(), paramMap);
            if (!Boolean.TRUE.equals(result)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 核销对象是否满足高级条件（条件公式）
     */
    public boolean checkHighCondtion(WriteOffObject writeOffObject) {
        // Conditions with an empty high formula are skipped, so if no condition has one the check
        // returns true. The formula is checked against the write-off object's base using the
        // metadata of getBillType().
        for (CRCondition condition : getConditions()) {
            String highExpression = condition.getExpression();
            if (StringUtils.isNotEmpty(highExpression) && !ConditionHelper.checkHighCondition(highExpression,
                    writeOffObject.getWriteOffObjectBase(), MetadataServiceHelper.getDataEntityType(getBillType()))) {
                return false;
            }
        }
        return true;
    }

    public List<WFConditionFilter> getWfConditionFilters() {
        List<WFConditionFilter> filters = new ArrayList<>(2);
        for (CRCondition condition : getConditions()) {
            // A condition that builds no QFilter adds no filter, so the list can be shorter than
            // the condition list.
            FilterBuilder filterBuilder = ConditionHelper.buildFilter(getBillType(), condition);
            if (filterBuilder != null && filterBuilder.getQFilter() != null) {
                filters.add(FilterFactory.createCondition(filterBuilder));
            }
        }
        return filters;
    }

    public List<QFilter> getFilters() {
        List<QFilter> filters = new ArrayList<>(2);
        for (WFConditionFilter filter : getWfConditionFilters()) {
            filters.add(filter.toQFilter());
        }
        return filters;
    }

    /**
     * 条件用到的单据字段（过滤条件与高级条件的变量），取数时需一并查询
     */
    public Set<String> getConditionFields() {
        // No conditions gives Collections.emptySet(), which callers cannot add to. Otherwise a new
        // ordered set is returned.
        if (getConditions().isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> fields = new LinkedHashSet<>(16);
        for (BOSExpression expression : getFilterExpressions()) {
            fields.addAll(expression.getVars());
        }
        for (CRCondition condition : getConditions()) {
            if (StringUtils.isNotEmpty(condition.getExpression())) {
                // Adds the variables of each non-empty high formula as well as the filter formula
                // variables.
                Collections.addAll(fields, FormulaEngine.extractVariables(condition.getExpression()));
            }
        }
        return fields;
    }
}
