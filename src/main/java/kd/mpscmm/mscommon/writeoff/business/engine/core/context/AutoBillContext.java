package kd.mpscmm.mscommon.writeoff.business.engine.core.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffColumnConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.common.util.BotpLinkHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.writeoff.params.AutoBill;
import kd.sdk.mpscmm.mscommon.writeoff.params.GeneratorBillWf;

import org.apache.commons.collections.CollectionUtils;

/**
 * 生单上下文
 */
public class AutoBillContext extends AbstractWriteOffTypeContext {

    /**
     * 自动生成单据容器
     * key : billtype ；
     * value : 单据数据包
     */
    private Map<String, List<DynamicObject>> autoBillMap = new HashMap<>(8);

    /**
     * key buildUpBillId;
     * value dyna;
     */
    private Map<String, DynamicObject> autoBill = new HashMap<>(16);
    /**
     * key wfbillkey;
     * value dyna;
     */
    private Map<String, DynamicObject> autoBillHeadMapping = new HashMap<>(16);

    public AutoBillContext(WriteOffTypeConfig typeConfig) {
        super(typeConfig);
    }

    public void addAutoBill(List<GeneratorBillWf> generateBills) {
        for (GeneratorBillWf generateBill : generateBills) {
            List<AutoBill> autoBillList = generateBill.getAutoBillList();
            for (AutoBill autoBill : autoBillList) {
                List<DynamicObject> bills = autoBill.getAutoBill();
                // Null or empty bill lists are skipped, so no empty bucket is created for their
                // bill type.
                if (bills == null || bills.size() == 0) {
                    continue;
                }
                String billType = autoBill.getBillType();
                List<DynamicObject> billset = autoBillMap.get(billType);
                if (billset == null) {
                    billset = new ArrayList<>(16);
                    autoBillMap.put(billType, billset);
                }
                billset.addAll(bills);
                // The head mapping is only built when merging is enabled; otherwise mergeAutoBill
                // returns the lists as they are.
                if(getTypeConfig().isMergeAutoBill()){
                    buildAutoBillEntryId(autoBill);
                }
            }
        }
    }

    private void buildAutoBillEntryId(AutoBill autoBill) {
        List<DynamicObject> autoBillObjs = autoBill.getAutoBill();
        if (CollectionUtils.isEmpty(autoBillObjs)) {
            return;
        }

        //按下游的单据类型找到对应的单据配置
        List<WriteOffBillConfig> billConfigs = getTypeConfig().getBillConfigs();

        //取第一个匹配的单据配置
        WriteOffBillConfig writeOffBillConfig = billConfigs.stream()
                .filter(n -> n.getBillAlias().equals(autoBill.getBillTypeKey())).findFirst().orElse(null);
        WriteOffColumnConfig writeOffColumnConfig = writeOffBillConfig.getWriteOffColumnConfig();
        // The column config supplies the entry that carries the main field used for grouping by
        // source, so a missing one stops the merge with a KDBizException.
        if (writeOffColumnConfig == null) {
            throw new KDBizException(EngineLang.mergeValidateFail());
        }


        String mainFieldEntry = writeOffBillConfig.getWriteOffColumnConfig().mainFieldCalClass()
                .mainFieldEntry();
        //需要merge的情况下，这里才需要进行处理
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(autoBill.getBillType());
        for (DynamicObject autoBillObj : autoBillObjs) {
            //按上游单据分组，同一上游的下游单据映射到首张单据
            String srcBillKey = BotpLinkHelper.buildUpBillId(autoBillObj, mainFieldEntry);
            DynamicObject mergeAutoBill = this.autoBill.get(srcBillKey);
            String autoBillKey = CommonUtils.getWfBillKey(dataEntityType.getName(), autoBillObj.getPkValue());
            // Example: bills A and B from source S1 and C from S2 arrive in that order. autoBill
            // ends as {S1: A, S2: C} and the mapping as {A: A, B: A, C: C}, because each head also
            // maps to itself.
            if(mergeAutoBill != null){
                autoBillHeadMapping.put(autoBillKey,mergeAutoBill);
            }else {
                this.autoBill.put(srcBillKey,autoBillObj);
                autoBillHeadMapping.put(autoBillKey,autoBillObj);
            }
        }
    }

    public Map<String, List<DynamicObject>> mergeAutoBill() {
        // With merging off, or no mapping recorded, the per-type lists are returned untouched.
        if (!getTypeConfig().isMergeAutoBill() || autoBillHeadMapping.isEmpty()) {
            return autoBillMap;
        }

        for (Map.Entry<String, List<DynamicObject>> entry : autoBillMap.entrySet()) {
            List<DynamicObject> value = entry.getValue();
            String key = entry.getKey();
            // An explicit iterator is used so merged bills can be removed from the list while it
            // is being walked.
            for (Iterator<DynamicObject> iterator = value.iterator(); iterator.hasNext(); ) {
                DynamicObject dyna = iterator.next();
                String wfBillKey = CommonUtils.getWfBillKey(key, dyna.getPkValue());
                DynamicObject mergeAutoBill = autoBillHeadMapping.get(wfBillKey);
                // A head maps to itself and stays in the list. Continuing the example, B's rows go
                // into A and B is removed, leaving [A, C].
                if(dyna.getPkValue().equals(mergeAutoBill.getPkValue())){
                    continue;
                }
                dealAutoBillEntry(mergeAutoBill,dyna);
                iterator.remove();
            }
        }

        return autoBillMap;
    }

    /**
     * Appends the rows of autoBill's billentry collection to sourceBill's billentry collection;
     * autoBill's own collection is not cleared here.
     */
    private void dealAutoBillEntry(DynamicObject sourceBill, DynamicObject autoBill) {
        if(sourceBill.getPkValue().equals(autoBill.getPkValue())){
            return;
        }
        DynamicObjectCollection sourceBillEntry = sourceBill.getDynamicObjectCollection("billentry");
        DynamicObjectCollection billentry = autoBill.getDynamicObjectCollection("billentry");
        sourceBillEntry.addAll(billentry);
    }

    /**
     * The getters return the live maps, so changes made by callers affect later adds and merges.
     */
    public Map<String, DynamicObject> getAutoBill() {
        return autoBill;
    }

    public Map<String, DynamicObject> getAutoBillHeadMapping() {
        return autoBillHeadMapping;
    }

    public Map<String, List<DynamicObject>> getAutoBillMap() {
        return autoBillMap;
    }
}
