/*
 * Lets a user pick a bill entity and a filter, lists each matching bill entry's stored write-off
 * quantities next to totals summed from a write-off record entity, and builds UPDATE statements
 * that set the stored values to those totals. Choosing write-off type A or B writes query paths
 * into model fields. queryData and buildRecordDataSet read those paths to build their queries and
 * fill the entryentity grid. genSql reads the same paths plus the selected grid rows to produce
 * SQL, so a query must run before SQL is generated. Hyperlinks and the checkrecord operation open
 * the source bill or its filtered record list.
 */
package kd.mpscmm.mscommon.writeoff.form.validate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.PageShowHelper;
import kd.mpscmm.mscommon.writeoff.common.util.FilterGridControlUtils;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.form.AbstractWfFormPlugin;

/**
 * @Description 核销数据修复
 */
public class WriteOffDataFixForm extends AbstractWfFormPlugin implements HyperLinkClickListener {
    /**
     *
     *
     * <pre>
     *     查询字段,查询时去掉 key 后缀作为别名.
     *   - wfqty              =>   wfqtykey
     *   - wfbaseqty          =>   wfbaseqtykey
     *   - unwfqty            =>   unwfqtykey
     *   - unwfbaseqty        =>   unwfbaseqtykey
     * </pre>
     */
    private static final String[] QUERY_FIELDS = new String[]{"wfqtykey", "wfbaseqtykey", "unwfqtykey", "unwfbaseqtykey"};

    /**
     * Routes hyperlink clicks on the entryentity grid to hyperLinkClick, and clicks on the query
     * and gensql buttons to click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ((AbstractGrid) this.getControl("entryentity")).addHyperClickListener(this);
        this.addClickListeners(new String[]{"query", "gensql"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "billobj":
                changeBill(e);
                break;
            case "writeofftype":
                changeWriteOffType(e);
            default:

        }
    }

    /**
     * Types A and B each write the same eight fields: four bill-entry quantity paths, read by
     * transToQueryField and genSql; the record entity name; and three record-side paths, read by
     * buildRecordDataSet. Any other value leaves the earlier paths unchanged.
     */
    private void changeWriteOffType(PropertyChangedArgs e) {
        Object newValue = e.getChangeSet()[0].getNewValue();
        IDataModel model = this.getModel();
        if ("A".equals(newValue)) {
            model.setValue("wfqtykey", "billentry.entrustverifyqty");
            model.setValue("wfbaseqtykey", "billentry.entrustverifybaseqty");
            model.setValue("unwfqtykey", "billentry.entrustunverifyqty");
            model.setValue("unwfbaseqtykey", "billentry.entrustunverifybaseqty");
            model.setValue("writeoffrecordentity", "sm_wfrecord");
            model.setValue("entryidkey", "entry.billentryid");
            model.setValue("verifyqtykey", "entry.verifyqty");
            model.setValue("verifybaseqtykey", "entry.qty");
        } else if ("B".equals(newValue)) {
            model.setValue("wfqtykey", "billentry.verifyqty");
            model.setValue("wfbaseqtykey", "billentry.verifybaseqty");
            model.setValue("unwfqtykey", "billentry.unverifyqty");
            model.setValue("unwfbaseqtykey", "billentry.unverifybaseqty");
            model.setValue("writeoffrecordentity", "ar_verifyrecord");
            model.setValue("entryidkey", "billentryid");
            model.setValue("verifyqtykey", "verifyqty");
            model.setValue("verifybaseqtykey", "verifybaseqty");
        }
    }

    /**
     * Rebinds the filter grid to the chosen entity's filterable columns, or disables it when the
     * bill is cleared; the old condition is always wiped first so it cannot refer to another
     * entity's fields.
     */
    private void changeBill(PropertyChangedArgs e) {

        // 获取表单实体
        DynamicObject bill = (DynamicObject) this.getModel().getValue("billobj");

        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("billobjfilter");

        // 将过滤栏的内容清空
        filterGrid.SetValue(new FilterCondition());

        // 当单据实体为null时，设置过滤栏不可编辑
        if (bill != null) {

            // 实体编码
            String entityNumber = bill.getString("number");

            // 根据实体编码获取实体元数据
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);

            // 新建工具类
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> filterColumns = helper.getFilterColumns(mainEntityType, false);
            filterGrid.setEntityNumber(mainEntityType.getName());
            filterGrid.setFilterColumns(filterColumns);
            this.getView().setEnable(Boolean.TRUE, new String[]{"billobjfilter"});
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[]{"billobjfilter"});
        }

        // Refreshes the filter control so the new columns and enabled state reach the client.
        getView().updateView("billobjfilter");
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        switch (key) {
            case "query":
                queryData();
                break;

            case "gensql":
                genSql();
                break;

            default:

        }
    }

    /**
     * Runs in two steps: first it collects the entry ids that match the user's filter, then it
     * queries those entries with the configured quantity paths and left-joins the per-entry record
     * totals before replacing the grid rows.
     */
    private void queryData() {
        DynamicObject billObj = (DynamicObject) getValue("billobj");
        if (billObj == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择单据对象。", "WriteOffDataFixForm_0",
                    "mpscmm-mscommon-writeoff"));
            return;
        }
        String billentity = billObj.getString("number");
        String filterTextByControl = FilterGridControlUtils.getFilterTextByControl((FilterGrid) this.getView().getControl("billobjfilter"));
        QFilter filterTextToQfilter = FilterGridControlUtils.filterTextToQfilter(billentity, filterTextByControl);
        // When no QFilter is produced, an exception is thrown so the id query does not run against
        // the whole entity.
        if (filterTextToQfilter == null) {
            throw new KDBizException("please config filter.");
        }

        // The set removes duplicate entry ids before they feed both "in" filters.
        Set<Long> entryIds = new HashSet<>(16);
        DataSet entryIdDs = QueryServiceHelper.queryDataSet("WriteOffDataFixForm.queryBillIds", billentity,
                "billentry.id as id",
                filterTextToQfilter.toArray(), "");
        for (Row row : entryIdDs) {
            entryIds.add(row.getLong("id"));
        }
        entryIdDs.close();
        // For example, if wfqtykey holds billentry.verifyqty, this adds ",billentry.verifyqty as
        // wfqty", so the result columns are always named wfqty, wfbaseqty, unwfqty and
        // unwfbaseqty.
        String queryFieldStr = transToQueryField(QUERY_FIELDS);

        // The select becomes "id,billno,billentry.id ,billentry.seq as seq ,billentry.qty as qty
        // ,billentry.baseqty as baseqty" followed by the four configured quantity columns.
        DataSet billInfos = QueryServiceHelper.queryDataSet("WriteOffDataFixForm.queryBillData", billentity,
                "id,billno,billentry.id" + buildSelectField("billentry", "seq", "qty", "baseqty") + queryFieldStr,
                new QFilter("billentry.id", "in", entryIds).toArray(), null);

        DataSet recordInfos = buildRecordDataSet(entryIds);
        // A left join keeps entries that have no write-off record; for those rows verifyqty and
        // verifybaseqty come back null.
        DataSet resultDataSet = billInfos.leftJoin(recordInfos)
                .on("billentry.id", "billentryid")
                .select(billInfos.getRowMeta().getFieldNames(),
                        new String[]{"verifyqty", "verifybaseqty"})
                .finish();

        // Old rows are deleted so the grid shows only the current query's result.
        this.getModel().deleteEntryData("entryentity");
        TableValueSetter vs = new TableValueSetter();
        int rowIndex = 0;
        for (Row row : resultDataSet) {
            vs.set("billno", row.get("billno"), rowIndex);
            vs.set("billid", row.get("id"), rowIndex);
            vs.set("entryseq", row.get("seq"), rowIndex);
            vs.set("entryid", row.get("billentry.id"), rowIndex);
            vs.set("qty", row.get("qty"), rowIndex);
            vs.set("baseqty", row.get("baseqty"), rowIndex);
            vs.set("wfqty", row.get("wfqty"), rowIndex);
            vs.set("wfbaseqty", row.get("wfbaseqty"), rowIndex);
            vs.set("unwfqty", row.get("unwfqty"), rowIndex);
            vs.set("unwfbaseqty", row.get("unwfbaseqty"), rowIndex);
            vs.set("verifyqty", row.get("verifyqty"), rowIndex);
            vs.set("baseverifyqty", row.get("verifybaseqty"), rowIndex);
            rowIndex++;
        }
        // The joined set is closed before its two inputs.
        resultDataSet.close();
        recordInfos.close();
        billInfos.close();
        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity", vs);
        getView().updateView("entryentity");
    }

    /**
     * Queries the record entity with aliases entryid, verifyqty and verifybaseqty. For type B it
     * adds the sub-entry rows. It then groups by entryid, sums both quantities and renames entryid
     * to billentryid for the join in queryData. For example, two records of 3 and 5 on one entry
     * give a verifyqty of 8.
     */
    private DataSet buildRecordDataSet(Set<Long> entryIds) {
        String recordEntity = getStrValue("writeoffrecordentity");
        String entryIdKey = getStrValue("entryidkey");
        // Stripping "key" turns the three field names into the aliases entryid, verifyqty and
        // verifybaseqty; for type B this yields ",billentryid as entryid,verifyqty as
        // verifyqty,verifybaseqty as verifybaseqty".
        String verifyqtyField = transToQueryField(new String[]{"entryidkey", "verifyqtykey", "verifybaseqtykey"});
        DataSet recordInfos = QueryServiceHelper.queryDataSet("WriteOffDataFixForm.queryRecordData", recordEntity,
                "id as wfrecordid" + verifyqtyField,
                new QFilter(entryIdKey, "in", entryIds).toArray(), null);

        // For type B, an entry id can also sit on the record's sub-entry. This query selects the
        // same four columns in the same order, so the union can stack its rows under the main
        // ones.
        if ("B".equals(getStrValue("writeofftype"))) {
            DataSet subRecordInfos = QueryServiceHelper.queryDataSet("WriteOffDataFixForm.querySubRecordData", recordEntity,
                    "id as wfrecordid, entry.e_billentryid as entryidkey " +
                            ", entry.e_verifyqty as verifyqtykey, entry.e_verifybaseqty as verifybaseqtykey",
                    new QFilter("entry.e_billentryid", "in", entryIds).toArray(), null);
            recordInfos = recordInfos.union(subRecordInfos);
        }

        // 按单据行汇总
        return recordInfos.groupBy(new String[]{"entryid"}).sum("verifyqty").sum("verifybaseqty").finish()
                .select("entryid as billentryid, verifyqty, verifybaseqty");
    }

    /**
     * Builds a select fragment with a leading comma so it can be appended after other columns.
     * Each field name's model value is the path, and the name with every "key" removed is the
     * alias; for example, "verifybaseqtykey" becomes "verifybaseqty".
     */
    private String transToQueryField(String[] queryFields) {
        StringBuilder str = new StringBuilder();
        for (String field : queryFields) {
            str.append(String.format(",%s as %s", getValue(field), field.replace("key", "")));
        }
        return str.toString();
    }

    /**
     * Maps the four configured bill paths to physical columns and groups them by table alias. It
     * then emits one UPDATE per table for each selected grid row and shows all the statements in a
     * modal text form. Values come from getFieldValue, which works from the grid rows and not from
     * the database.
     */
    private void genSql() {
        String entityNumber = ((DynamicObject) getValue("billobj")).getString("number");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);

        String[] fieldKeys = QUERY_FIELDS;
        Map<String, List<IDataEntityProperty>> tableToProps = new HashMap<>(16);
        Map<String, String> dbFieldToField = new HashMap<>(16);
        for (String fieldKey : fieldKeys) {
            // Only the last path segment is looked up on the entity; for example,
            // "billentry.unverifyqty" becomes "unverifyqty".
            String[] split = ((String) this.getModel().getValue(fieldKey)).split("\\.");
            String propKey = split[split.length - 1];
            IDataEntityProperty prop = entityType.findProperty(propKey);
            // Properties stored in a split table group live in a table whose alias carries a "_"
            // plus group suffix, so they get their own UPDATE.
            String tableAlias = prop.getParent().getAlias();
            String tableGroup = prop.getTableGroup();
            if (StringUtils.isNotEmpty(tableGroup)) {
                tableAlias = tableAlias + "_" + tableGroup;
            }
            MapUtils.mapGetListValue(tableToProps, tableAlias).add(prop);
            // Maps each column alias back to the stripped grid field name (wfqty, unwfqty, …),
            // which getFieldValue switches on.
            dbFieldToField.put(prop.getAlias(), fieldKey.replace("key", ""));
        }

        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();

        // The capacity is only a sizing hint; the list grows to tables times selected rows.
        List<String> sqls = new ArrayList<>(selectRows.length);

        for (Map.Entry<String, List<IDataEntityProperty>> tableInfos : tableToProps.entrySet()) {
            List<IDataEntityProperty> props = tableInfos.getValue();
            StringBuilder str = new StringBuilder();
            str.append("update ");
            str.append(tableInfos.getKey());
            str.append(" set ");
            // Joins the columns with commas, giving a template such as "update <table> set <col1>
            // = %s,<col2> = %s where fentryid = %s;".
            boolean isBegin = true;
            for (IDataEntityProperty prop : props) {
                if (!isBegin) {
                    str.append(",");
                }
                str.append(prop.getAlias());
                str.append(" = %s");
                if (isBegin) {
                    isBegin = false;
                }
            }
            str.append(" where fentryid = %s;");
            String sqlTemplate = str.toString();

            for (int i : selectRows) {
                // There is one slot per column in the same order as the template's placeholders,
                // plus a last slot for the row's entry id in the where clause.
                Object[] sqlValue = new Object[props.size() + 1];
                int j = 0;
                for (IDataEntityProperty prop : props) {
                    sqlValue[j] = getFieldValue(dbFieldToField.get(prop.getAlias()), i);
                    j++;
                }
                sqlValue[j] = this.getModel().getValue("entryid", i);
                sqls.add(String.format(sqlTemplate, sqlValue));
            }
        }

        // The statements are passed to the bos_multitext form through the "params" custom
        // parameter for the user to copy.
        FormShowParameter textShow = new FormShowParameter();
        textShow.setFormId("bos_multitext");
        textShow.getCustomParams().put("params", sqls);
        textShow.setCaption("Fix SQL");
        textShow.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(textShow);
    }

    /**
     * Derives the target value from the grid row. Not-written-off quantities are the quantity
     * minus the record total, and written-off quantities are the record total. For example, qty 10
     * and verifyqty 4 give unwfqty "6". stripTrailingZeros with toPlainString turns 6.000 into "6"
     * with no exponent. Any other key yields "0".
     */
    private Object getFieldValue(String key, int i) {
        BigDecimal value = BigDecimal.ZERO;
        if ("unwfqty".equals(key)) {
            value = ((BigDecimal) this.getModel().getValue("qty", i)).subtract((BigDecimal) this.getModel().getValue("verifyqty", i));
        } else if ("unwfbaseqty".equals(key)) {
            value = ((BigDecimal) this.getModel().getValue("baseqty", i)).subtract((BigDecimal) this.getModel().getValue("baseverifyqty", i));
        } else if ("wfqty".equals(key)) {
            value = (BigDecimal) this.getModel().getValue("verifyqty", i);
        } else if ("wfbaseqty".equals(key)) {
            value = (BigDecimal) this.getModel().getValue("baseverifyqty", i);
        }
        return value.stripTrailingZeros().toPlainString();
    }

    /**
     * A billno link opens the source bill, and a baseverifyqty link opens the records summed into
     * that row.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String fieldName = e.getFieldName();
        if ("billno".equals(fieldName)) {
            showBillInfo(e.getRowIndex());
        } else if ("baseverifyqty".equals(fieldName)) {
            showRecordListInfo(e.getRowIndex());
        }
    }

    /**
     * Opens a list of the configured record entity, limited to records tied to this row's entry
     * id.
     */
    private void showRecordListInfo(int i) {
        String recordEntity = getStrValue("writeoffrecordentity");
        String entryIdKey = getStrValue("entryidkey");
        Object entryId = this.getModel().getValue("entryid", i);
        // B业务的核销记录中，单据行id可能在父实体上，也可能在子分录上，需同时按两者过滤
        QFilter entryFilter = null;
        if ("B".equals(getStrValue("writeofftype"))) {
            entryFilter = new QFilter(entryIdKey, "=", entryId).or("entry.e_billentryid", "=", entryId);
        } else {
            entryFilter = new QFilter(entryIdKey, "=", entryId);
        }
        ListShowParameter baseDataListParam = PageShowHelper.getBaseDataListParam(recordEntity, entryFilter);
        this.getView().showForm(baseDataListParam);
    }

    /**
     * The checkrecord operation uses the grid's focused row, not a hyperlink row.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("checkrecord".equals(e.getOperateKey())) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            showRecordListInfo(rowIndex);
        }
    }

    /**
     * Opens the bill in the entity still selected in billobj, using the bill id stored on the row.
     */
    private void showBillInfo(int rowIndex) {
        Object billid = this.getModel().getValue("billid", rowIndex);
        String billentity = ((DynamicObject) getValue("billobj")).getString("number");
        PageShowHelper.showBillEdit(this.getView(), billentity, billid);
    }

    /**
     * Builds aliased entry columns with a leading separator; for example, ("billentry", "seq")
     * gives " ,billentry.seq as seq".
     */
    private String buildSelectField(String entryKey, String... fieldKey) {
        StringBuilder builder = new StringBuilder();
        for (String field : fieldKey) {
            builder.append(String.format(" ,%s.%s as %s", entryKey, field, field));
        }
        return builder.toString();
    }
}
