/*
 * Runs a three-way write-off that matches export declarations (tdm_export_declaration) against
 * rim_inv_special and sim_vatinvoice invoices and turns each matched set into a write-off record
 * bill. execute chooses between two modes. In whole-bill mode it checks the declarations and
 * groups the queues with the inherited wfRecordGroup. In quantity mode it groups every queue by
 * unit name, matches groups that share a unit first, then mixes the leftovers, converting invoice
 * quantities into the declaration's unit with rates from TaxcWriteOffUtil. Throughout, queue lists
 * use position 0 for declarations, 1 for rim and 2 for sim. Instance fields (isMatch, isMylajZero,
 * sourceUnitCol, entrySourceUnitCol) are set in execute and read by the helpers, so execute must
 * run first.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.manager.WriteOffObjectManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl.AbstractWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * @description 出口退税核销（外贸企业）-三单匹配核销策略
 */
public class CktsThreeBillWriteOffStrategy extends AbstractWriteOffStrategy {

    private static final Log logger = LogFactory.getLog(CktsThreeBillWriteOffStrategy.class);
    /**
     * Threshold on produced record bills: once a running count reaches it, no new matching round
     * or same-unit group is started.
     */
    private static final int LIMIT_COUNT = 300;
    /**
     * Key under which the matching methods return their record count in the result map.
     */
    private static final String COUNT = "count";
    /**
     * Source-bill field path that the first write-off mapping maps to the target column
     * "entry.unit", filled by getSourceUnitCol on the quantity path.
     */
    private String sourceUnitCol = "";
    /**
     * Last dot-separated segment of sourceUnitCol. It is read from declarations as the unit id,
     * and with ".name" appended as the unit name.
     */
    private String entrySourceUnitCol = "";
    /**
     * Fixed positions of the declaration, rim and sim queues in every three-queue list handled
     * here.
     */
    private static final int exportIndex = 0;
    private static final int rimIndex = 1;
    private static final int simIndex = 2;

    /**
     * Becomes TRUE once executeMulUnit assembles a group with all three parts non-empty. execute
     * uses it to pick its error message when no record was produced.
     */
    private Boolean isMatch = Boolean.FALSE;

    /**
     * Becomes TRUE whenever pollExportEntry runs out of declarations without finding a usable one.
     * It is checked first when execute reports a zero count.
     */
    private Boolean isMylajZero = Boolean.FALSE;

    /**
     * Limits this strategy to the write-off type id HXLB_WMQY_SDPP.
     */
    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_WMQY_SDPP);
    }

    /**
     * Runs execute once per queue group. An exception from one group stops the remaining groups.
     */
    @Override
    public void batchExecute(SchemeContextConfig schemeContextConfig, List<WriteOffQueueGroup> queueGroups) {
        for (WriteOffQueueGroup queue : queueGroups) {
            this.execute(schemeContextConfig, queue.getCandidateQueues());
        }
    }

    @Override
    public void execute(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues) {
        logger.info("logflag:开始出口三单核销,整体执行");
        long startTime = System.currentTimeMillis();
        // Both flags are reset here because batchExecute reuses this instance for several groups,
        // and the values from an earlier group would otherwise change the error chosen below.
        isMatch = Boolean.FALSE;
        isMylajZero = Boolean.FALSE;
        // If any of the three queues is empty, no three-way match is possible, so the whole run is
        // refused up front.
        if (this.isCompleted(candidateQueues)) {
            throw new KDBizException(ResManager.loadKDString("没有可以核销的数据。", "CktsThreeBillWriteOffStrategy_1",
                    "mpscmm-mscommon-writeoff", new Object[0]));
        }

        // Only logs the size of each queue, plus the primary keys at debug level; the queues are
        // not changed here.
        for (int i = 0; i < candidateQueues.size(); ++i) {
            if (candidateQueues.get(i) != null) {
                if (logger.isDebugEnabled()) {
                    List<Object> collect = candidateQueues.get(i).peekAll().stream().map(item -> item.getPkValue())
                            .collect(Collectors.toList());
                    logger.debug("logflag:核销队列数据:" + JSONObject.toJSONString(collect));
                }
                logger.info("logflag:出口三单核销,第{}个队列的数据长度为{}", i, candidateQueues.get(i).size());
            }
        }

        // Decided before any polling. isWhole peeks the first element of each queue, which the
        // emptiness check above guarantees exists.
        boolean isWhole = this.isWhole(schemeContextConfig, candidateQueues);
        if (isWhole) {
            // Whole-bill mode needs every declaration to have a positive mylaj value; one bad
            // entry aborts the run.
            validExport(candidateQueues.get(exportIndex));
            // Each group returned by the inherited wfRecordGroup becomes one record bill. Its
            // "type" is looked up from the scheme's wfMode in TaxcWriteOffUtil.WF_MODEL_MAP.
            List<List<IWriteOffQueue>> writeOffQueueGroups = this.wfRecordGroup(schemeContextConfig, candidateQueues);
            WriteOffTypeContext snapShootHolder = this.getSnapShootHolder();
            for (List<IWriteOffQueue> writeOffQueueList : writeOffQueueGroups) {
                WriteOffRecordMapper recordBill = this.writeOffRecord(writeOffQueueList, null, schemeContextConfig);
                recordBill.getRecordBill().set("type",
                        TaxcWriteOffUtil.WF_MODEL_MAP.get(schemeContextConfig.getWfMode()));
                snapShootHolder.addRecordBill(recordBill);
            }
            // Whole-bill mode ends here, so the zero-count checks below apply only to quantity
            // mode.
            return;
        }
        // 非整单核销：按单位换算关系进行数量维度核销
        sourceUnitCol = getSourceUnitCol();
        // Keeps the text after the last dot. For example "entryentity.unit" gives "unit", and a
        // path without a dot is used unchanged. entrySourceUnitCol must be set before
        // executeFirstSameUnit, because splitDataByUnit reads declarations through it.
        String[] split = sourceUnitCol.split("\\.");
        this.entrySourceUnitCol = split[split.length - 1];

        Map<String, Object> result = executeFirstSameUnit(schemeContextConfig, candidateQueues, isWhole);
        long endTime = System.currentTimeMillis();
        logger.info("logflag:结束出口三单核销,整体执行,cost:{}ms", endTime - startTime);

        // A missing count is treated as zero.
        int count = (int) result.getOrDefault(COUNT, 0);
        // With no record produced, the message is chosen in a fixed order. A missing usable mylaj
        // comes first. If isMatch is set, at least one full group was assembled but none passed
        // the plugin check. Otherwise no invoice unit could be converted to a declaration unit.
        if (count == 0) {
            // 未找到合适的单位换算关系
            logger.info("logflag:核销失败，没有合适的单位换算关系或换汇成本计算超出限制。");
            if (isMylajZero) {
                throw new KDBizException(ResManager.loadKDString(
                        "核销失败，美元离岸价不能为0，请先计算出口报关单的美元离岸价。",
                        "CktsThreeBillWriteOffStrategy_2", "mpscmm-mscommon-writeoff", new Object[0]));
            }
            if (isMatch) {
                throw new KDBizException(ResManager.loadKDString(
                        "核销失败，换汇成本计算超出限制。",
                        "CktsThreeBillWriteOffStrategy_0", "mpscmm-mscommon-writeoff", new Object[0]));
            }
            throw new KDBizException(ResManager.loadKDString("核销失败，没有合适的单位换算关系。",
                    "CktsThreeBillWriteOffStrategy_7", "mpscmm-mscommon-writeoff", new Object[0]));
        }

    }

    /**
     * Only peeks, so the queue is left intact for wfRecordGroup. The first declaration whose mylaj
     * is zero or negative throws.
     */
    private void validExport(IWriteOffQueue writeOffQueue) {
        List<WriteOffObjectBase> writeOffObjectBases = writeOffQueue.peekAll();
        for (WriteOffObjectBase poll : writeOffObjectBases) {
            BigDecimal mylaj = (BigDecimal)poll.getValue("mylaj");
            if (mylaj.compareTo(BigDecimal.ZERO) <= 0) {
                throw new KDBizException(ResManager.loadKDString(
                        "美元离岸价大于0才能核销，存在不符合条件的数据，请重新选择。", "CktsThreeBillWriteOffStrategy_6",
                        "mpscmm-mscommon-writeoff", new Object[0]));
            }
        }
    }

    /**
     * 数量维度匹配，单位相同的优先核销
     */
    private Map<String, Object> executeFirstSameUnit(SchemeContextConfig schemeContextConfig,
                                                            List<IWriteOffQueue> candidateQueues, boolean isWhole) {
        // 开始计时
        long startTime = System.currentTimeMillis();
        logger.info("logflag:开始出口三单核销,执行单位相同优先核销");
        // Running total across the same-unit groups and the mixed pass, compared against
        // LIMIT_COUNT.
        int count = 0;
        Map<String, Object> result = new HashMap<>();

        // Sorting depends only on the scheme flag. This method is reached only when isWhole()
        // returned false, which can happen while the scheme flag is still set.
        for (IWriteOffQueue writeOffQueue : candidateQueues) {
            //整单需先排序
            if (schemeContextConfig.isWhole()) {
                writeOffQueue.sortByWhole();
            }
        }

        // Filled by splitDataByUnit with each declaration unit id and its unit name, for the
        // conversion check below.
        HashMap<Long, String> exportUnitIdMap = new HashMap<>();
        // splitDataByUnit drains the candidate queues, so from here on the objects live only in
        // these per-unit maps: one map per queue, in the same order as candidateQueues.
        List<Map<String, IWriteOffQueue>> splitData = this.splitDataByUnit(candidateQueues, exportUnitIdMap);
        Map<String, IWriteOffQueue> queueMapEx = splitData.get(exportIndex);

        // 优先相同单位的核销，剩下不匹配的分组
        List<IWriteOffQueue> multiUnitQueues = new ArrayList<>(4);
        // Three empty collectors, indexed like the candidate queues, gather everything the
        // mixed-unit pass will handle.
        multiUnitQueues.add(new WriteOffObjectQueue());
        multiUnitQueues.add(new WriteOffObjectQueue());
        multiUnitQueues.add(new WriteOffObjectQueue());

        // 发票单位名称set(包含rim发票和sim发票)
        HashSet<String> invoiceUnitNameSet = new HashSet<>();
        // Union of unit names from both invoice kinds, used to test whether a declaration unit
        // converts from any invoice unit.
        invoiceUnitNameSet.addAll(splitData.get(rimIndex).keySet());
        invoiceUnitNameSet.addAll(splitData.get(simIndex).keySet());

        // 先过滤掉单位没有换算关系的报关单
        for (Map.Entry<Long, String> entry : exportUnitIdMap.entrySet()) {
            // A declaration unit is kept if at least one invoice unit name has a cached rate to
            // it. Removal is by unit name, so every declaration with that name leaves the maps and
            // takes part in neither pass.
            Long unitId = entry.getKey();
            String unitName = entry.getValue();
            boolean canConvert = false;
            for (String invoiceUnitName : invoiceUnitNameSet) {
                BigDecimal unitRateFromCache = TaxcWriteOffUtil.getUnitRateFromCache(invoiceUnitName, unitName, unitId);
                if (null != unitRateFromCache) {
                    canConvert = true;
                }
            }
            if (!canConvert) {
                queueMapEx.remove(unitName);
            }
        }

        // 出口报关单剩下的没有匹配发票的就合并在一起核销
        Iterator<Map.Entry<String, IWriteOffQueue>> iterator = queueMapEx.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, IWriteOffQueue> next = iterator.next();
            String key = next.getKey();
            // 是否同时存在RIM和SIM发票
            boolean is2Exist = splitData.get(rimIndex).containsKey(key) && splitData.get(simIndex).containsKey(key);
            // 同时存在RIM和SIM发票
            if (is2Exist) {
                continue;
            }
            // 单位未匹配
            multiUnitQueues.get(exportIndex).addAll(next.getValue().peekAll());
            iterator.remove();
        }

        logger.info("logflag:每组单位先核销 start");
        long sameUnitStart = System.currentTimeMillis();
        // 1.先把单位相同的（报关单和发票）先核销
        Map<String, IWriteOffQueue> exportMap = splitData.get(exportIndex);
        Map<String, IWriteOffQueue> rimMap = splitData.get(rimIndex);
        Map<String, IWriteOffQueue> simMap = splitData.get(simIndex);
        // Each remaining unit is tried as a self-contained three-way match. The count check sits
        // before each group, so one group can still push the total past LIMIT_COUNT.
        for (Map.Entry<String, IWriteOffQueue> entry : exportMap.entrySet()) {
            if (count >= LIMIT_COUNT) {
                break;
            }
            // 单位
            String sameUnit = entry.getKey();
            // 报关单
            IWriteOffQueue exportQueue = entry.getValue();
            // rim发票子分录
            IWriteOffQueue rimQueue = rimMap.get(sameUnit);
            // sim发票
            IWriteOffQueue simQueue = simMap.get(sameUnit);

            // A group runs only when all three per-unit queues exist and hold data; otherwise its
            // objects wait for the mixed pass.
            if (exportQueue != null && !exportQueue.isEmpty() && rimQueue != null && !rimQueue.isEmpty()
                    && simQueue != null && !simQueue.isEmpty()) {
                List<IWriteOffQueue> queueList = new ArrayList<>();
                queueList.add(exportQueue);
                queueList.add(rimQueue);
                queueList.add(simQueue);

                // mergeData=true makes executeMulUnit put unmatched leftovers back into these same
                // per-unit queues, where the mixed pass below collects them.
                result = executeMulUnit(schemeContextConfig, queueList, isWhole, true, true);
                count += (int) result.getOrDefault(COUNT, 0);
            }
        }
        long sameUnitEnd = System.currentTimeMillis();
        logger.info("logflag:每组单位先核销 end,cost:{}ms", sameUnitEnd - sameUnitStart);

        logger.info("logflag:不同单位核销 start");
        long diffUnitStart = System.currentTimeMillis();
        // 2.剩下，把所有报关发票的剩余部分（不匹配的）混在一起核销
        if (count < LIMIT_COUNT) {
            // Index i is 0, 1, 2 in the same order as splitData, so leftovers of each bill kind go
            // to the matching collector. Declaration units filtered out earlier are no longer in
            // these maps.
            for (int i = 0; i < splitData.size(); ++i) {
                Map<String, IWriteOffQueue> queueMap = splitData.get(i);
                for (IWriteOffQueue queue : queueMap.values()) {
                    if (!queue.isEmpty()) {
                        multiUnitQueues.get(i).addAll(queue.peekAll());
                    }
                }
            }

            // mergeData=false: leftovers of the mixed pass stay in the temporary collectors and
            // are not merged back.
            result = executeMulUnit(schemeContextConfig, multiUnitQueues, isWhole, false, false);
            count += (int) result.getOrDefault(COUNT, 0);
            // Overwrites the single-call count with the running total, which is what execute
            // reads.
            result.put(COUNT, count);
        }
        long diffUnitEnd = System.currentTimeMillis();
        logger.info("logflag:不同单位核销 end,cost:{}ms", diffUnitEnd - diffUnitStart);
        logger.info("logflag:结束出口三单核销,执行单位相同优先核销,cost:{}ms", diffUnitEnd - startTime);

        // When the mixed pass is skipped, the returned map is the one from the last same-unit
        // call.
        return result;
    }

    /**
     * 数量维度匹配，按单位换算关系核销
     */
    private Map<String, Object> executeMulUnit(SchemeContextConfig schemeContextConfig,
                                                      List<IWriteOffQueue> candidateQueues, boolean isWhole, boolean sameUnit, boolean mergeData) {
        // 开始计时
        long startTime = System.currentTimeMillis();
        logger.debug("logflag:开始出口三单核销,执行单位不统一的情况");
        // Counts only the records made by this call, up to LIMIT_COUNT.
        Map<String, Object> result = new HashMap<>(4);
        int count = 0;
        // If any of the three queues is empty, no group can form, so zero is returned before any
        // properties are read.
        if (this.isCompleted(candidateQueues)) {
            result.put(COUNT, count);
            return result;
        }

        // Property handles are taken from the first object of each invoice queue and later read
        // values straight from invoice entities. A missing kind leaves its pair null.
        IDataEntityProperty simUnitProp = null;
        IDataEntityProperty simIdProp = null;
        IDataEntityProperty rimUnitProp = null;
        IDataEntityProperty rimIdProp = null;

        for (IWriteOffQueue writeOffQueue : candidateQueues) {
            // The bill type comes from the first element, so each queue must hold a single bill
            // kind.
            String billType = this.getBillType(writeOffQueue);
            if (StringUtils.isNotEmpty(billType)) {
                if ("sim_vatinvoice".equals(billType)) {
                    simUnitProp = writeOffQueue.peek().getWriteOffObject().getDataEntityType().getProperties().get("unit");
                    simIdProp = writeOffQueue.peek().getWriteOffObject().getDataEntityType().getProperties().get("id");
                } else if ("rim_inv_special".equals(billType)) {
                    rimUnitProp = writeOffQueue.peek().getWriteOffObject().getDataEntityType().getProperties().get("unit");
                    rimIdProp = writeOffQueue.peek().getWriteOffObject().getDataEntityType().getProperties().get("id");
                }
            }
            if (writeOffQueue != null) {
                if (logger.isDebugEnabled()) {
                    List<Object> collect = writeOffQueue.peekAll().stream().map(item -> item.getPkValue()).collect(Collectors.toList());
                    logger.debug("logflag:开始出口三单核销,执行单位不统一的情况,核销队列数据:" + JSONObject.toJSONString(collect));
                }
                logger.info("logflag:开始出口三单核销,执行单位不统一的情况,{}队列的数据长度为{}", billType + ' ', writeOffQueue.size());
            }
        }
        // Aborts only when all four handles are missing. If just one invoice kind provides them,
        // processing goes on.
        if (simIdProp == null && simUnitProp == null && rimIdProp == null && rimUnitProp == null) {
            throw new KDBizException(ResManager.loadKDString("核销失败，不存在发票的id和单位列",
                    "CktsThreeBillWriteOffStrategy_8", "mpscmm-mscommon-writeoff", new Object[0]));
        }

        WriteOffTypeConfig typeConfig = this.getTypeConfig();
        WriteOffTypeContext snapShootHolder = this.getSnapShootHolder();

        // 校验未通过时暂存的sim发票
        IWriteOffQueue simPool = new WriteOffObjectQueue();

        // The queues are taken by fixed position, so callers must pass declarations, rim and sim
        // in that order.
        IWriteOffQueue exportQueue = candidateQueues.get(exportIndex);
        IWriteOffQueue rimQueue = candidateQueues.get(rimIndex);
        IWriteOffQueue simQueue = candidateQueues.get(simIndex);

        // Working set for pickDiffUnitWriteOffObjects. Slots 0 and 1 are fresh queues holding the
        // current declaration and the current rim invoice. Slot 2 is the sim queue itself, so sim
        // objects are consumed from it directly.
        List<IWriteOffQueue> queueList = new ArrayList<>();
        queueList.add(new WriteOffObjectQueue());
        queueList.add(new WriteOffObjectQueue());
        queueList.add(simQueue);

        // Counts pick attempts, for the timing log only.
        int loopCount = 0;

        // 未匹配的单据回收集合
        WriteOffObjectQueue exportNoMatchQueue = new WriteOffObjectQueue();
        // Parks rim invoices that failed or were left over for the current declaration, so the
        // same rim is not re-offered to it.
        WriteOffObjectQueue rimNoMatchQueue = new WriteOffObjectQueue();
        // Outer loop: one declaration at a time until declarations run out or the limit is
        // reached.
        while (true) {
            if (exportQueue.isEmpty() || count >= LIMIT_COUNT) {
                break;
            }

            // pollExportEntry discards declarations with a non-positive mylaj or write-off number.
            // A null result means the queue is drained, and the next check then leaves the loop.
            WriteOffObjectBase export = this.pollExportEntry(exportQueue);
            if (export == null) {
                continue;
            }

            // 报关单加入核销队列
            queueList.get(exportIndex).add(export);

            // Middle loop: feeds rim invoices one by one to the current declaration until the
            // declaration is used up, the rims run out or the limit is hit.
            while (true) {
                //判断核销队列区
                if (queueList.get(exportIndex).isEmpty() || rimQueue.isEmpty() || count >= LIMIT_COUNT) {
                    break;
                }

                // 将rim发票放到核销队列中进行核销
                queueList.get(rimIndex).add(rimQueue.poll());
                // 将待核销的sim发票放到队列中进行核销
                queueList.get(simIndex).addAll(simPool.peekAll());
                // Clears the pool's list after its sim objects were added to the sim slot, so they
                // are not added again on the next round.
                simPool.peekAll().clear();

                // Inner loop: keeps picking groups from the working set until one slot empties.
                while (true) {
                    // 有一个为空就可以跳出循环
                    // 是否有核销队列是空的
                    if (isCompleted(queueList) || count >= LIMIT_COUNT) {
                        break;
                    }
                    loopCount++;
                    //核销，获取一组需要核销的单据
                    List<IWriteOffQueue> writeOffQueues = this.pickDiffUnitWriteOffObjects(schemeContextConfig,
                            queueList, isWhole, exportNoMatchQueue, rimNoMatchQueue,
                            rimUnitProp, rimIdProp, simUnitProp, simIdProp);
                    // 是否有队列的数据为空
                    Optional<IWriteOffQueue> first = writeOffQueues.stream().filter(IWriteOffQueue::isEmpty).findFirst();
                    // An empty queue in the pick result means no complete three-way group formed,
                    // for example when the converted need came out as zero.
                    if (first.isPresent()) {
                        break;
                    } else {
                        // Set before the plugin check, so it also records groups that the check
                        // later rejects.
                        isMatch = Boolean.TRUE;
                        // Copied before writeOffRecord so that, if the check fails, the picked
                        // objects can be put back into the working set.
                        List<IWriteOffQueue> copyQueues = this.copyQueues(writeOffQueues);
                        WriteOffRecordMapper recordBill = this.writeOffRecord(writeOffQueues, null, schemeContextConfig);
                        // Runs the configured plugin checks on the built record without throwing.
                        // Only records that pass are kept in the snapshot holder and counted.
                        boolean checkWithoutException = WfPluginExtFactory.checkWithoutException(recordBill.getRecordBill(),
                                typeConfig);

                        // 判断保存是否有校验
                        if (checkWithoutException) {
                            recordBill.getRecordBill().set("type",
                                    TaxcWriteOffUtil.WF_MODEL_MAP.get(schemeContextConfig.getWfMode()));
                            snapShootHolder.addRecordBill(recordBill);
                            count++;
                        } else {
                            logger.debug("logflag:WfPluginExtFactory.check,false");
                            // 提前将rim发票主键存起来
                            Object rimPkValue = copyQueues.get(rimIndex).peek().getPkValue();
                            // Undoes the pick: the declaration and rim parts return to their
                            // slots, and the sim parts wait in simPool for the next rim.
                            queueList.get(exportIndex).addAll(copyQueues.get(exportIndex).peekAll());
                            queueList.get(rimIndex).addAll(copyQueues.get(rimIndex).peekAll());
                            simPool.addAll(copyQueues.get(simIndex).peekAll());
                            // Collapses split fragments of the same rim back into one object. See
                            // mergeData.
                            this.mergeData(queueList.get(rimIndex));
                            Predicate<WriteOffObjectBase> condition = item -> rimPkValue.equals(item.getPkValue());
                            // 将当前无法核销的rim发票过滤出来
                            IWriteOffQueue polls = this.pollCondition(queueList.get(rimIndex), condition);
                            rimNoMatchQueue.addAll(polls.peekAll());
                        }
                    }
                }

                // 将未匹配的数据重新加入到队列
                rimNoMatchQueue.addAll(queueList.get(rimIndex).peekAll());
                queueList.get(rimIndex).peekAll().clear();
            }
            // Before the next declaration, all parked rims go back to rimQueue, so a rim that
            // failed for one declaration can still match another.
            rimQueue.addAll(rimNoMatchQueue.peekAll());
            rimNoMatchQueue.peekAll().clear();

            // 未匹配的报关单放入exportNoMatchQueue
            exportNoMatchQueue.addAll(queueList.get(exportIndex).peekAll());
            queueList.get(exportIndex).peekAll().clear();
        }

        // 将核销队列的数据重新放回原来的队列中返回
        if (mergeData) {
            // 将报关单重新排回
            exportQueue.addAll(exportNoMatchQueue.peekAll());

            // 重新放回rim队列
            rimQueue.addAll(rimNoMatchQueue.peekAll());

            // 重新放回sim队列
            simQueue.addAll(simPool.peekAll());

            // Each queue is merged so that clones split off by pollQueue and their originals
            // become one object again, with summed write-off numbers.
            candidateQueues.forEach(queue -> this.mergeData(queue));
        }

        result.put(COUNT, count);
        long endTime = System.currentTimeMillis();
        logger.info("logflag:结束出口三单核销,执行单位不统一的情况,cost:{}ms,循环：{}次", endTime - startTime, loopCount);
        return result;
    }

    /**
     * 从单据集合中筛选符合条件的单据
     *
     * @param iWriteOffQueue 队列
     * @param condition      条件
     * @return 单据集合
     */
    private IWriteOffQueue pollCondition(final IWriteOffQueue iWriteOffQueue,
                                                 Predicate<WriteOffObjectBase> condition) {
        // Drains the whole queue, collects the objects matching the predicate and re-adds the rest
        // in their original relative order. The input queue ends up holding only the non-matching
        // objects.
        WriteOffObjectQueue queue = new WriteOffObjectQueue();
        List<WriteOffObjectBase> remaining = new ArrayList<>(32);
        while (!iWriteOffQueue.isEmpty()) {
            WriteOffObjectBase poll = iWriteOffQueue.poll();
            if (condition.test(poll)) {
                queue.add(poll);
            } else {
                remaining.add(poll);
            }
        }
        // 将未筛选出来的数据装入队列
        iWriteOffQueue.addAll(remaining);
        return queue;
    }

    /**
     * Groups the queue by "wfBillPk_pkValue" and keeps the first object of each group. Its
     * write-off number becomes the group's sum, and its surplus becomes its own current write-off
     * number minus that sum. Example: fragments with 3 and 5 and a current number of 10 give
     * write-off number 8 and surplus 2. Null items are dropped. The grouping map has no defined
     * order, so the rebuilt queue may be ordered differently.
     */
    private void mergeData(IWriteOffQueue candidateQueue) {
        List<WriteOffObjectBase> queueList = new ArrayList<>(32);
        Map<String, List<WriteOffObjectBase>> map = candidateQueue.peekAll().stream().filter(item -> item != null)
                .collect(Collectors.groupingBy(item -> String.format("%s_%s", item.getWfBillPk(), item.getPkValue())));
        for (Map.Entry<String, List<WriteOffObjectBase>> entry : map.entrySet()) {
            List<WriteOffObjectBase> values = entry.getValue();
            WriteOffObjectBase writeOffObjectBase = values.get(0);
            BigDecimal writeOffNumberSum = values.stream().map(item -> item.getWriteOffNumber()).reduce(BigDecimal.ZERO,
                    BigDecimal::add);
            BigDecimal surplusPrimaryValue = writeOffObjectBase.getCurWriteOffNumber().subtract(writeOffNumberSum);
            writeOffObjectBase.setWriteOffNumber(writeOffNumberSum);
            writeOffObjectBase.setSurplusPrimaryValue(surplusPrimaryValue);
            queueList.add(writeOffObjectBase);
        }
        candidateQueue.peekAll().clear();
        candidateQueue.addAll(queueList);
    }

    /**
     * Builds a new queue container for each input, filled from peekAll, keeping list order and
     * slot positions, so later polling of the originals does not empty the copies.
     */
    private List<IWriteOffQueue> copyQueues(final List<IWriteOffQueue> writeOffQueues) {
        List<IWriteOffQueue> copyQueues = new ArrayList<>(4);
        for (IWriteOffQueue writeOffQueue : writeOffQueues) {
            WriteOffObjectQueue copyQueue = new WriteOffObjectQueue();
            copyQueue.addAll(writeOffQueue.peekAll());
            copyQueues.add(copyQueue);
        }

        return copyQueues;
    }

    /**
     * Returns true if any per-unit map has no non-empty queue, including a map with no entries at
     * all.
     */
    private boolean isCompletedData(List<Map<String, IWriteOffQueue>> splitData) {
        for (Map<String, IWriteOffQueue> splitDatum : splitData) {
            boolean isCompleted = true;
            for (Map.Entry<String, IWriteOffQueue> entry : splitDatum.entrySet()) {
                IWriteOffQueue candidateQueue = entry.getValue();
                if (!candidateQueue.isEmpty()) {
                    isCompleted = false;
                }
            }
            if (isCompleted) {
                logger.info("logflag:不存在可配对的核销对象");
                return true;
            }
        }
        logger.debug("logflag:存在可配对的核销对象");
        return false;
    }

    /**
     * Drains every candidate queue into a LinkedHashMap keyed by unit name, so units keep their
     * first-seen order. Declarations are keyed by the entrySourceUnitCol name and also record id
     * to name in exportUnitIdMap. Invoices are keyed by their "unit" value. Objects of other bill
     * types, or with a null unit name, are polled but not put into any map.
     */
    private List<Map<String, IWriteOffQueue>> splitDataByUnit(final List<IWriteOffQueue> candidateQueues,
                                                                     HashMap<Long, String> exportUnitIdMap) {
        long startTime = System.currentTimeMillis();
        logger.info("logflag:出口退税核销（外贸企业）-三单匹配 splitDataByUnit start");
        List<Map<String, IWriteOffQueue>> splitData = new ArrayList<>(4);

        for (IWriteOffQueue candidateQueue : candidateQueues) {
            LinkedHashMap<String, IWriteOffQueue> map = new LinkedHashMap<>();
            while (!candidateQueue.isEmpty()) {
                WriteOffObjectBase poll = candidateQueue.poll();
                String billType = getBillType(poll);
                String unitName = null;
                if ("tdm_export_declaration".equals(billType)) {
                    unitName = (String)poll.getValue(entrySourceUnitCol + ".name");
                    Long id = (Long)poll.getValue(entrySourceUnitCol);
                    exportUnitIdMap.putIfAbsent(id , unitName);
                } else if ("rim_inv_special".equals(billType)) {
                    unitName = (String)poll.getValue("unit");
                } else if ("sim_vatinvoice".equals(billType)) {
                    unitName = (String)poll.getValue("unit");
                }
                if (unitName != null) {
                    // getOrDefault followed by put creates each unit's queue on first sight and
                    // reuses it afterwards.
                    IWriteOffQueue unitQueue = map.getOrDefault(unitName, new WriteOffObjectQueue());
                    unitQueue.add(poll);
                    map.put(unitName, unitQueue);
                }
            }
            // 将当前得到的分组后的数据添加到集合中
            splitData.add(map);
        }
        logger.info("logflag:出口退税核销（外贸企业）-三单匹配 splitDataByUnit end,cost:{}ms", System.currentTimeMillis() - startTime);
        return splitData;
    }

    /**
     * True when any single queue is empty, since a three-way match needs all of them. An empty
     * list gives false.
     */
    @Override
    public boolean isCompleted(List<IWriteOffQueue> candidateQueues) {
        for (IWriteOffQueue candidateQueue : candidateQueues) {
            if (candidateQueue.isEmpty()) {
                logger.info("logflag:不存在可配对的核销对象");
                return true;
            }
        }
        logger.debug("logflag:存在可配对的核销对象");
        return false;
    }

    /**
     * This class's own flow never calls this hook; selection goes through
     * pickDiffUnitWriteOffObjects.
     */
    @Override
    public List<IWriteOffQueue> pickWriteOffObjects(SchemeContextConfig schemeContextConfig,
                                                           List<IWriteOffQueue> candidateQueues) {
        return null;
    }

    /**
     * Declarations are cut by the queue's own pollQueue. For invoices, objects are taken until
     * their converted quantity reaches the need, and the last one is split. Example: need 10 at
     * rate 2, objects with 3 (gives 6) and 4 (gives 8). The sum would be 14, so lastNeed is 4, the
     * clone gets 4/2=2 in invoice units, and the original goes back with 4-2=2. Rates come from
     * rateMap, keyed by bill type plus id, filled in pickDiffUnitWriteOffObjects.
     */
    private IWriteOffQueue pollQueue(IWriteOffQueue candidateQueue, boolean isWhole, BigDecimal needWriteOffNumber,
                                     Map<String, BigDecimal> rateMap, IDataEntityProperty rimIdProp, IDataEntityProperty simIdProp) {
        String billType = this.getBillType(candidateQueue);
        IWriteOffQueue writeOffQueue = new WriteOffObjectQueue();
        if (StringUtils.isNotEmpty(billType)) {
            // 报关单
            if ("tdm_export_declaration".equals(billType)) {
                // 核销
                writeOffQueue = candidateQueue.pollQueue(isWhole, needWriteOffNumber);
            } else if ("rim_inv_special".equals(billType) || "sim_vatinvoice".equals(billType)) {
                BigDecimal queueWfNumber = BigDecimal.ZERO;
                IDataEntityProperty idProp = "rim_inv_special".equals(billType) ? rimIdProp : simIdProp;
                // If the converted sum equals the need exactly, the last object is taken whole,
                // marked complete, and the loop stops because the sum is no longer below the need.
                while(queueWfNumber.compareTo(needWriteOffNumber) < 0 && !candidateQueue.isEmpty()) {
                    WriteOffObjectBase poll = candidateQueue.poll();
                    Long id = (Long) idProp.getValueFast(poll.getWriteOffObject());
                    BigDecimal unitRate = rateMap.get(billType + id);
                    BigDecimal originalNumber = WriteOffObjectManager.getLogicWriteOffNumber(poll);
                    BigDecimal canWONumber = originalNumber.multiply(unitRate);
                    BigDecimal newQueueWfNumber = queueWfNumber.add(canWONumber);
                    // 超出需要核销的数量，则部分核销
                    if (newQueueWfNumber.compareTo(needWriteOffNumber) > 0) {
                        // 计算还需要核销的数量
                        BigDecimal lastNeed = needWriteOffNumber.subtract(queueWfNumber);
                        // 计算单据原单位可核销的数量（原单位需要核销的数量）
                        BigDecimal planWriteOffNumber = lastNeed.divide(unitRate, 10, BigDecimal.ROUND_HALF_UP);
                        // 计算该单据剩余的数量
                        BigDecimal returnWriteOffNumber = originalNumber.subtract(planWriteOffNumber);
                        WriteOffObjectBase planWriteOffObject = poll.clone();
                        WriteOffObjectManager.setLogicWriteOffNumber(planWriteOffObject, planWriteOffNumber);
                        writeOffQueue.add(planWriteOffObject);

                        // 将剩余数据放回核销队列
                        WriteOffObjectManager.setLogicWriteOffNumberNotAss(poll, returnWriteOffNumber,
                                planWriteOffObject.getWriteOffValues());

                        candidateQueue.add(poll);
                        return writeOffQueue;
                    } else {
                        //设置核销完成
                        poll.setWfComplete(true);
                        writeOffQueue.add(poll);
                    }
                    queueWfNumber = newQueueWfNumber;
                }
            }
        }

        return writeOffQueue;
    }

    /**
     * Assembles one candidate group from the three working queues, which must come in declaration,
     * rim, sim order so the target unit is known before the invoices are scanned. It takes one
     * usable declaration, then invoices whose unit converts to that declaration's unit until their
     * converted sum covers the declaration. The smallest of the three amounts becomes the common
     * need, each part is cut to it with pollQueue, and leftovers go back through reInQueue. The
     * result has one queue per input in the same order; an empty queue means no complete group
     * formed.
     */
    public List<IWriteOffQueue> pickDiffUnitWriteOffObjects(SchemeContextConfig schemeContextConfig,
                                                                   List<IWriteOffQueue> candidateQueues, boolean isWhole,
                                                                   WriteOffObjectQueue exportNoMatchQueue, WriteOffObjectQueue rimNoMatchQueue,
                                                                   IDataEntityProperty rimUnitProp,
                                                                   IDataEntityProperty rimIdProp, IDataEntityProperty simUnitProp,
                                                                   IDataEntityProperty simIdProp) {
        long startTime = System.currentTimeMillis();
        logger.info("logflag:出口退税核销（外贸企业）-三单匹配 pickWriteOffObjects start");
        // 每个队列选中的候选单据
        List<IWriteOffQueue> selectedQueues = new ArrayList<>(10);
        // 需要核销的数量，初始设置为int最大值
        BigDecimal needWriteOffNumber = BigDecimal.valueOf(Integer.MAX_VALUE);
        // 报关单核销数量
        BigDecimal exportWriteOffNumber = BigDecimal.valueOf(Integer.MAX_VALUE);
        // rim发票换算后的核销数量
        BigDecimal rimWriteOffNumber = BigDecimal.ZERO;
        // sim发票换算后的核销数量
        BigDecimal simWriteOffNumber = BigDecimal.ZERO;

        // 单位换算率，key为单据类型+id
        Map<String, BigDecimal> rateMap = new HashMap<>();
        // 目标单位
        Long targetUnitId = null;
        String targetUnitName = null;

        // 按单据类型记录原队列
        Map<String, IWriteOffQueue> queuesMap = new HashMap<>();
        for (IWriteOffQueue writeOffQueue : candidateQueues) {
            String billType = this.getBillType(writeOffQueue);
            if (StringUtils.isNotEmpty(billType)) {
                queuesMap.put(billType, writeOffQueue);
            }
        }

        // Each input adds exactly one entry to selectedQueues, so positions line up with the input
        // order.
        for (IWriteOffQueue candidateQueue : candidateQueues) {
            String billType = this.getBillType(candidateQueue);
            IWriteOffQueue curCanWfQueue = new WriteOffObjectQueue();
            // 报关单
            if (StringUtils.isNotEmpty(billType) && "tdm_export_declaration".equals(billType)) {
                // 取出美元离岸价大于0的报关单
                WriteOffObjectBase poll = this.pollExportEntry(candidateQueue);
                // 等于null表示队列中报关单的美元离岸价全部都小于等于0
                if (poll != null) {
                    curCanWfQueue.add(poll);
                    targetUnitId = (Long) poll.getValue(this.entrySourceUnitCol);
                    targetUnitName = (String) poll.getValue(this.entrySourceUnitCol + ".name");
                    exportWriteOffNumber = poll.getWriteOffNumber();
                }
            } else if (StringUtils.isNotEmpty(billType)
                    && ("rim_inv_special".equals(billType) || "sim_vatinvoice".equals(billType))) {
                long traverseStart = System.currentTimeMillis();
                logger.debug("logflag:出口退税核销（外贸企业）-三单匹配 pickWriteOffObjects traverse {} queue start", billType);
                // 遍历发票队列
                // 1.删除队列元素
                // 2.按支持的单位与报关单进行配对
                // 3.计算配对单位的需要核销的数量
                IDataEntityProperty unitProp = "rim_inv_special".equals(billType) ? rimUnitProp : simUnitProp;
                IDataEntityProperty idProp = "rim_inv_special".equals(billType) ? rimIdProp : simIdProp;
                BigDecimal queueWfSum = BigDecimal.ZERO;
                // 如果不存在报关单，则不需要为当前的发票赋值
                if (targetUnitId != null) {
                    // 当前队列中不能核销发票的数据
                    IWriteOffQueue curNoCanWfQueue = new WriteOffObjectQueue();
                    // Takes invoices while their converted sum is below the declaration amount.
                    // Example: declaration 100 at rate 1 with invoices 60 and 50 takes both,
                    // giving a sum of 110; pollQueue later trims the excess.
                    while (candidateQueue.size() > 0 && queueWfSum.compareTo(exportWriteOffNumber) < 0) {
                        WriteOffObjectBase writeOffObjectBase = candidateQueue.peek();
                        String invoiceUnit = (String)unitProp.getValueFast(writeOffObjectBase.getWriteOffObject());
                        BigDecimal unitRate = TaxcWriteOffUtil.getUnitRateFromCache(invoiceUnit, targetUnitName, targetUnitId);
                        // 获取到单位换算率
                        if (null != unitRate) {
                            // 从队列中删除该记录
                            writeOffObjectBase = candidateQueue.poll();
                            BigDecimal originalNumber = WriteOffObjectManager.getLogicWriteOffNumber(writeOffObjectBase);
                            // 换算后的核销数量 = 可核销的数量 * 单位换算关系
                            BigDecimal canWONumber = originalNumber.multiply(unitRate);
                            Long id = (Long) idProp.getValueFast(writeOffObjectBase.getWriteOffObject());
                            // 记录单位换算率
                            rateMap.put(billType + id, unitRate);
                            // 候选集，后续进行处理是否全部放入核销队列，还是部分放入
                            curCanWfQueue.add(writeOffObjectBase);
                            queueWfSum = queueWfSum.add(canWONumber);
                        } else {
                            // An invoice with an empty unit is polled and not returned to any
                            // queue. One with a unit but no rate is set aside and appended back
                            // after the scan.
                            if (StringUtils.isEmpty(invoiceUnit)) {
                                // 从队列中删除不存在单位数据的单据
                                candidateQueue.poll();
                            } else {
                                // 不存在单位关系的数据放入noCanWfQueue，后边再倒回candidateQueue
                                curNoCanWfQueue.add(candidateQueue.poll());
                            }
                        }
                    }
                    // 将当前队列中没能核销的数据全部重新放入核销队列
                    candidateQueue.addAll(curNoCanWfQueue.peekAll());
                    logger.debug("logflag:出口退税核销（外贸企业）-三单匹配 pickWriteOffObjects traverse {} queue end,cost:{}ms",
                            billType, System.currentTimeMillis() - traverseStart);
                }
                // 核销数量
                if ("rim_inv_special".equals(billType)) {
                    rimWriteOffNumber = queueWfSum;
                } else {
                    simWriteOffNumber = queueWfSum;
                }
            }
            selectedQueues.add(curCanWfQueue);
        }

        // 找出最少的核销数量
        for (BigDecimal decimal : Arrays.asList(exportWriteOffNumber, rimWriteOffNumber, simWriteOffNumber)) {
            if (decimal.abs().compareTo(needWriteOffNumber.abs()) < 0) {
                needWriteOffNumber = decimal;
            }
        }

        List<IWriteOffQueue> finalQueues = new ArrayList<>(10);
        for (IWriteOffQueue candidateQueue : selectedQueues) {
            // 核销
            if (needWriteOffNumber.compareTo(BigDecimal.ZERO) > 0) {
                // 从核销队列中获取核销分组
                IWriteOffQueue writeOffQueue = this.pollQueue(candidateQueue, isWhole, needWriteOffNumber,
                        rateMap, rimIdProp, simIdProp);
                finalQueues.add(writeOffQueue);
                // 将当前核销完成的队列中的数据放回原队列
                reInQueue(queuesMap, rateMap, candidateQueue, true, simIdProp, rimIdProp, exportNoMatchQueue, rimNoMatchQueue);
            } else {
                // 将当前核销完成的队列中的数据放回原队列
                reInQueue(queuesMap, rateMap, candidateQueue, true, simIdProp, rimIdProp, exportNoMatchQueue, rimNoMatchQueue);
                finalQueues.add(new WriteOffObjectQueue());
            }
        }
        logger.info("logflag:出口退税核销（外贸企业）-三单匹配 pickWriteOffObjects end,cost:{}ms", System.currentTimeMillis() - startTime);
        return finalQueues;
    }

    /**
     * Polls until it finds a declaration with both mylaj and write-off number above zero.
     * Declarations skipped on the way are dropped from the queue. It sets isMylajZero whenever it
     * returns null, including when the queue was empty from the start.
     */
    private WriteOffObjectBase pollExportEntry(IWriteOffQueue candidateQueue) {
        WriteOffObjectBase poll = candidateQueue.poll();
        while (poll != null) {
            BigDecimal mylaj = (BigDecimal)poll.getValue("mylaj");
            if (mylaj.compareTo(BigDecimal.ZERO) > 0 && poll.getWriteOffNumber().compareTo(BigDecimal.ZERO) > 0) {
                break;
            }
            poll = candidateQueue.poll();
        }
        if (poll == null) {
            isMylajZero = Boolean.TRUE;
        }
        return poll;
    }

    /**
     * 将当前的核销队列中的数据重新放入原来的队列中
     *
     * @param queuesMap                    按单据类型记录的原队列
     * @param rateMap                      单位换算率集合
     * @param restQueue                    待核销队列
     * @param recordExport                 是否放回原队列，否则放入未匹配集合
     * @param simIdProp                    sim发票id属性
     * @param rimIdProp                    rim发票id属性
     * @param exportNoMatchQueue           报关单未匹配集合
     * @param rimNoMatchQueue              rim发票未匹配集合
     */
    private void reInQueue(Map<String, IWriteOffQueue> queuesMap, Map<String, BigDecimal> rateMap,
                           IWriteOffQueue restQueue, boolean recordExport, IDataEntityProperty simIdProp,
                           IDataEntityProperty rimIdProp, WriteOffObjectQueue exportNoMatchQueue,
                           WriteOffObjectQueue rimNoMatchQueue) {
        // Reads the bill type from restQueue's first element, so an empty restQueue does nothing.
        // It also acts only when both invoice id properties are set. sim leftovers go back to
        // their original queue regardless of recordExport.
        long startTime = System.currentTimeMillis();
        logger.debug("logflag:出口退税核销（外贸企业）-三单匹配 pickWriteOffObjects reInQueue start");
        String billType = this.getBillType(restQueue);
        if (StringUtils.isNotEmpty(billType) && simIdProp != null && rimIdProp != null) {
            IWriteOffQueue originalQueue = queuesMap.get(billType);
            if ("sim_vatinvoice".equals(billType)) {
                originalQueue.addAll(restQueue.peekAll());
            } else if ("rim_inv_special".equals(billType)) {
                if (recordExport) {
                    originalQueue.addAll(restQueue.peekAll());
                } else {
                    rimNoMatchQueue.addAll(restQueue.peekAll());
                }
            } else if ("tdm_export_declaration".equals(billType)) {
                if (recordExport) {
                    originalQueue.addAll(restQueue.peekAll());
                } else {
                    exportNoMatchQueue.addAll(restQueue.peekAll());
                }
            }
        }
        logger.debug("logflag:出口退税核销（外贸企业）-三单匹配 pickWriteOffObjects reInQueue end,cost:{}ms",
                System.currentTimeMillis() - startTime);
    }

    /**
     * Reads the bill type of the queue's first element through the write-off bill configuration,
     * and returns null for an empty queue.
     */
    private String getBillType(final IWriteOffQueue candidateQueue) {
        WriteOffObjectBase peekOne = candidateQueue.peek();
        if (peekOne != null) {
            WriteOffBillConfig writeOffBillConfig = this.getBillConfig(peekOne);
            return writeOffBillConfig.getBillType();
        }
        return null;
    }

    /**
     * Same lookup for a single object. Unlike the queue overload it has no null guard.
     */
    private String getBillType(final WriteOffObjectBase peekOne) {
        WriteOffBillConfig writeOffBillConfig = this.getBillConfig(peekOne);
        return writeOffBillConfig.getBillType();
    }

    /**
     * 判断核销是否是整单核销
     */
    private boolean isWhole(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> writeOffQueues) {
        // wfMode "2" is whole when the scheme forces whole manually or any queue's first object is
        // whole. wfMode "3" is never whole. Any other mode is whole only when the scheme's whole
        // flag is set and a queue's first object is whole. Example: mode "3" with the scheme flag
        // set still gives false.
        if ("2".equals(schemeContextConfig.getWfMode())
                && (schemeContextConfig.isManualWhole() || queueIsWhole(writeOffQueues))) {
            return true;
        }
        if ("3".equals(schemeContextConfig.getWfMode())) {
            return false;
        }
        if (schemeContextConfig.isWhole() && queueIsWhole(writeOffQueues)) {
            return true;
        }
        return false;
    }

    private boolean queueIsWhole(List<IWriteOffQueue> writeOffQueues) {
        for (IWriteOffQueue writeOffQueue : writeOffQueues) {
            // Only each queue's first object is checked, so this needs non-empty queues; execute
            // ensures that before calling isWhole.
            boolean flag = writeOffQueue.peek().getWhole();
            if (flag) {
                return true;
            }
        }
        return false;
    }

    private WriteOffBillConfig getBillConfig(final WriteOffObjectBase writeOffObject) {
        // Finds the bill configuration by the primary key of the object's write-off bill entity.
        return this.getTypeConfig().getBillConfigsById((Long)writeOffObject.getWfBillEntity().getPkValue());
    }

    private String getSourceUnitCol() {
        // Only the first row of writeoffbillentry is used. Its field mapping is loaded from
        // sbs_billfieldmapping, and the source column mapped to "entry.unit" is returned. If no
        // row targets "entry.unit", Optional.get throws NoSuchElementException.
        DynamicObjectCollection writeoffbillentry =
                this.getTypeConfig().getObj().getDynamicObjectCollection("writeoffbillentry");
        Object mappingid = writeoffbillentry.get(0).getDynamicObject("wfmapping").get("id");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(mappingid, "sbs_billfieldmapping");
        DynamicObjectCollection colsmap = dynamicObject.getDynamicObjectCollection("colsmap");
        Optional<DynamicObject> targetbillcol = colsmap.stream()
                .filter(item -> "entry.unit".equals(item.getString("targetobjcol"))).findFirst();
        return targetbillcol.get().getString("sourcebillcol");
    }

}
