/*
 * Drives one write-off type through repeated rounds until its candidate queues are done. A
 * subclass decides when the queues are done and which queues to pick next. This base class splits
 * the picked queues into record groups and can auto-generate downstream bills, whose objects join
 * the group as extra queues. It then turns each group into a record mapper. Grouping uses either
 * the main/assist template helpers or a record group config, which splits one main queue by column
 * values and takes matching objects from the other queues by position or by quantity. The type
 * config, the type context that collects bills and records, and the execute context are held in
 * fields and must be set before batchExecute, since they are used without null checks.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.mpscmm.mscommon.writeoff.business.config.vo.BillBotpConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordGroupColumnConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordGroupConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.generate.WriteOffBillGenerator;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordStrategyFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl.AbstractWriteOffRecordStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.mpscmm.mscommon.writeoff.common.billgenerate.AutoGeneratorParam;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.WfRecordGroupHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffGroupHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffStrategyPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.AutoBill;
import kd.sdk.mpscmm.mscommon.writeoff.params.GeneratorBillWf;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销策略基类
 *
 *  @see kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffStrategyPlugin
 *
 */
public abstract class AbstractWriteOffStrategy implements IWriteOffStrategyPlugin {
    
    /**
     * Used only to trace queue keys and quantities before main/assist grouping.
     */
    private static final Log logger = LogFactory.getLog(AbstractWriteOffStrategy.class);

    /**
     * 核销类型配置
     */
    private WriteOffTypeConfig typeConfig;

    /**
     * 本次核销上下文
     */
    private WriteOffTypeContext snapShootHolder;

    /**
     * 核销执行上下文
     */
    private WriteOffExecuteContext executeContext;

    /**
     * Each queue group is processed on its own. The inner loop ends only when isCompleted returns
     * true or the pick step returns nothing, so the subclass's pick step must drain its queues for
     * the loop to end. Each round may yield several record groups, and each group yields exactly
     * one record mapper stored in the type context.
     */
    @Override
    public void batchExecute(SchemeContextConfig schemeContextConfig, List<WriteOffQueueGroup> allCandidateQueues) {
        for (WriteOffQueueGroup queueGroup : allCandidateQueues) {
            final List<IWriteOffQueue> candidateQueues = queueGroup.getCandidateQueues();
            // 1.运行策略判定是否核销完成
            while (!isCompleted(candidateQueues)) {
                // The last-whole flag is cleared every round before picking; the pick step may set
                // it, and wfRecordGroup reads it to choose the last-whole main/assist grouping.
                schemeContextConfig.setHasExcuteLastWhole(false);
                // A.根据策略挑选
                List<IWriteOffQueue> writeOffQueues = pickWriteOffObjects(schemeContextConfig, candidateQueues);
                // An empty pick ends this queue group even if isCompleted still reports it
                // unfinished.
                if (CollectionUtils.isEmpty(writeOffQueues)) {
                    break;
                }
                List<List<IWriteOffQueue>> writeOffQueueGroups = wfRecordGroup(schemeContextConfig, writeOffQueues);

                for (List<IWriteOffQueue> writeOffQueueList : writeOffQueueGroups) {
                    String wbDetail = null;

                    // B.自动开单
                    if (typeConfig.isNeedGenerate()) {
                        // Generation runs per record group, so only this group's queues feed the
                        // bills produced here.
                        List<GeneratorBillWf> generateBills = generateBill(writeOffQueueList);

                        // 把新生成的单据存起来
                        snapShootHolder.addAutoBill(generateBills);

                        // 交由扩展插件处理新生成的单据
                        WfPluginExtFactory.generateBillDeal(writeOffQueueList, generateBills, typeConfig);

                        // 将新生成的单据构造成核销对象，并作为新队列加入本组
                        Map<String, List<WriteOffObjectBase>> writeOffObjectMap =
                            buildAutoBillWFObjects(typeConfig, generateBills);

                        // One extra queue per bill alias, so generated objects of the same alias
                        // share a queue; the map is a HashMap, so the order in which these queues
                        // are appended is not fixed.
                        writeOffObjectMap.values().forEach(writeOffObjects -> {
                            IWriteOffQueue writeOffQueue = new WriteOffObjectQueue();
                            writeOffQueue.addAll(writeOffObjects);
                            writeOffQueueList.add(writeOffQueue);
                        });

                        // The JSON detail describes every generated bill for the record; it stays
                        // null when the type does not generate bills.
                        wbDetail = buildWriteDetail(generateBills);
                    }


                    // C.核销投影记录
                    WriteOffRecordMapper recordMapper = writeOffRecord(writeOffQueueList, wbDetail, schemeContextConfig);

                    // If the plugin check throws, the next statement never runs and the record is
                    // not stored.
                    WfPluginExtFactory.check(recordMapper.getRecordBill(), typeConfig);

                    // 将核销记录存起来
                    snapShootHolder.addRecordBill(recordMapper);
                }

            }
        }

    }

    /**
     * Returns the picked queues split into groups, each group becoming one record. The main/assist
     * template hands the split to the helper, choosing the last-whole variant when the pick step
     * set that flag; any other template goes through groupByRecord and the record group config.
     */
    protected List<List<IWriteOffQueue>> wfRecordGroup(SchemeContextConfig schemeContextConfig,
        List<IWriteOffQueue> writeOffQueues) {
        List<List<IWriteOffQueue>> writeOffQueueGroups;
        // 使用主参核销
        if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == typeConfig.getWfRecordTemplateEnum()) {

            // Only logs the primary keys and write-off quantities of every queue; the queues
            // themselves are not changed here.
            for (IWriteOffQueue queue : writeOffQueues) {
                List<WriteOffObjectBase> writeOffObjectBaseList = queue.peekAll();
                List<Object> pkValues =
                    writeOffObjectBaseList.stream().map(n -> n.getPkValue()).collect(Collectors.toList());
                logger.info("核销队列数据:" + JSONObject.toJSONString(pkValues));

                List<BigDecimal> numbers =
                    writeOffObjectBaseList.stream().map(n -> n.getWriteOffNumber()).collect(Collectors.toList());
                logger.info("核销队列数据数量:" + JSONObject.toJSONString(numbers));
            }

            if (schemeContextConfig.hasExcuteLastWhole()) {
                writeOffQueueGroups = WfRecordGroupHelper.buildLastWholeMainAsstQueues(writeOffQueues, typeConfig);
            } else {
                writeOffQueueGroups =
                    WfRecordGroupHelper.buildMainAsstQueues(writeOffQueues, schemeContextConfig, typeConfig);
            }
        } else {
            writeOffQueueGroups = groupByRecord(writeOffQueues, schemeContextConfig);
        }
        return writeOffQueueGroups;
    }

    public abstract boolean isCompleted(List<IWriteOffQueue> candidateQueues);
    
    public abstract List<IWriteOffQueue> pickWriteOffObjects(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues);

    /**
     * 获取RecordGroup配置，并进行分组
     */
    private List<List<IWriteOffQueue>> groupByRecord(List<IWriteOffQueue> writeOffQueueList,
        SchemeContextConfig schemeContextConfig) {
        // 记录分组配置
        RecordGroupConfig recordGroupConfig =
            executeContext.getConfigManager().getRecordGroupConfigById(typeConfig.getId());
        // Without a record group config for this type, all picked queues stay together in one
        // group.
        if (recordGroupConfig == null) {
            return Collections.singletonList(writeOffQueueList);
        }
        // 绑定表和字段配置
        recordGroupConfig.bindRecordSrcFiedConfigs(executeContext.getConfigManager(), typeConfig.getId());
        // 拿到对应队列
        IWriteOffQueue mainQueue = getWriteOffQueue(writeOffQueueList, recordGroupConfig);
        // No non-empty queue has a bill alias equal to the configured group bill type, so no split
        // is possible.
        if (mainQueue == null) {
            return Collections.singletonList(writeOffQueueList);
        }
        //获取主队列与其他队列的映射关系（主队列放在首位）
        List<IWriteOffQueue> mappingQueueList = new ArrayList<>(writeOffQueueList);
        // The main queue is moved to the front because getWfQueueMapping treats index 0 as the
        // main queue and pairs the others with it by position.
        mappingQueueList.remove(mainQueue);
        mappingQueueList.add(0, mainQueue);
        Map<String, List<String>> wfQueueMapping = getWfQueueMapping(mappingQueueList);
        // 分组
        List<IWriteOffQueue> groupedWriteOffQueues = groupByBillColumn(mainQueue, recordGroupConfig, schemeContextConfig);

        // A single column-value group means nothing to split, so the original queues are returned
        // as they are rather than the regrouped copy.
        if (groupedWriteOffQueues.size() == 1) {
            return Collections.singletonList(writeOffQueueList);
        }
        List<List<IWriteOffQueue>> writeOffQueueGroups = new ArrayList<>(writeOffQueueList.size());
        // Each result group starts with the sub-queue of main objects for one key, followed by one
        // queue for each other original queue holding the objects taken for that key.
        for (IWriteOffQueue groupedQueue : groupedWriteOffQueues) {
            List<IWriteOffQueue> newQueue = new ArrayList<>(16);
            newQueue.add(groupedQueue);
            for (IWriteOffQueue writeOffQueue : writeOffQueueList) {
                if (writeOffQueue == mainQueue) {
                    continue;
                }
                // 拿到对应分组的记录
                IWriteOffQueue writeOffQueueNew = groupByRecordGroupQueus(writeOffQueue, groupedQueue, schemeContextConfig, wfQueueMapping);
                newQueue.add(writeOffQueueNew);
            }
            writeOffQueueGroups.add(newQueue);
        }
        return writeOffQueueGroups;
    }


    /**
     * 按分组字段对队列进行分组
     */
    private List<IWriteOffQueue> groupByBillColumn(IWriteOffQueue writeOffQueue, RecordGroupConfig recordGroupConfig, SchemeContextConfig schemeContextConfig) {
        // 分组字段配置
        List<RecordGroupColumnConfig> recordGroupColumnConfigs = recordGroupConfig.getRecordGroupColumnConfigs();
        // LinkedHashMap keeps groups in the order their keys first appear among the main queue's
        // objects.
        Map<String, IWriteOffQueue> groupMap = new LinkedHashMap<>(16);
        List<WriteOffObjectBase> objectList = writeOffQueue.peekAll();

        // 循环分组
        for (WriteOffObjectBase writeOffObject : objectList) {
            StringBuilder key = new StringBuilder();
            for (RecordGroupColumnConfig columnConfig : recordGroupColumnConfigs) {
                if (StringUtils.isEmpty(columnConfig.getSrcField())) {
                    // Any grouping column lacking a source field mapping aborts the run with a
                    // business error naming the record field and column.
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("配置字段:%1$s(%2$s)没有找到对应的源单字段，请先在通用映射中配置。",
                            "AbstractWriteOffStrategy_0", "mpscmm-mscommon-writeoff", new Object[0]),
                        columnConfig.getRecordFieldName(), columnConfig.getName()));
                }

                // 源单字段可能是业务字段，也可能是核销数量、单据类型等核销字段
                Object value;
                // Grouping on wf$$qty puts objects with different quantities in separate groups;
                // BigDecimal text keeps scale, so 5.0 and 5.00 form different keys.
                if ("wf$$qty".equals(columnConfig.getSrcField())) {
                    value = writeOffObject.getWriteOffNumber();
                } else if ("wf$$billType".equals(columnConfig.getSrcField())) {
                    // wf$$billType resolves the object's write-off bill config by id and groups by
                    // that config's bill type.
                    Object writeOffBillPk = writeOffObject.getWfBillEntity().getPkValue();
                    WriteOffBillConfig writeOffBillConfig = getTypeConfig().getBillConfigsById((Long)writeOffBillPk);
                    value = writeOffBillConfig.getBillType();
                } else {

                    value = writeOffObject.getValue(columnConfig.getSrcField());
                }
                // Each value is prefixed with its text length so joined keys cannot collide:
                // values a_b and c give 3_a_b1_c, while a and b_c give 1_a3_b_c. A null value
                // becomes the text null, giving 4_null.
                key.append(String.valueOf(value).length()).append('_').append(value);
            }
            if (!groupMap.containsKey(key.toString())) {
                // Each new key gets its own empty queue bound to the same scheme context.
                groupMap.put(key.toString(), new WriteOffObjectQueue(new ArrayList(1), schemeContextConfig, null));
            }
            groupMap.get(key.toString()).add(writeOffObject);
        }
        List<IWriteOffQueue> writeOffQueues = new ArrayList<>(12);
        Set<Map.Entry<String, IWriteOffQueue>> set = groupMap.entrySet();
        for (Iterator<Map.Entry<String, IWriteOffQueue>> iterator = set.iterator(); iterator.hasNext();) {
            Map.Entry<String, IWriteOffQueue> entry = iterator.next();
            writeOffQueues.add(entry.getValue());
        }
        return writeOffQueues;
    }

    /**
     * 从源队列中取出与分组队列对应的核销对象
     *
     * @param srcWriteOffQueue 源队列
     * @param writeOffQueue 分组后的队列
     * @return 取出的队列
     */
    protected IWriteOffQueue groupByRecordGroupQueus(IWriteOffQueue srcWriteOffQueue, IWriteOffQueue writeOffQueue, SchemeContextConfig schemeContextConfig, Map<String, List<String>> map) {
        // In whole or last-whole mode, objects are matched by identity: the key is the primary key
        // and quantity of the grouped queue's first object, e.g. 1001_5, and the mapping lists the
        // other-queue objects paired with it; otherwise matching is by quantity.
        if(schemeContextConfig.isWhole() || schemeContextConfig.isLastWhole()){
            String key = writeOffQueue.peek().getPkValue().toString() + "_" + writeOffQueue.peek().getWriteOffNumber().toString();
            return pickWfObject(srcWriteOffQueue, map, key, schemeContextConfig);
        }
        return  groupByRecordGroupQueus(srcWriteOffQueue, writeOffQueue);
    }

    /**
     * Asks the source queue's pollQueue for the grouped queue's total write-off quantity, e.g.
     * objects of 3 and 5 give 8, passing false through unchanged.
     */
    protected IWriteOffQueue groupByRecordGroupQueus(IWriteOffQueue srcWriteOffQueue, IWriteOffQueue writeOffQueue) {
        BigDecimal writeOffNumber = writeOffQueue.getSumWriteOffNumber();
        return srcWriteOffQueue.pollQueue(false, writeOffNumber);
    }

    /**
     * 取队列指定核销对象
     * @param writeOffQueue  源队列
     * @param map 核销对象key的映射
     * @param key 核销对象key
     * @return 挑选的目标队列
     */
    private  IWriteOffQueue pickWfObject(IWriteOffQueue writeOffQueue, Map<String, List<String>> map, String key, SchemeContextConfig schemeContextConfig) {
        // Matched objects go into a fresh queue tied to the same scheme context.
        IWriteOffQueue resultWriteOffQueue = new WriteOffObjectQueue(new ArrayList(1), schemeContextConfig, null);
        int size = writeOffQueue.size();
        List<String> valueList = map.get(key);
        // Rotates the source queue exactly once: each object is polled and moved to the result if
        // its key is still in the list, otherwise added back at the tail, so unmatched objects end
        // in their original order. E.g. queue a,b,c with list [b] yields result b and leaves a,c.
        while(size>0){
            WriteOffObjectBase writeOffObjectBase = writeOffQueue.poll();
            String assistValue = writeOffObjectBase.getPkValue().toString() + "_" + writeOffObjectBase.getWriteOffNumber().toString();
            if (valueList.contains(assistValue)) {
                resultWriteOffQueue.add(writeOffObjectBase);
                // Removing the matched key means objects sharing a key are taken only as often as
                // it appears; this edits the shared mapping list, so later lookups of that key see
                // fewer entries.
                valueList.remove(assistValue);
            } else {
                writeOffQueue.add(writeOffObjectBase);
            }
            size -= 1;
        }
        return resultWriteOffQueue;
    }
    /**
     * 获取区分分组的单据配置对应的队列
     */
    private IWriteOffQueue getWriteOffQueue(List<IWriteOffQueue> writeOffQueueList,
        RecordGroupConfig recordGroupConfig) {
        // Returns the first non-empty queue whose first object's bill config alias equals the
        // configured group bill type. Only that first object is checked, since a queue is taken to
        // hold one bill's objects.
        String groupBillType = recordGroupConfig.getGroupBillType();
        for (IWriteOffQueue writeOffQueue : writeOffQueueList) {
            if (!writeOffQueue.isEmpty()) {
                DynamicObject wfBillEntity = writeOffQueue.peek().getWfBillEntity();
                String billAlias = getTypeConfig().getBillConfigsById((Long)wfBillEntity.getPkValue()).getBillAlias();
                if (groupBillType.equals(billAlias)) {
                    return writeOffQueue;
                }
            }
        }
        return null;
    }

    /**
     * Produces one GeneratorBillWf per non-empty queue, holding the non-null results of every BOTP
     * config of that queue's bill.
     */
    private List<GeneratorBillWf> generateBill(List<IWriteOffQueue> writeOffQueues) {
        List<GeneratorBillWf> bills = new ArrayList<>(12);
        // One generator is shared by all queues, so the check at the end covers everything
        // generated in this call.
        WriteOffBillGenerator generator = new WriteOffBillGenerator();

        for (IWriteOffQueue writeOffQueue : writeOffQueues) {

            // 0.跳过空队列
            if (writeOffQueue.isEmpty()) {
                continue;
            }

            // 1.取出队列中的核销对象集合
            final List<WriteOffObjectBase> writeOffObjects = writeOffQueue.peekAll();
            // 1.1同一队列的核销对象属于同一核销单据，取第一个即可
            Long wfBillEntityId = (Long)writeOffObjects.get(0).getWfBillEntity().getPkValue();

            // 1.2通过WriteOffTypeConfig中获取实体对应的单据配置
            WriteOffBillConfig writeOffBillConfig = getTypeConfig().getBillConfigsById(wfBillEntityId);

            // 1.3获取实体下的botp的配置信息，一个核销单据可能对应有多个botp
            List<BillBotpConfig> billBotpConfigs = writeOffBillConfig.getBillBotpConfigs();

            GeneratorBillWf generateBills = new GeneratorBillWf();

            for (BillBotpConfig botp : billBotpConfigs) {
                AutoGeneratorParam param = new AutoGeneratorParam();
                param.setBotp(botp);
                param.setTypeConfig(typeConfig);
                param.setWriteOffObjects(writeOffObjects);
                // Every queue of the group is passed in, not only the current one, so generation
                // can see the whole group.
                param.setWriteOffQueues(writeOffQueues);
                AutoBill autoBill = generator.generate(param);

                if (autoBill != null) {
                    generateBills.add(autoBill);
                }
            }
            bills.add(generateBills);
        }

        // 打包处理
        generator.check();

        return bills;
    }

    /**
     * Groups objects built from generated bills by bill alias, skipping auto bills flagged as not
     * needing generation.
     */
    private Map<String, List<WriteOffObjectBase>>
        buildAutoBillWFObjects(WriteOffTypeConfig typeConfig, List<GeneratorBillWf> generateBills) {

        // 按单据类型分组的核销对象
        Map<String, List<WriteOffObjectBase>> writeOffObjectMap = new HashMap<>(16);
        List<WriteOffBillConfig> billConfigs = typeConfig.getBillConfigs();
        // 把生成的整理成WriteOffObject
        for (GeneratorBillWf wf : generateBills) {
            List<AutoBill> autoBillList = wf.getAutoBillList();
            for (AutoBill autoBill : autoBillList) {
                if (!autoBill.getNeedGenerate())
                    continue;

                List<DynamicObject> autoBillObjs = autoBill.getAutoBill();

                // The bill config is matched by alias against the auto bill's type key, and the
                // entry key set on the auto bill is the main-field entry of that config's column
                // config.
                WriteOffBillConfig writeOffBillConfig = billConfigs.stream()
                    .filter(n -> n.getBillAlias().equals(autoBill.getBillTypeKey())).findFirst().orElse(null);

                // 通过 WriteOffBillConfig，获取对应的WriteOffColumnConfig配置
                String mainFieldEntry = writeOffBillConfig.getWriteOffColumnConfig().mainFieldCalClass().mainFieldEntry();

                autoBill.setEntryKey(mainFieldEntry);

                // 把生成的单据整理成核销对象
                List<WriteOffObjectBase> writeOffObjects = getAutoObjects(typeConfig, autoBillObjs, writeOffBillConfig);

                // Later auto bills of an alias already present append to the list first returned
                // by getAutoObjects for that alias.
                List<WriteOffObjectBase> objectList = writeOffObjectMap.get(autoBill.getBillTypeKey());
                if (objectList != null) {
                    writeOffObjectMap.get(autoBill.getBillTypeKey()).addAll(writeOffObjects);
                } else {
                    writeOffObjectMap.put(autoBill.getBillTypeKey(), writeOffObjects);
                }
            }
        }
        return writeOffObjectMap;
    }

    /**
     * Serializes one entry per generated bill object, with its id, entity name and bill number
     * plus the delete flag, filter string and BOTP rule of its auto bill. Unlike
     * buildAutoBillWFObjects, it skips only auto bills whose object list is null, not those by the
     * needGenerate flag.
     */
    private String buildWriteDetail(List<GeneratorBillWf> generateBills) {
        BackWriteOffDetail detail = new BackWriteOffDetail();
        for (GeneratorBillWf generateBill : generateBills) {
            List<AutoBill> autoBillList = generateBill.getAutoBillList();

            for (AutoBill autoBill : autoBillList) {
                List<DynamicObject> objects = autoBill.getAutoBill();

                if (objects == null)
                    continue;

                Boolean delete = autoBill.getDelete();
                String filterString = autoBill.getFilterString();
                String botpRule = autoBill.getBotpRule();

                for (DynamicObject object : objects) {
                    BackWriteOffDetail.AutoGeneration autoGeneration = new BackWriteOffDetail.AutoGeneration();
                    String name = object.getDataEntityType().getName();
                    autoGeneration.setBillId((Long)object.getPkValue());
                    autoGeneration.setBillType(name);

                    // The bill number field name comes from the bill entity type, so every
                    // generated object's type must be a BillEntityType or the cast fails.
                    String billNo = ((BillEntityType)object.getDataEntityType()).getBillNo();
                    autoGeneration.setBillNo(object.getString(billNo));
                    autoGeneration.setDelete(delete);
                    autoGeneration.setFilterString(filterString);
                    autoGeneration.setBotpRule(botpRule);
                    detail.addAutoBill(autoGeneration);
                }
            }
        }
        return JSONObject.toJSONString(detail);
    }

    // 把生成的单据整理成核销对象,并记录自动生成的单据和合并后单据的关系
    private List<WriteOffObjectBase> getAutoObjects(WriteOffTypeConfig typeConfig, List<DynamicObject> autoBillObjs,
        WriteOffBillConfig writeOffBillConfig) {
        List<WriteOffObjectBase> writeOffObjects = new ArrayList<>(16);

        // The head mapping is keyed by bill type plus primary key, built the same way as billKey
        // below.
        Map<String, DynamicObject> autoBillHeadMapping = snapShootHolder.getAutoBillHeadMapping();
        boolean mergeAutoBill = snapShootHolder.isMergeAutoBill();

        for (DynamicObject autoBillObj : autoBillObjs) {
            String billKey = CommonUtils.getWfBillKey(writeOffBillConfig.getBillType(), autoBillObj.getPkValue());
            DynamicObject bill = autoBillHeadMapping.get(billKey);
            // 把自动单据生成的核销对象
            List<WriteOffObject> writeOffObjectList =
                WriteOffGroupHelper.buildAutoWriteOffObjects(typeConfig, writeOffBillConfig, autoBillObj, snapShootHolder);

            // 如果配置了合单，需要记录自动生成的单据合成的单据
            for (WriteOffObject wfObj : writeOffObjectList) {
                WriteOffObjectBase writeOffObjectBase = wfObj.getWriteOffObjectBase();
                // When merging is on, each object records the merged bill found in the head
                // mapping, which is null if the mapping has no entry for that key.
                if (mergeAutoBill) {
                    writeOffObjectBase.setMergeAutoBill(bill);
                }

                writeOffObjects.add(writeOffObjectBase);
            }
        }
        return writeOffObjects;
    }

    /**
     * 核销投影记录
     */
    protected WriteOffRecordMapper writeOffRecord(List<IWriteOffQueue> writeOffQueues, String wbDetail, SchemeContextConfig schemeContextConfig) {
        // The strategy is chosen from the type config and execute context, then given the type
        // config and this round's scheme context. It builds the record from the group's queues,
        // including any queues added for generated bills.
        WriteOffExecuteContext executeContext = getExecuteContext();
        AbstractWriteOffRecordStrategy recordStrategy =
            WriteOffRecordStrategyFactory.getStrategy(typeConfig, executeContext);
        recordStrategy.setTypeConfig(getTypeConfig());
        recordStrategy.setSchemeContextConfig(schemeContextConfig);
        return recordStrategy.generate(typeConfig, writeOffQueues, wbDetail);
    }

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return null;
    }

    public WriteOffTypeConfig getTypeConfig() {
        return typeConfig;
    }

    public void setTypeConfig(WriteOffTypeConfig typeConfig) {
        this.typeConfig = typeConfig;
    }

    public WriteOffTypeContext getSnapShootHolder() {
        return snapShootHolder;
    }

    public void setSnapShootHolder(WriteOffTypeContext snapShootHolder) {
        this.snapShootHolder = snapShootHolder;
    }

    public WriteOffExecuteContext getExecuteContext() {
        return executeContext;
    }

    public void setExecuteContext(WriteOffExecuteContext executeContext) {
        this.executeContext = executeContext;
    }

    /**
     * 获取主队列核销对象与其他队列核销对象的映射
     */
    private Map<String, List<String>> getWfQueueMapping(List<IWriteOffQueue> writeOffQueueList) {
        // Pairs objects by position: for each index j of the main queue, the key pk_quantity of
        // main object j maps to object j of every other queue. E.g. a main queue m0,m1 and one
        // other queue a0..a3 give m0 to [a0] and m1 to [a1,a2,a3].
        Map<String, List<String>> result = new HashMap<>(16);
        //队列个数
        int size = writeOffQueueList.size();
        //第一个队列的大小
        int queueSize = writeOffQueueList.get(0).size();
        //获取主队列里的核销对象
        List<WriteOffObjectBase> mainWriteOffObjectList = writeOffQueueList.get(0).peekAll();
        // The main queue comes from getWriteOffQueue, which only returns a non-empty queue, so at
        // least one key is produced.
        for (int j = 0; j < queueSize; j++) {
            //核销对象的key
            String mainWfObjKey = mainWriteOffObjectList.get(j).getPkValue().toString() + "_" + mainWriteOffObjectList.get(j).getWriteOffNumber();
            for (int i = 1; i < size; i++) {
                //获取其他队列的key List
                List<String> assistWfObjStr = result.getOrDefault(mainWfObjKey, new ArrayList<String>(16));
                //获取其他队列的核销列表
                List<WriteOffObjectBase> assistWriteOffObjectList = writeOffQueueList.get(i).peekAll();
                int assistWriteOffQueueSize = assistWriteOffObjectList.size();
                //按相同位置对应主队列的核销对象
                if (assistWriteOffQueueSize > j) {
                    assistWfObjStr.add(assistWriteOffObjectList.get(j).getPkValue().toString() + "_" + assistWriteOffObjectList.get(j).getWriteOffNumber().toString());
                }
                //主队列遍历完成，且子队列中还有数据，把子队列剩余数据加入当前assistWfObjStr
                if(j == queueSize - 1 && j < assistWriteOffQueueSize - 1){
                    dealAssistWfObj(assistWfObjStr, assistWriteOffObjectList, j+1);
                }

                result.put(mainWfObjKey, assistWfObjStr);
            }
        }
        return result;
    }

    /**
     * Appends keys of objects from index onward to the given list in place; an index at or beyond
     * the size adds nothing.
     */
    private void dealAssistWfObj(List<String> assistWfObjList, List<WriteOffObjectBase> assistWriteOffObjectList, int index){
        while(index < assistWriteOffObjectList.size()){
            WriteOffObjectBase writeOffObjectBase = assistWriteOffObjectList.get(index);
            assistWfObjList.add(writeOffObjectBase.getPkValue().toString() + "_" + writeOffObjectBase.getWriteOffNumber().toString());
            index += 1;
        }
    }
}
