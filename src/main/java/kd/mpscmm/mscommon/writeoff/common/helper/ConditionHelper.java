/*
 * Turns write-off type filter conditions stored as JSON into CRCondition objects. From those it
 * builds either a database QFilter or a BOSExpression for the bill type's metadata. It also
 * collects field values from write-off objects or bill entry rows to feed expression evaluation.
 * checkHighCondition evaluates an expression string against a DynamicObject or a
 * WriteOffObjectBase, resolving each variable by field name from that object. buildFilter is the
 * common step behind both the QFilter and the expression conversions.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.FunctionManage;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销类型过滤Condition处理类
 *
 */
public class ConditionHelper {

    /**
     * 转换为CRCondition对象
     * @param condition
     * @return CRCondition
     */
    public static CRCondition parseCondtion(String condition){
        // Deserializes the JSON into a CRCondition; the input must be the CRCondition JSON form.
        return SerializationUtils.fromJsonString(condition,CRCondition.class);
    }

    /**
     * 将CRCondition解析为QFilter对象
     * @param billType
     * @param filterCondition
     */
    public static QFilter getQFiltersFromConditon(String billType, CRCondition filterCondition){
        FilterBuilder filter = buildFilter(billType,filterCondition);
        // A condition with no filter part gives null, and callers must treat that as "no filter".
        if (filter == null){
            return null;
        }
        return filter.getQFilter();
    }

    /**
     * 将CRCondition对象解析为BOSExpression对象
     * @param billType
     * @param filterCondition
     */
    public static BOSExpression getExpressionFromCondtion(String billType, CRCondition filterCondition){
        FilterBuilder filter = buildFilter(billType,filterCondition);
        if (filter == null){
            return null;
        }
        String[] filterStrings =  filter.buildFilterScript();
        // Only the first string returned by buildFilterScript is used as the expression text.
        return new BOSExpression(filterStrings[0]);
    }

    public static BOSUDFunction[] createUdFunctions(BOSExpression function, ExpressionContext expContext){
        // A null expression gives null rather than an empty array.
        if (function == null) {
            return null;
        }
        Set<String> funcs = function.getFuncs();
        FunctionManage funcLib = FunctionManage.get();
        List<BOSUDFunction> instances = new ArrayList<>(16);
        // Only function names registered in FunctionManage are instantiated, each bound to
        // expContext; unknown names are skipped, so the array can be shorter than the set of names
        // used.
        funcs.forEach(funcName -> {
            if (funcLib.getFuncMap().containsKey(funcName)) {
                BOSUDFunction instance = ((BOSUDFunction)funcLib.getFuncMap().get(funcName)).getInstance(expContext);
                instances.add(instance);
            }
        });
        return instances.toArray(new BOSUDFunction[0]);
    }

    public static FilterBuilder buildFilter(String billType, CRCondition filterCondition){
        FilterCondition condition = filterCondition.getFilterCondition();
        if (condition == null){
            return null;
        }
        // Metadata for billType drives field resolution, and a UserService is attached before
        // building so user-related conditions can be resolved.
        FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(billType), condition);
        UserService userService = new UserService();
        filterBuilder.setUserService(userService);
        // The builder is built here, so callers can call getQFilter or buildFilterScript on the
        // returned builder directly.
        filterBuilder.buildFilter(false);
        return filterBuilder;
    }

    /**
     * 根据字段属性，从Object对象取值
     * @param params 参数
     * @param billHeadObj 核销单对象
     * @return 参数值
     */
    public static Map<String,Object> getValueFromWriteOffObjectBase(Set<String> params, WriteOffObjectBase billHeadObj){
        Map<String,Object> paramValues = new HashMap<>(16);
        for (String s : params) {
            // Each parameter name is read with WriteOffObjectBase.getValue, and multi-language
            // values are reduced to their current-locale text.
            Object result = billHeadObj.getValue(s);
            paramValues.put(s, handleValue(result));
        }
        return paramValues;
    }

    /**
     * 根据字段属性，从Object对象取值
     * @param params 参数
     * @param billHeadObj 核销单对象
     * @return 参数值
     */
    public static Map<String,Object> getValueFromBillObj(Set<String> params, WriteOffObject billHeadObj){
        return getValueFromWriteOffObjectBase(params, billHeadObj.getWriteOffObjectBase());
    }

    /**
     * 根据字段属性，从BillEntry对象取值
     * @param params 字段属性
     * @param billEntryObj 核销单动态对象的分录集对象
     * @return 参数值
     */
    public static Map<String,Object> getValueFromBillEntryObj(Set<String> params,DynamicObject billEntryObj){
        // The entry's parent must be the bill head object, because head-level fields are read from
        // it.
        DynamicObject billHeadObj = (DynamicObject)billEntryObj.getParent();

        Map<String,Object> paramValues = new HashMap<>(16);
        BillEntityType entityType = (BillEntityType) billHeadObj.getDataEntityType();
        for (String param : params) {
            // Only the first segment of a dotted name decides where to read from. For example,
            // "material.number" looks up "material" on the head type; if that property belongs to
            // an entry type the value comes from the entry row, otherwise from the head.
            String[] splitProps = param.split("\\.");
            String propKey = splitProps[0];
            IDataEntityProperty prop = entityType.findProperty(propKey);
            IDataEntityType parentType = prop.getParent();
            DynamicObject curObj;
            if (parentType instanceof EntryType){
                curObj  = billEntryObj;
            }else {
                curObj = billHeadObj;
            }
            RowDataModel billEntry = CommonUtils.getBillEntry(curObj);
            // The full dotted name is passed to the row model, so nested basedata properties are
            // resolved there and stored under the original parameter name.
            paramValues.put(param, handleValue(billEntry.getValue(param)));
        }
        return paramValues;
    }

    /**
     * 转换多语言值
     * @param value
     */
    private static Object handleValue(Object value){
        // Multi-language fields are reduced to the text for the current locale; every other value
        // is returned unchanged.
        if (value instanceof OrmLocaleValue){
            return ((OrmLocaleValue) value).getLocaleValue();
        }
        return value;
    }

    public static boolean checkHighCondition(String preCondition, DynamicObject checkObj, MainEntityType checkObjMainEntiy) {
        // Reorders the arguments into the private DynamicObject evaluator.
        return checkHighCondition(checkObjMainEntiy, preCondition, checkObj);
    }

    public static boolean checkHighCondition(String highExpression,WriteOffObjectBase writeOffObjectBase,MainEntityType checkObjMainEntiy){
        return checkHighCondition(checkObjMainEntiy, highExpression, writeOffObjectBase);
    }

    private static boolean checkHighCondition(MainEntityType type, String preCondition, final DynamicObject dynamicObject) {
        ExpressionContext context = new ExpressionContext() {
            public Boolean tryGetValue(String s, OutValue<Object> outValue) {
                // A null field value is reported as not found (FALSE) instead of being passed in
                // as null.
                Object o = dynamicObject.get(s);
                if (o == null) {
                    return Boolean.FALSE;
                } else {
                    outValue.set(o);
                    return Boolean.TRUE;
                }
            }
        };
        // The expression result is cast to Boolean, so preCondition must evaluate to a boolean.
        return (Boolean) CalcExprParser.getExpressionValue(preCondition, context, FunctionManage.get());
    }

    private static boolean checkHighCondition(MainEntityType type, String preCondition, final WriteOffObjectBase objbase) {
        ExpressionContext context = new ExpressionContext() {
            public Boolean tryGetValue(String s, OutValue<Object> outValue) {
                // Variables are resolved through WriteOffObjectBase.getValue; null is again
                // reported as not found.
                Object o = objbase.getValue(s);
                if (o == null) {
                    return Boolean.FALSE;
                } else {
                    outValue.set(o);
                    return Boolean.TRUE;
                }
            }
        };
        return (Boolean) CalcExprParser.getExpressionValue(preCondition, context, FunctionManage.get());
    }

}
