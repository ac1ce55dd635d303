package kd.mpscmm.mscommon.writeoff.business.engine;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.IBackWfStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfKdtxParamHolder;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.impl.AbstractBackWfStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.impl.LeftRightBackWfStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.impl.MainAssistBackWfStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.impl.UpDownBackWfStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffRecordHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffServerHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteSeqHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReverseWriteOffEngine {
    private static final Log logger = LogFactory.getLog(ReverseWriteOffEngine.class);

    /**
     * Operation key that routes execute to entry-level reversal; it is compared with equals, so it
     * must match exactly.
     */
    private static final String ENTRY_BACK_WF = "entryBackWf";


    /**
     * A null key means the entities are write-off records picked by hand, and any key other than
     * the two named ones is treated as a bill operation looked up in the scheme configuration.
     * paramMap is read only on the charge-against path. Every path reads dataEntities[0], so the
     * array must not be empty.
     */
    public static void execute(DynamicObject[] dataEntities, String operationKey, Map<String, Object> paramMap) {
        if (operationKey == null) {
            startHandBackWriteOff(dataEntities);
        } else if ("chargeAgainstRecordKey".equals(operationKey)) {
            startCaWfRecord(dataEntities, paramMap);
        }else if (ENTRY_BACK_WF.equals(operationKey)){
            entryBackWriteOff(dataEntities);
        }else {
            startBackWriteOff( dataEntities,operationKey);
        }

    }

    /**
     * Only the first entity is handed on, together with a new empty map, and always to a
     * left-right strategy whatever its template type; no sequence or holder is set up here.
     */
    private static void entryBackWriteOff(DynamicObject[] dataEntities) {
        Map<String, List<DynamicObject>> billBackMap = new HashMap<>(16);
        IBackWfStrategy leftRight = new LeftRightBackWfStrategy();
        leftRight.entryBackWriteOff(dataEntities[0],billBackMap);


    }

    /**
     * 执行走流程的反核销，这个地方只需要分配参数，
     *
     * @param dataEntities
     */
    private static void startBackWriteOff(DynamicObject[] dataEntities,String operationKey) {
        // start is taken only once, so each log line below reports the time since the method
        // began, not the time of one write-off type.
        long start = System.currentTimeMillis();
        String seq = WriteSeqHelper.getSeq();

        List<WriteOffTypeConfig> typeConfigs = getWfTypes(dataEntities[0].getDataEntityType(),operationKey);
        Set<Object> orgIdSet = WriteOffServerHelper.getWFPlanOrgSet(dataEntities);

        // Configs are walked from last to first, and each one gets its own holder, whose doKdtx
        // runs before the next config starts.
        for (int i = typeConfigs.size() - 1; i >= 0; i--) {
            WriteOffTypeConfig typeConfig = typeConfigs.get(i);
            // The organization filter applies only to plan types, and only when orgIdSet lacks the
            // id 0; if orgIdSet contains 0L, no bill is skipped for any type.
            boolean isCheckWfPlan = WriteOffServerHelper.getAllWFPlanType().contains(typeConfig.getId())&&!orgIdSet.contains(0l);
            String recordBillType = typeConfig.getRecordNum();
            // A type without a record bill type is skipped before a holder is created, so doKdtx
            // is not called for it.
            if (StringUtils.isBlank(recordBillType)) {
                continue;
            }

            // Records for this type are keyed by bill primary key; a bill with no records gets the
            // empty list below, so no strategy runs for it.
            Map<Long, List<DynamicObject>> wfRecordMap = WriteOffServerHelper.loadWfRecord(typeConfig, dataEntities);
            BackWfKdtxParamHolder holder = new BackWfKdtxParamHolder();
            for (DynamicObject entry : dataEntities) {
                // 只反核销组织允许核销的单据
                if(isCheckWfPlan && !WriteOffServerHelper.isWriteOffPlan(orgIdSet,entry.getDynamicObject("org").getLong("id"))){
                    continue;
                }
                // The key is cast to Long so that it matches the Long keys of wfRecordMap.
                Long billId = (Long) entry.getPkValue();
                String billType = entry.getDataEntityType().getName();
                List<DynamicObject> recordList = wfRecordMap.getOrDefault(billId, Collections.emptyList());


                // Each record gets a new strategy, limited to this single bill through the flow
                // bill type and id. Sorting with FALSE links records by both billno and assbillno.
                if (WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT == typeConfig.getWfRecordTemplateEnum()) {
                    // 左右核销
                    List<DynamicObject> list = wfRecordSort(recordList, Boolean.FALSE);
                    for (DynamicObject record : list) {
                        AbstractBackWfStrategy leftRight = new LeftRightBackWfStrategy();
                        leftRight.setFlowBillType(billType);
                        leftRight.setFlowBillIds(Collections.singletonList(billId));
                        setBackWfStrategyParam(typeConfig, seq, holder, leftRight);
                        leftRight.backWriteOff(record);
                    }
                } else if (WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN == typeConfig.getWfRecordTemplateEnum()) {
                    // Up-down sorting links records through the entry billno only.
                    List<DynamicObject> list = wfRecordSort(recordList, Boolean.TRUE);
                    for (DynamicObject record : list) {
                        // 上下游核销
                        AbstractBackWfStrategy upDown = new UpDownBackWfStrategy();
                        upDown.setFlowBillType(billType);
                        upDown.setFlowBillIds(Collections.singletonList(billId));
                        setBackWfStrategyParam(typeConfig, seq, holder, upDown);
                        upDown.backWriteOff(record);

                    }
                } else if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == typeConfig.getWfRecordTemplateEnum()) {// 主辅币核销
                    // Main-assist records run in the order they were loaded, with no sorting.
                    for (DynamicObject record : recordList) {
                        AbstractBackWfStrategy mainAssist = new MainAssistBackWfStrategy();
                        mainAssist.setFlowBillType(billType);
                        mainAssist.setFlowBillIds(Collections.singletonList(billId));
                        setBackWfStrategyParam(typeConfig, seq, holder, mainAssist);
                        mainAssist.backWriteOff(record);

                    }


                }
            }


            long end = System.currentTimeMillis();
            logger.info("startBackWriteOff反核销执行的时间:" + (end - start) + "ms");
            // doKdtx runs once per type config after all bills have been handled, even if no
            // record was reversed.
            holder.doKdtx();
        }
    }

    /**
     * 获取当前单据和操作关联的核销类型
     *
     * @param entityType
     * @param operationKey
     * @return
     */
    private static List<WriteOffTypeConfig> getWfTypes(IDataEntityType entityType,String operationKey) {
        // Returns an empty list when no scheme names this entity and operation, so
        // startBackWriteOff does nothing.
        List<WriteOffTypeConfig> list = new ArrayList<>(16);
        List<Long> wfTypeList = getWfTypeList(operationKey,entityType.getName());
        if(wfTypeList.isEmpty()){
            logger.info("核销类别为空");
            return Collections.emptyList();
        }

        QFilter typeFilter = new QFilter("id", "in",wfTypeList);
        // Ids that repeat in wfTypeList give one loaded object each, because the result is a map
        // keyed by id; the order of the configs follows the map's values.
        Map<Object, DynamicObject> writeOffObjs = BusinessDataServiceHelper.loadFromCache(
             "msmod_writeofftype", typeFilter.toArray());

        for (DynamicObject wfType : writeOffObjs.values()) {
            list.add(WriteOffTypeConfig.build(wfType));
        }
        return list;
    }

    /**
     * A scheme set adds its write-off type when at least one of its scheme bills names this entity
     * and lists the operation in rewriteoffop. The split on commas does not trim, so
     * "save,unaudit" matches "unaudit" but "save, unaudit" does not. A set adds its id once even
     * when several rows match, but the same id can come again from another set.
     */
    private static List<Long> getWfTypeList(String operationKey,String reqbillEntity) {
        // This filter only preselects sets that have some row for the entity; the loop checks
        // again because both conditions must hold on the same scheme bill row.
        QFilter billFilter = new QFilter("msmod_scheme_bill.writeoffbill.wfbill","=",reqbillEntity);
        Map<Object, DynamicObject> schemeSetObjs = BusinessDataServiceHelper.loadFromCache("msmod_schemeset", billFilter.toArray());

        List<Long> wfTypeIdList = new ArrayList<>(8);
        for (DynamicObject schemeObj : schemeSetObjs.values()) {
            boolean isContainOp = false;
            DynamicObjectCollection schemeBills = schemeObj.getDynamicObjectCollection("msmod_scheme_bill");
            for (DynamicObject schemeBill : schemeBills) {
                String op = schemeBill.getString("rewriteoffop");
                DynamicObject writeOffBill = schemeBill.getDynamicObject("writeoffbill");
                String billEntity = writeOffBill.getDynamicObject("wfbill").getString("number");
                String[] ops = op.split(",");
                Set<String> opSet = new HashSet<>(Arrays.asList(ops));
                // 流程实体相同，且反核销操作包含当前操作
                if(reqbillEntity.equals(billEntity) && opSet.contains(operationKey) ){
                    isContainOp = true;
                }
            }
            if(isContainOp){
                Long wfTypeId = (Long)schemeObj.getDynamicObject("writeofftype").getPkValue();
                wfTypeIdList.add(wfTypeId);
            }

        }
        return wfTypeIdList;
    }

    /**
     * Builds a new msmod_updownwfrecordt_inh record, which is not saved here, and appends it to
     * objects. Its headwfinfo_tag JSON holds one autoList item with billNo autoBillNo, wfnumber is
     * sortId, and there is one entry row per entryBillNo. A record built with entry "A" is grouped
     * by wfRecordSort under a record whose autoList has "A", and it is placed ahead of that
     * record.
     */
    public static void getDynamicObject(List<DynamicObject> objects, String sortId, String autoBillNo, String... entryBillNo) {
        DynamicObject dysObj = BusinessDataServiceHelper.newDynamicObject("msmod_updownwfrecordt_inh");
        // autoBillNo is placed into the JSON text as given; billId, billType, delete and
        // filterString are fixed.
        String wfInfo = "{\"autoList\":[{\"billId\":1118072973727679488,\"billNo\":\"" + autoBillNo + "\",\"billType\":\"im_transinbill\",\"delete\":true,\"filterString\":\"\"}]}";
        dysObj.set("headwfinfo_tag", wfInfo);
        dysObj.set("wfnumber", sortId);
        DynamicObjectCollection dynamicObjectCollection = dysObj.getDynamicObjectCollection("entry");
        for (String billNo : entryBillNo) {
            DynamicObject object = dynamicObjectCollection.addNew();
            object.set("billno", billNo);
        }
        objects.add(dysObj);
    }

    /**
     * 流水排序
     *
     * @param recordList
     * @return
     */
    private static List<DynamicObject> wfRecordSort(List<DynamicObject> recordList,Boolean isUpDownWf) {

        // The list is copied because the sorting removes items, which leaves the caller's list
        // unchanged.
        List<DynamicObject> list = new ArrayList<>(recordList);
        // 最后返回的结果
        List<DynamicObject> recordSortList = new ArrayList<>(8);
        List<DynamicObject> empty = new ArrayList<>(8);
        // Each pass takes the first remaining record as the head of a group and removes it, along
        // with every record chained to it, so the loop ends once all records have been placed.
        while (CollectionUtils.isNotEmpty(list)) {
            BackWriteOffDetail backWriteOffDetail = WriteOffRecordHelper.getWfInfo(list.get(0));
            List<BackWriteOffDetail.AutoGeneration> autoList = backWriteOffDetail.getAutoList();
            if (CollectionUtils.isEmpty(autoList)){
                // 没有自动生成的单据，单独收集，最后放到最前面
                empty.add(list.get(0));
                list.remove(list.get(0));
                continue;
            }
            // 同一源单产生的核销记录
            List<DynamicObject> singleRecordlist = new ArrayList<>(8);
            Set<String> autoBillNoList = autoList.stream().map(BackWriteOffDetail.AutoGeneration::getBillNo).collect(Collectors.toSet());
            singleRecordlist.add(list.get(0));
            list.remove(list.get(0));
            getSort(list, autoBillNoList, singleRecordlist,isUpDownWf);
            // 倒序，引用方记录排在前面
            Collections.reverse(singleRecordlist);
            recordSortList.addAll(singleRecordlist);

        }
        // All records without an autoList go first, in the order they were found, ahead of all
        // groups.
        recordSortList.addAll(0, empty);
        return recordSortList;
    }

    private static void getSort(List<DynamicObject> recordList, Set<String> autoBillNoList, List<DynamicObject> list,Boolean isUpDownWf) {
         Iterator<DynamicObject> iterator = recordList.iterator();
            while (iterator.hasNext()) {
            DynamicObject object = iterator.next();

            DynamicObjectCollection entryListNew = object.getDynamicObjectCollection("entry");
            List<String> entryBillNo = new ArrayList<>(12);
            if(isUpDownWf) {
                entryBillNo= entryListNew.stream().map(n -> n.getString("billno")).collect(Collectors.toList());
            }else{
                // 左右核销同时取单据号和辅助单据号
                for (DynamicObject entry : entryListNew) {
                    String billNo = entry.getString("billno");
                    String assBillNo = entry.getString("assbillno");
                    entryBillNo.add(billNo);
                    entryBillNo.add(assBillNo);
                }
            }
            // One shared bill number is enough to link the record into the chain.
            boolean contain = entryBillNo.stream().anyMatch(item -> autoBillNoList.contains(item));
            if (contain) {
                list.add(object);
                // The record is removed before the recursion, so the deeper call cannot pick it
                // again.
                iterator.remove();
                BackWriteOffDetail backWriteOffDetail = WriteOffRecordHelper.getWfInfo(object);
                List<BackWriteOffDetail.AutoGeneration> autoList = backWriteOffDetail.getAutoList();
                if (CollectionUtils.isNotEmpty(autoList)) {
                    Set<String> autoBillNoListNew = autoList.stream().map(BackWriteOffDetail.AutoGeneration::getBillNo).collect(Collectors.toSet());
                    getSort(recordList, autoBillNoListNew, list,isUpDownWf);
                    // 递归已移除了记录，重新遍历剩余记录
                    iterator = recordList.iterator();
                }
            }
        }
    }


    /**
     * 执行手工反核销
     *
     * @param dataEntities
     */
    private static void startHandBackWriteOff(DynamicObject[] dataEntities) {
        // Reverses write-off records the user chose directly; all of them share one sequence value
        // and one holder, whose doKdtx runs once at the end.
        String seq = WriteSeqHelper.getSeq();
        String name = dataEntities[0].getDataEntityType().getName();
        WriteoffTemplateTypeEnum wfTemplateType = WriteOffRecordHelper.getWfTemplateTypeByChildEntity(name);
        // The method returns without any reversal when the record entity maps to no template type.
        if (wfTemplateType == null) {
            return;
        }
        // Only the first record is checked for a write-off type here; each record's own type is
        // loaded later in getWfType.
        DynamicObject wfTypeOb = dataEntities[0].getDynamicObject("writeofftypeid");
        if (wfTypeOb == null) {
            return;
        }

        List<DynamicObject> records = new ArrayList<>(Arrays.asList(dataEntities));
        BackWfKdtxParamHolder holder = new BackWfKdtxParamHolder();
        if (WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT == wfTemplateType) {
            // 检查使用
            checkRecord(records, Boolean.FALSE);
            List<DynamicObject> recordList = wfRecordSort(records,Boolean.FALSE);
            for (DynamicObject entry : recordList) {
                WriteOffTypeConfig wfType = getWfType(entry);
                IBackWfStrategy leftRight = new LeftRightBackWfStrategy();
                setBackWfStrategyParam(wfType, seq, holder, leftRight);
                leftRight.backWriteOff(entry);
            }
        } else if (WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN == wfTemplateType) {
            checkRecord(records, Boolean.TRUE);
            // A new copy of the array is sorted here, separate from records.
            List<DynamicObject> recordList = wfRecordSort(new ArrayList<>(Arrays.asList(dataEntities)),Boolean.TRUE);
            for (DynamicObject entry : recordList) {
                WriteOffTypeConfig wfType = getWfType(entry);
                IBackWfStrategy upDown = new UpDownBackWfStrategy();
                setBackWfStrategyParam(wfType, seq, holder, upDown);
                upDown.backWriteOff(entry);
            }
        } else if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == wfTemplateType) {
            // Main-assist records are neither checked nor sorted; instead, records sharing their
            // sequence are added to the batch.
            List<DynamicObject> recordList = new ArrayList<>(Arrays.asList(dataEntities));
            if (CollectionUtils.isEmpty(recordList)) {
                return;
            }
            // 将同一流水号的其他记录加入一起处理
            Map<Object, DynamicObject> resultMap = getSeqRecords(recordList, wfTemplateType);
            recordList.addAll(resultMap.values());
            for (DynamicObject entry : recordList) {
                WriteOffTypeConfig wfType = getWfType(entry);
                IBackWfStrategy mainAssist = new MainAssistBackWfStrategy();
                setBackWfStrategyParam(wfType, seq, holder, mainAssist);
                mainAssist.backWriteOff(entry);
            }
        }
        // The holder has registered the type of every record handled above.
        holder.doKdtx();
    }

    /**
     * Seq, holder and type config are set only on AbstractBackWfStrategy subclasses, but the type
     * is always added to the holder, so doKdtx and doCaKdtx see every type used.
     */
    private static void setBackWfStrategyParam(WriteOffTypeConfig wfType, String seq, BackWfKdtxParamHolder holder, IBackWfStrategy strategy) {
        if (strategy instanceof AbstractBackWfStrategy) {
            AbstractBackWfStrategy abstractBackWfStrategy = (AbstractBackWfStrategy) strategy;
            abstractBackWfStrategy.setSeq(seq);
            // 提交事务用
            abstractBackWfStrategy.setHolder(holder);
            // 关联的核销类型配置
            abstractBackWfStrategy.setTypeConfig(wfType);
        }
        holder.addWfType(wfType);
    }

    /**
     * Charge-against reversal: every strategy is flagged with setCa and limited to the
     * charge-against bill type and ids from paramMap, and the holder is finished with doCaKdtx,
     * which also receives paramMap.
     */
    private static void startCaWfRecord(DynamicObject[] dataEntities, Map<String, Object> paramMap) {
        String seq = WriteSeqHelper.getSeq();
        String name = dataEntities[0].getDataEntityType().getName();
        // If no template type is found, no branch below matches, but getWfType still runs for each
        // record and doCaKdtx is still called.
        WriteoffTemplateTypeEnum wfTemplateType = WriteOffRecordHelper.getWfTemplateTypeByChildEntity(name);

        BackWfKdtxParamHolder holder = new BackWfKdtxParamHolder();
        List<DynamicObject> recordList = new ArrayList<>(Arrays.asList(dataEntities));
        if (CollectionUtils.isEmpty(recordList)) {
            return;
        }
        // 将同一流水号的其他记录加入一起处理
        Map<Object, DynamicObject> resultMap = getSeqRecords(recordList, wfTemplateType);
        recordList.addAll(resultMap.values());
        for (DynamicObject record : recordList) {
            WriteOffTypeConfig wfType = getWfType(record);

            // Both values are read again for each record, but they stay the same through the loop.
            String caBillType = (String) paramMap.get("caBillType");
            Map<Long, Long> caBillIdMapping = (Map<Long, Long>) paramMap.get("caBillIdMapping");
            // 主辅
            if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == wfTemplateType) {
                AbstractBackWfStrategy mainAssist = new MainAssistBackWfStrategy();
                mainAssist.setCa(true);
                mainAssist.setFlowBillType(caBillType);
                // Only the keys of caBillIdMapping become flow bill ids; a missing mapping passes
                // null.
                mainAssist.setFlowBillIds(caBillIdMapping == null ? null : new ArrayList<>(caBillIdMapping.keySet()));
                setBackWfStrategyParam(wfType, seq, holder, mainAssist);
                mainAssist.backWriteOff(record);
            }
            // 上下游
            else if (WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN == wfTemplateType) {
                AbstractBackWfStrategy upDown = new UpDownBackWfStrategy();
                upDown.setFlowBillType(caBillType);
                upDown.setCa(true);
                upDown.setFlowBillIds(caBillIdMapping == null ? null : new ArrayList<>(caBillIdMapping.keySet()));
                setBackWfStrategyParam(wfType, seq, holder, upDown);
                upDown.backWriteOff(record);
            }
            // 左右
            else if (WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT == wfTemplateType) {
                AbstractBackWfStrategy leftRight = new LeftRightBackWfStrategy();
                leftRight.setFlowBillType(caBillType);
                leftRight.setCa(true);
                leftRight.setFlowBillIds(caBillIdMapping == null ? null : new ArrayList<>(caBillIdMapping.keySet()));
                setBackWfStrategyParam(wfType, seq, holder, leftRight);
                leftRight.backWriteOff(record);
            }
        }

        holder.doCaKdtx(paramMap);
    }

    /**
     * 主辅核销时，查询与给定记录同一流水号的其他记录
     */
    private static Map<Object, DynamicObject> getSeqRecords(List<DynamicObject> recordList, WriteoffTemplateTypeEnum wfTemplateType) {

        // Only main-assist records are expanded; any other type, null included, gives an empty
        // map, so the caller adds nothing.
        if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST != wfTemplateType) {
            return new HashMap<>(1);
        }
        Set<Object> ids = recordList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        String billType = recordList.get(0).getDataEntityType().getName();
        Set<String> seqKeys = new HashSet<>(8);
        for (DynamicObject record : recordList) {
            String wfSeq = record.getString("wfseq");
            String verifySeq = record.getString("verifyseq");
            // Records that share a sequence pair fall into one key; for example, wfseq "S1" with
            // verifyseq "3" gives "S1&&3", which becomes wfseq = S1 and verifyseq = 3.
            String key = wfSeq + "&&" + verifySeq;
            seqKeys.add(key);

        }

        // This placeholder is replaced by the first key's filter; recordList is not empty, so
        // there is always at least one key.
        QFilter qFilterResult = new QFilter("1", "=", 1);
        boolean first = true;
        for (String seqKey : seqKeys) {
            String[] split = seqKey.split("&&");
            QFilter qFilter = new QFilter("wfseq", "=", split[0]);
            // verifyseq is parsed with Long.valueOf, so the stored text must be a whole number.
            qFilter.and("verifyseq", "=", Long.valueOf(split[1]));
            if (first){
                qFilterResult = qFilter;
                first = false;
            }else {
                qFilterResult.or(qFilter);
            }
        }
        // Ids already in recordList are left out, so the caller's addAll adds no duplicates.
        QFilter otherRecordFilter = new QFilter("id", "not in", ids);
        otherRecordFilter.and(qFilterResult);
        // The extra records are loaded from the same entity as the first record.
        return BusinessDataServiceHelper.loadFromCache(
                billType, otherRecordFilter.toArray());
    }

    /**
     * The record must carry writeofftypeid; its type is loaded from cache by primary key and
     * turned into a config.
     */
    private static WriteOffTypeConfig getWfType(DynamicObject entry) {
        DynamicObject wfTypeOb = entry.getDynamicObject("writeofftypeid");
        DynamicObject writeOffObj = BusinessDataServiceHelper.loadSingleFromCache(wfTypeOb.getPkValue(),
                "msmod_writeofftype");
        return WriteOffTypeConfig.build(writeOffObj);
    }

    private static void checkRecord(List<DynamicObject> records, Boolean isUpDownRecord) {
        Set<Object> recordIds = records.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        for (DynamicObject record : records) {
            BackWriteOffDetail backWriteOffDetail = WriteOffRecordHelper.getWfInfo(record);
            List<BackWriteOffDetail.AutoGeneration> autoList = backWriteOffDetail.getAutoList();
            // A record whose autoList is null has nothing that others could use, so it is skipped.
            if(autoList == null){
                continue;
            }
            List<Long> autoBillIds = autoList.stream().map(BackWriteOffDetail.AutoGeneration::getBillId).collect(Collectors.toList());
            QFilter qFilter = new QFilter("entry.billId", "in", autoBillIds);
            // 左右核销还需按辅助单据匹配
            if (!isUpDownRecord){
                // For left-right records, a match on the auxiliary bill id also counts as a use.
                qFilter.or("entry.assbillid", "in", autoBillIds);
            }


            String recordEntity = record.getDataEntityType().getName();

            List<Object> refRecordIds = QueryServiceHelper.queryPrimaryKeys(recordEntity, qFilter.toArray(), null, -1);
            Set<Object> useBills = new HashSet<>(refRecordIds);

            // Example: A generated bill X, and B has an entry with X. Selecting only A throws with
            // A's wfnumber and B's id. Selecting A and B passes, and wfRecordSort then reverses B
            // first.
            if (!recordIds.containsAll(refRecordIds)) {
                String wfNumber = record.getString("wfnumber");
                throw new KDBizException(
                        String.format(ResManager.loadKDString("核销记录(%1$s)的自动生成单据被核销记录（%2$s）所引用，请先处理引用的核销记录。",
                                "ReverseWriteOffEngine_0", "mpscmm-mscommon-writeoff"),

                                wfNumber, JSONObject.toJSONString(useBills)));
            }

        }
    }


}
