/*
 * Runs the core write-off over a type's match groups. In flow mode the groups are sorted and split
 * into runs by scheme and flow config, and the group executor runs once per run in order;
 * otherwise it runs once over all groups. Before each run, every group is filtered and each
 * remaining object's source bill is logged. Match params then flag the type as writable and, when
 * the executor reports a match, as matched.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl.step;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeContextFlowConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WorkflowBillOperateConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffStepAction;
import kd.mpscmm.mscommon.writeoff.business.engine.core.AbstractWfGroupExecutor;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

public class WriteOffCoreSetpAction extends AbstractWriteOffStepAction {

    /**
     * One executor serves every run; it is re-initialised with the type context before each
     * doExecute.
     */
    private AbstractWfGroupExecutor wfGroupExecutor;

    public WriteOffCoreSetpAction(AbstractWfGroupExecutor wfGroupExecutor) {
        this.wfGroupExecutor = wfGroupExecutor;
    }

    @Override
    protected void doAction() {
        WriteOffTypeContext executeContext = getExecuteContext();
        // 1.获取匹配的单据
        List<WriteOffMatchGroup> allWriteOffGourps = executeContext.getMatchGroup();

        if (getWFExecuteContext().isFlowWriteOff()) {// 按流程
            LinkedHashMap<String, List<WriteOffMatchGroup>> sortByFlows = sortByFlows(allWriteOffGourps);
            for (List<WriteOffMatchGroup> writeOffMatchGroup : sortByFlows.values()) {
                doWriteOff(writeOffMatchGroup);
            }

        } else {
            doWriteOff(allWriteOffGourps);
        }

    }

    /**
     * The caller's list is sorted in place and then grouped. The LinkedHashMap keeps groups in
     * their sorted first-seen order, which sets the execution order.
     */
    private LinkedHashMap<String,List<WriteOffMatchGroup>> sortByFlows(List<WriteOffMatchGroup> allWriteOffGourps) {

        //先全量排下序
        allWriteOffGourps.sort(
                (o1,o2)->{

                    WorkflowBillOperateConfig wfFlowConfig1 = o1.getWfFlowConfig();
                    WorkflowBillOperateConfig wfFlowConfig2 = o2.getWfFlowConfig();

                    // Groups without a flow config sort before all that have one.
                    if(wfFlowConfig1==null){
                        return wfFlowConfig2==null ? 0 : -1;
                    }else if (wfFlowConfig2 ==null){
                        return 1;
                    }

                    //根据流程的sequence排序
                    Integer seq1 = wfFlowConfig1.getObj().getInt("seq");
                    Integer seq2 = wfFlowConfig2.getObj().getInt("seq");


                    // Ascending flow seq; for example, seq 3 against 5 gives -2, so the seq-3
                    // group runs first.
                    if(Integer.compare(seq1,seq2)!=0){
                        return seq1-seq2;
                    }
                    //在分录上的相对顺序
                    SchemeConfig schemeConfig1 = o1.getSchemeConfig();
                    SchemeConfig schemeConfig2 = o2.getSchemeConfig();

                    // On equal seq, whichever scheme appears earlier in the first group's flow
                    // scheme list wins. For example, with the list [S2, S1], a group on S1 sorts
                    // after one on S2. If neither scheme is listed, the result is 0.
                    for(SchemeContextFlowConfig configs:wfFlowConfig1.getSchemeContextConfigs()){
                        if(schemeConfig1.getId().equals(configs.getSchemeId())){
                            return schemeConfig2.getId().equals(configs.getSchemeId()) ? 0 : -1;
                        }else if(schemeConfig2.getId().equals(configs.getSchemeId())){
                            return 1;
                        }
                    }
                    return 0;
                }
        );
        //排完序再分组
        LinkedHashMap<String,List<WriteOffMatchGroup>> sortedMap = new LinkedHashMap<>();

        for(WriteOffMatchGroup writeOffMatchGroup:allWriteOffGourps){

            // The key is "schemeId-flowObjId" with an empty half for a null part; for example,
            // scheme 100 with no flow gives "100-".
            StringBuilder key = new StringBuilder();

            SchemeConfig schemeConfig = writeOffMatchGroup.getSchemeConfig();
            if(schemeConfig!=null){
                key.append(schemeConfig.getId());
            }
            key.append("-");
            WorkflowBillOperateConfig wfFlowConfig = writeOffMatchGroup.getWfFlowConfig();
            if(wfFlowConfig!=null){
                key.append(wfFlowConfig.getObjId());
            }

            MapUtils.mapGetListValue(sortedMap,key.toString()).add(writeOffMatchGroup);

        }

        return sortedMap;

    }

    private void doWriteOff(List<WriteOffMatchGroup> matchGroups) {
        // 2.过滤匹配分组并记录日志
        filterAndLogMatchGroups(matchGroups);

        // Groups left empty after filtering skip execution unless the run is single, where the
        // executor still runs on the empty list.
        if(matchGroups.isEmpty() && !getWFExecuteContext().isSingle()){
            return;
        }

        // 过滤后设置成可核销
        getExecuteContext().addMatchParams("canwriteoff", Boolean.valueOf(true));
        wfGroupExecutor.init(getExecuteContext());
        wfGroupExecutor.doExecute(matchGroups);

        // "ismatch" is only ever set to true here and is never reset to false.
        if(wfGroupExecutor.getMatchObj()){
            getExecuteContext().addMatchParams("ismatch", Boolean.valueOf(true));
        }
    }

    /**
     * Groups stay in the list and only their own contents are filtered. The log entries are
     * written after filtering, so they cover only the objects that remain.
     */
    private void filterAndLogMatchGroups(List<WriteOffMatchGroup> matchGroups) {

        Iterator<WriteOffMatchGroup> iterator=matchGroups.iterator();

        while(iterator.hasNext()){
            WriteOffMatchGroup matchGroup = iterator.next();
            matchGroup.filter();
            List<WriteOffObject> writeOffObjects = matchGroup.getWriteOffObjects();
            for (WriteOffObject writeOffObject : writeOffObjects) {
                WriteOffNLogInfo writeOffLog = getExecuteContext().getWriteOffLog();
                WriteOffObjectBase writeOffObjectBase = writeOffObject.getWriteOffObjectBase();
                // Each logged entry holds the type's bill type key together with the source bill's
                // number and primary key.
                writeOffLog.addSrcBillInfo(getExecuteContext().getBillTypeKey(), writeOffObjectBase.getWfBillBillNo(), writeOffObjectBase.getWfBillPk());
            }
        }
    }
}
