/*
 * Builds the write-off objects for a manual write-off group in two stages. It first queries only
 * bill ids and main-key values using the group's filters, then loads the full bill data through
 * the injected data source and keeps only the objects that pass several checks. setFilter must run
 * before either initWriteOffObject, because both read the filter list and the size limit it sets.
 * One init path serves share-rule matching, adding the numerator's condition filters and building
 * sub-share objects. The other serves manual initialization, loads snapshot data, and can override
 * each object's logical write-off number from curMainFieldValueMap.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.NumeratorConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.WFSnapshotContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.BillDataSource;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.manager.WriteOffObjectManager;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffGroupHelper;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;

/**
 * Manual write-off group that carries the scheme config, match filters, row limit and bill data
 * source that the two init paths need.
 */
public class WriteOffManualGroup extends WriteOffBillGroup {
    /**
     * 方案配置
     */
    private SchemeConfig schemeConfig;

    /**
     * 匹配过滤条件
     */
    private List<IWFFilter> filter;

    /**
     * 最大处理单据数
     */
    private int maxHandleBillSize = 5000;

    /**
     * 单据数据来源（数据提供实现）
     */
    private BillDataSource billDataSource;

    /**
     * 用于手动初始化表单金额字段修改后的重新匹配核销
     */
    private Map<Object,BigDecimal> curMainFieldValueMap = null;

    /**
     * setSchemeConfig is private, so this factory is the only way for outside code to attach a
     * scheme config and a data source in one step.
     */
    public static WriteOffManualGroup build(WriteOffTypeConfig typeConfig, WriteOffBillConfig billConfig, SchemeConfig schemeConfig,BillDataSource billDataSource) {

        WriteOffManualGroup writeOffGroup = new WriteOffManualGroup(typeConfig,billConfig);
        writeOffGroup.setSchemeConfig(schemeConfig);
        writeOffGroup.setBillDataSource(billDataSource);
        return writeOffGroup;
    }

    public WriteOffManualGroup(WriteOffTypeConfig typeConfig, WriteOffBillConfig billTypeConfig){
        super(typeConfig,billTypeConfig);
    }

    public SchemeConfig getSchemeConfig() {
        return schemeConfig;
    }

    private void setSchemeConfig(SchemeConfig schemeConfig) {
        this.schemeConfig = schemeConfig;
    }

    public List<IWFFilter> getFilter() {
        return filter;
    }

    /**
     * The limit replaces the default of 5000 and is checked with >= against the count of distinct
     * main keys, so a limit of 1 rejects any non-empty result.
     */
    public void setFilter(List<IWFFilter> billFilter,int maxHandleSize) {
        this.filter = billFilter;
        maxHandleBillSize = maxHandleSize;
    }

    /**
     * 份摊规则匹配使用，获取当前类是的流程、核销对象
     *
     * @param shareRuleBillConfig
     */
    public void initWriteOffObject(ShareRuleBillConfig shareRuleBillConfig) {
        WriteOffBillConfig billTypeConfig = this.getBillTypeConfig();

        String entityName = billTypeConfig.getBillType();

        NumeratorConfig numerator = shareRuleBillConfig.getNumerator();
        String wfCalcFieldIdName = numerator.getWfFieldInfo().getWfCalcFieldIdName();
        //构建主业务键查询字段
        String selectField = "id" + ("id".equals(wfCalcFieldIdName) ? "" : ("," + wfCalcFieldIdName));

        // ids collects bill primary keys for the second query. wfMainKey collects distinct
        // main-key values, which are used for the size checks and to keep only objects whose
        // write-off pk is among them.
        Set<Object> ids = new HashSet<>(128);
        Set<Object> wfMainKey = new HashSet<>(128);

        //合并份摊自定义分组过滤条件
        List<IWFFilter> subfilters =new ArrayList<>(16);
        // Both lists are merged so the id query applies the group's filters and the numerator's
        // condition filters together.
        subfilters.addAll(this.filter);
        subfilters.addAll(numerator.getWfConditionFilters());

        // Only the id and main-key columns are read here, so the limit checks run before the
        // heavier bill load. The DataSet is closed by try-with-resources.
        try (DataSet idDataSet = QueryServiceHelper.queryDataSet("manualGroup",entityName,selectField, IWFFilter.toQFilters(subfilters),"")) {
            for (Row row : idDataSet) {
                ids.add(row.get("id"));
                wfMainKey.add(row.get(wfCalcFieldIdName));
            }
        }

        // When no main key matches, share-rule init stops with an error instead of leaving the
        // group empty.
        if (wfMainKey.isEmpty()) {
            throw new KDBizException(EngineLang.mainBillNotExist());
        }

        // Example: with a limit of 5000, a query that yields exactly 5000 distinct main keys
        // already fails.
        if (wfMainKey.size() >= maxHandleBillSize) {
            throw new KDBizException(EngineLang.overMaxHandleBillSize(maxHandleBillSize));
        }
        // The bill load is narrowed to the collected ids, so it covers the same bills as the id
        // query.
        QFilter queryFilter = new QFilter("id", "in", ids);

        //查询单据数据
        DynamicObjectCollection billDynamics = billDataSource.queryBillData(entityName, numerator.getWfFieldInfo().getMainFieldCalClass().mainFieldEntry(), queryFilter);

        List<WriteOffObject> writeOffObjects = new ArrayList<>(16);
        for (DynamicObject billDynamic : billDynamics) {
            // One bill can yield several sub-share objects. Each is kept only if its pk is a
            // queried main key, its current write-off amount is not zero and the bill config's
            // high-condition check passes.
            List<WriteOffObject> writeOffObjectList = WriteOffGroupHelper.buildSubShareObjects(this.getTypeConfig(),billTypeConfig,shareRuleBillConfig,billDynamic);
            for (WriteOffObject writeOffObject : writeOffObjectList) {
                if (wfMainKey.contains(writeOffObject.getWriteOffObjectPk()) && !writeOffObject.isCurWriteOffZero() && billTypeConfig.checkHighCondtion(writeOffObject)) {
                    writeOffObjects.add(writeOffObject);
                }
            }
        }

        //保留数据关系
        this.getWriteOffObjects().clear();
        // The inherited list is cleared first, so a repeat call replaces the objects instead of
        // appending to them.
        this.getWriteOffObjects().addAll(writeOffObjects);
    }

    /**
     * 手动初始化处理
     *
     * @param isSingle
     */
    public void initWriteOffObject(Boolean isSingle) {
        WriteOffBillConfig billTypeConfig = this.getBillTypeConfig();
        // Runs only when the group has no objects yet and a write-off column config exists.
        // Otherwise the call does nothing, so a later call keeps the earlier result.
        if (getWriteOffObjects().isEmpty() && billTypeConfig.getWriteOffColumnConfig()!=null) {
            String entityName = billTypeConfig.getBillType();

            String wfCalcFieldIdName = billTypeConfig.getWfCalcFieldIdName();
            //构建主业务键查询字段
            String selectField = "id" + ("id".equals(wfCalcFieldIdName) ? "" : ("," + wfCalcFieldIdName));

            Set<Object> ids = new HashSet<>(128);
            Set<Object> wfMainKey = new HashSet<>(128);
            try (DataSet idDataSet = QueryServiceHelper.queryDataSet("manualGroup",entityName,selectField, IWFFilter.toQFilters(filter),"")) {
                for (Row row : idDataSet) {
                    ids.add(row.get("id"));
                    wfMainKey.add(row.get(wfCalcFieldIdName));
                }
            }


            // With isSingle true an empty result is allowed, and the group then simply ends with
            // no objects.
            if (wfMainKey.isEmpty() && !isSingle) {
                throw new KDBizException(EngineLang.mainBillNotExist());
            }

            if (wfMainKey.size() >= maxHandleBillSize) {
                throw new KDBizException(EngineLang.overMaxHandleBillSize(maxHandleBillSize));
            }

            // Snapshot data for all queried ids is loaded once, then passed into every object
            // build below.
            WFSnapshotContext snapshotContext = new WFSnapshotContext(this.getTypeConfig());
            snapshotContext.loadSnapShootMap(new ArrayList<>(ids),entityName);
            QFilter queryFilter = new QFilter("id", "in", ids);

            //查询单据数据
            DynamicObjectCollection billDynamics = billDataSource.queryBillData(entityName, this.getBillTypeConfig().getMainFieldEntry(), queryFilter);

            List<WriteOffObject> writeOffObjects = new ArrayList<>(16);
            for (DynamicObject billDynamic : billDynamics) {
                List<WriteOffObject> writeOffObjectList = WriteOffGroupHelper.buildWriteOffObjects(this.getTypeConfig(),billTypeConfig,billDynamic,snapshotContext);
                for (WriteOffObject writeOffObject : writeOffObjectList) {
                    // Kept objects need a main-key pk, a non-zero current amount and an unfinished
                    // write-off. Their write-off number must also differ from zero, and compareTo
                    // is used so 0.00 counts as zero too.
                    if (wfMainKey.contains(writeOffObject.getWriteOffObjectPk()) && !writeOffObject.isCurWriteOffZero()
                            && !writeOffObject.isWfComplete()
                            && writeOffObject.getWriteOffNumber().compareTo(BigDecimal.ZERO)!=0) {
                        // When an amount map is set, it decides inclusion in place of the
                        // high-condition check. Example: pk 1001 mapped to 30 is kept with 30 as
                        // its logical write-off number, while pk 1001 mapped to 0 or missing is
                        // dropped.
                        if (curMainFieldValueMap != null){
                            Object pk = writeOffObject.getWriteOffObjectBase().getPkValue();
                            BigDecimal curMainFieldValue = curMainFieldValueMap.get(pk);

                            if (curMainFieldValue != null && BigDecimal.ZERO.compareTo(curMainFieldValue)!=0){
                                WriteOffObjectManager.setManualInitLogicWriteOffNumber(writeOffObject.getWriteOffObjectBase(),curMainFieldValue);
                                writeOffObjects.add(writeOffObject);
                            }
                        }else if (billTypeConfig.checkHighCondtion(writeOffObject)){
                            writeOffObjects.add(writeOffObject);
                        }
                    }
                }
            }

            //保留数据关系
            this.getWriteOffObjects().clear();
            // The inherited list is replaced, not appended to.
            this.getWriteOffObjects().addAll(writeOffObjects);
        }
    }

    public Map<Object, BigDecimal> getCurMainFieldValueMap() {
        return curMainFieldValueMap;
    }

    /**
     * Set this before initWriteOffObject(Boolean) to re-match using edited amounts. A null map
     * brings back the normal high-condition filter.
     */
    public void setCurMainFieldValueMap(Map<Object, BigDecimal> curMainFieldValueMap) {
        this.curMainFieldValueMap = curMainFieldValueMap;
    }

    public void setBillDataSource(BillDataSource billDataSource) {
        this.billDataSource = billDataSource;
    }
}
