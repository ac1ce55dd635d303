/*
 * Builds the rows of one participant grid on the manual write-off workbench.
 * createTableValueSetter queries the bill, or its entry rows, with the bill filters, and keeps
 * only rows that pass the advanced-condition formulas of the bill filter and the participant
 * filter. For each kept row it works out the main write-off value from a field, a formula or a
 * plugin. It then subtracts the snapshot amount that is written off but not yet written back, and
 * returns the values column by column, keyed by form field names. Call setBillFilters before
 * createTableValueSetter to query with filters; otherwise the initial empty list is used.
 */
package kd.mpscmm.mscommon.writeoff.form.manual;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.WFSnapshotContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.helper.ConditionHelper;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.mpscmm.mscommon.writeoff.common.util.WfManualUtil;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * 手工核销工作台参与方取数：按过滤条件查询单据（分录）行，满足核销类别的高级条件，
 * 核销主字段取 单据值-核销快照（已核销未反写），生成参与方分录的行数据
 */
public class WfManualDataReader {

    private static final Log log = LogFactory.getLog(WfManualDataReader.class);

    /** 公式、插件主字段在界面上的字段 **/
    private static final String CUR_WF_DATA = "curwfdata";

    /**
     * Key looked up in billFormFieldMap to find the form column that receives each row's entry id,
     * which is the value read under idKey.
     */
    private static final String BILL_ENTRY_ID = "billentryid";

    private final String entityNumber;

    /** 主字段：字段@@A、公式@@B、插件@@C **/
    private final String wfMainField;

    /**
     * Bill-level condition string parsed by ConditionHelper in getHighConditions; a blank value,
     * or one whose parsed expression is blank, adds no advanced condition.
     */
    private final String wfCfgFilter;

    /**
     * Participant-level condition string, handled the same way as wfCfgFilter and checked after
     * it.
     */
    private final String wfCfgCFilter;

    /**
     * Used only to label the row-count log message with the participant.
     */
    private final String curEntryKey;

    /**
     * Parsed with Long.valueOf in createTableValueSetter, so it must hold a numeric string or a
     * NumberFormatException is thrown.
     */
    private final String writeOffTypeEntryId;

    /**
     * Null elements are dropped before the query; setBillFilters replaces the whole list.
     */
    private List<QFilter> billFilters = new ArrayList<>(16);

    public WfManualDataReader(String entityNumber, String wfMainField, String wfCfgFilter, String wfCfgCFilter,
            String curEntryKey, String writeOffTypeEntryId) {
        this.entityNumber = entityNumber;
        this.wfMainField = wfMainField;
        this.wfCfgFilter = wfCfgFilter;
        this.wfCfgCFilter = wfCfgCFilter;
        this.curEntryKey = curEntryKey;
        this.writeOffTypeEntryId = writeOffTypeEntryId;
    }

    public void setBillFilters(List<QFilter> billFilters) {
        this.billFilters = billFilters;
    }

    /**
     * 参与方分录的行数据，最多maxShowSize行
     *
     * @param formFields 界面上的单据字段
     * @param billFormFieldMap 单据字段 → 界面字段
     * @param wfFieldAssistField 核销字段 → 本次核销数界面字段
     */
    public TableValueSetter createTableValueSetter(List<String> formFields, Map<String, String> billFormFieldMap,
            Map<String, String> wfFieldAssistField, int maxShowSize) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // The main-field config is "path@@method", e.g. "amount@@B" gives mainFields[0] = "amount"
        // and method B (formula); a value with no "@@" falls back to method A (plain field).
        String[] mainFields = wfMainField.split("@@");
        String valueMethod = mainFields.length > 1 ? mainFields[1] : "A";
        Long typeEntryId = Long.valueOf(writeOffTypeEntryId);
        // Either "id" when the main field sits on the bill header, or an entry-qualified key; the
        // query is ordered by it and the snapshot lookup is keyed by it.
        String idKey = WfManualUtil.getEntryKey(entityNumber, wfMainField, typeEntryId);
        Set<String> rowEntities = getRowEntities(entityType, idKey);
        // 单据字段 → 查询字段（只取单据头及主字段所在分录的字段）
        Map<String, String> queryFields = new HashMap<>(16);
        Set<String> selects = new LinkedHashSet<>(16);
        List<String> fields = new ArrayList<>(formFields);
        fields.addAll(wfFieldAssistField.keySet());
        for (String field : fields) {
            String queryField = WfManualUtil.getQueryField(entityType, field);
            // Only fields whose parent entity is the header or an entry on the main field's entry
            // chain are queried; fields of other entries are left out of queryFields and never
            // reach the grid.
            if (queryField != null && rowEntities.contains(entityType.getAllFields().get(field).getParent().getName())) {
                queryFields.put(field, queryField);
                selects.add(queryField);
            }
        }
        IWriteOffMainFieldCalPlugin mainFieldCal = null;
        String expression = null;
        // Each method adds its own inputs to the select list: formula variables for B, the
        // plugin's declared fields for C, or the main field itself for A.
        if ("B".equals(valueMethod)) {
            expression = ConditionHelper.parseCondtion(mainFields[0]).getExpression();
            selects.addAll(WfManualUtil.getExpressionField(entityNumber, wfMainField));
        } else if ("C".equals(valueMethod)) {
            mainFieldCal = WfPluginExtFactory.getWfMainFiledPlugin(mainFields[0], typeEntryId);
            selects.addAll(WfManualUtil.changeField(mainFieldCal.calNeedFields()));
        } else {
            selects.add(WfManualUtil.changeField(mainFields[0]));
        }
        // Must run before idKey and id are added and before the select string is joined, because
        // it also appends the condition variables' query fields to selects.
        Map<String, Map<String, String>> conditions = getHighConditions(entityType, selects);
        selects.add(idKey);
        selects.add("id");
        QFilter[] filters = billFilters.stream().filter(Objects::nonNull).toArray(QFilter[]::new);
        // With advanced conditions the rows are filtered in memory, so the query is unlimited (-1)
        // and the loop below caps the result. For example, maxShowSize 500 with a condition
        // fetches all rows and keeps the first 500 that pass. Without conditions the database
        // limits the result directly.
        int top = conditions.isEmpty() ? maxShowSize : -1;
        List<Row> rows = new ArrayList<>(16);
        List<Object> billIds = new ArrayList<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), entityNumber,
                String.join(",", selects), filters, idKey, top)) {
            for (Row row : dataSet) {
                // A maxShowSize of zero or less leaves the in-memory loop uncapped.
                if (maxShowSize > 0 && rows.size() >= maxShowSize) {
                    break;
                }
                if (checkHighConditions(row, conditions)) {
                    rows.add(row);
                    // One bill id is collected per kept row, so a bill with several kept entries
                    // appears several times; the list feeds the snapshot load below.
                    billIds.add(row.get("id"));
                }
            }
        }
        log.info(curEntryKey + "(" + entityNumber + ")查询行数:" + rows.size());
        WFSnapshotContext snapshot = new WFSnapshotContext(null);
        // The snapshot is loaded once for all collected bills, before the per-row loop reads from
        // it.
        snapshot.loadSnapShootMap(billIds, entityNumber);
        // Snapshot amounts are keyed by the main-field string, or by the plugin's class name when
        // the value comes from a plugin.
        String snapFieldKey = mainFieldCal == null ? mainFields[0] : mainFieldCal.getClass().getName();
        // " " marks a header-level lookup; otherwise the entry key before the first dot identifies
        // the entry.
        String entrySign = "id".equals(idKey) ? " " : idKey.split("\\.")[0];
        // For a plain field the value goes to the form field named by the last segment of its
        // path; formula and plugin values go to curwfdata.
        String mainFormField = "A".equals(valueMethod) ? DynamicObjectUtil.getLastKey(mainFields[0]) : CUR_WF_DATA;
        Map<String, List<Object>> columns = new LinkedHashMap<>(16);
        for (Row row : rows) {
            Long billId = row.getLong("id");
            Long entryId = row.getLong(idKey);
            // Net value = computed value minus the snapshot amount, e.g. a computed 100 with 30
            // already in the snapshot shows 70.
            BigDecimal mainValue = calMainValue(row, valueMethod, mainFields[0], expression, mainFieldCal)
                .subtract(snapshot.getSnapShotValue(snapFieldKey, billId, entityNumber, entryId, entrySign));
            Map<String, Object> values = new LinkedHashMap<>(16);
            for (String field : formFields) {
                if (queryFields.containsKey(field)) {
                    values.put(billFormFieldMap.get(field), row.get(queryFields.get(field)));
                }
            }
            // billFormFieldMap may have no mapping for these keys; the resulting null keys are
            // removed further down.
            values.put(billFormFieldMap.get(BILL_ENTRY_ID), entryId);
            values.put(billFormFieldMap.get(mainFormField), mainValue);
            for (Map.Entry<String, String> assist : wfFieldAssistField.entrySet()) {
                // An assist field tied to the main form field gets the same net value rather than
                // a raw query value.
                if (mainFormField.equals(assist.getKey())) {
                    values.put(assist.getValue(), mainValue);
                } else if (queryFields.containsKey(assist.getKey())) {
                    values.put(assist.getValue(), row.get(queryFields.get(assist.getKey())));
                }
            }
            // Drops the entry for bill fields that have no form field mapping, so they never
            // become a column.
            values.remove(null);
            // Every row produces the same set of keys, because they depend only on queryFields and
            // the maps, so the column lists stay aligned by row index.
            values.forEach((key, value) -> columns.computeIfAbsent(key, k -> new ArrayList<>(rows.size())).add(value));
        }
        TableValueSetter setter = new TableValueSetter();
        columns.forEach((key, value) -> setter.addField(key, value.toArray()));
        return setter;
    }

    /**
     * 行所在实体：单据头、主字段所在分录及其上级分录
     */
    private static Set<String> getRowEntities(MainEntityType entityType, String idKey) {
        Set<String> entities = new HashSet<>(4);
        entities.add(entityType.getName());
        // A header-level idKey has no entry. Otherwise the loop walks from the main field's entry
        // up through parent entries and stops at the main entity, which is not an EntryType, e.g.
        // sub-entry → entry → bill.
        IDataEntityType entry = "id".equals(idKey) ? null : entityType.getAllEntities().get(idKey.split("\\.")[0]);
        while (entry instanceof EntryType) {
            entities.add(entry.getName());
            entry = entry.getParent();
        }
        return entities;
    }

    /**
     * 单据条件、参与方条件中的高级条件公式 → 公式变量 → 查询字段（并加入查询字段）
     */
    private Map<String, Map<String, String>> getHighConditions(MainEntityType entityType, Set<String> selects) {
        Map<String, Map<String, String>> conditions = new LinkedHashMap<>(2);
        // The bill filter is checked first, then the participant filter; the LinkedHashMap keeps
        // that order.
        for (String condition : new String[] {wfCfgFilter, wfCfgCFilter}) {
            if (StringUtils.isBlank(condition)) {
                continue;
            }
            String expression = ConditionHelper.parseCondtion(condition).getExpression();
            if (StringUtils.isBlank(expression)) {
                continue;
            }
            Map<String, String> vars = new HashMap<>(8);
            // Variables whose last path segment has no query field are left out of vars, so no
            // parameter is passed for them when the formula is evaluated.
            for (String var : new BOSExpression(expression).getVars()) {
                String queryField = WfManualUtil.getQueryField(entityType, DynamicObjectUtil.getLastKey(var));
                if (queryField != null) {
                    vars.put(var, queryField);
                    selects.add(queryField);
                }
            }
            // Keyed by expression text, so two identical expressions collapse into one condition.
            conditions.put(expression, vars);
        }
        return conditions;
    }

    /**
     * A row passes only if every condition's formula returns Boolean.TRUE; false, null or any
     * other result rejects the row, and an empty map accepts every row.
     */
    private static boolean checkHighConditions(Row row, Map<String, Map<String, String>> conditions) {
        for (Map.Entry<String, Map<String, String>> condition : conditions.entrySet()) {
            Map<String, Object> params = new HashMap<>(8);
            condition.getValue().forEach((var, queryField) -> params.put(var, row.get(queryField)));
            if (!Boolean.TRUE.equals(FormulaEngine.execExcelFormula(condition.getKey(), params))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Formula arguments are named by each field's last path segment but read from the row by the
     * full path. A null result becomes zero, and any other non-BigDecimal value is converted
     * through its toString, e.g. Integer 5 becomes 5. Text that is not numeric throws
     * NumberFormatException.
     */
    private BigDecimal calMainValue(Row row, String valueMethod, String mainField, String expression,
            IWriteOffMainFieldCalPlugin mainFieldCal) {
        Object value;
        if ("B".equals(valueMethod)) {
            Map<String, Object> args = new HashMap<>(16);
            for (String field : WfManualUtil.getExpressionField(entityNumber, wfMainField)) {
                args.put(DynamicObjectUtil.getLastKey(field), row.get(field));
            }
            value = FormulaEngine.execExcelFormula(expression, args);
        } else if ("C".equals(valueMethod)) {
            value = mainFieldCal.wfManualmainFieldCal(row);
        } else {
            value = row.get(WfManualUtil.changeField(mainField));
        }
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}
