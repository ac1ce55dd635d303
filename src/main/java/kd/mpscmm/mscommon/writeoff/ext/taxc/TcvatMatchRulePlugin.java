/*
 * Match-rule plugin for one hard-coded match rule id and one write-off type id. For each write-off
 * object it builds a match value joined by "#" from the bill entity name, bill pk, entry entity
 * name and entry pk, compared with "in". For tdm_recording_voucher_new it also appends the bill's
 * org id, and getMatchFilter reads that part back to limit candidate targets by taxorg.
 * matchCompare accepts everything, so matching rests on the match value and that filter.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.MatchPluginResult;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * TCVAT-税务核销 核销匹配规则插件
 */
public class TcvatMatchRulePlugin implements IMatchPlugin {

    @Override
    public Set<Long> getMachRuleIds() {
        // 匹配规则ID
        return CommonUtils.getIdSet(1680449742599186432L);
    }

    @Override
    public List<MatchPluginResult> matchCondition(WriteOffObjectArgs writeOffObjectArgs) {
        WriteOffObjectBase writeOffObject = writeOffObjectArgs.getWriteOffObjectBase();

        MatchPluginResult response = new MatchPluginResult();
        String entityKey = writeOffObject.getWFBillEntityName();
        Object billId = writeOffObject.getWriteOffBillPk();
        Object entryId = writeOffObject.getPkValue();

        String entryKey = writeOffObject.getMainFieldEntityType().getName();
        // When the main field lives on the bill header and the object pk equals the bill pk, the
        // entry part becomes "" and 0. This gives values like "bill#100##0".
        if(entityKey.equals(entryKey) && billId.equals(entryId)){ // 主字段在单头，无分录
            entryKey = "";
            entryId = 0L;
        }

        String matchValue = entityKey + "#" + billId + "#" + entryKey + "#" + entryId;
        if("tdm_recording_voucher_new".equals(entityKey)){
            Object org = writeOffObject.getWriteOffBill().get("org");
            Long orgId;
            // The org field may hold either a raw Long id or a loaded DynamicObject, so both forms
            // are handled.
            if(org instanceof Long){
                orgId = (Long)org;
            }else{
                orgId = ((DynamicObject)org).getLong("id");
            }

            matchValue = entityKey + "#" + billId + "#" + entryKey + "#" + entryId + "#" + orgId;
        }

        response.setMatchValue(matchValue);
        response.setMatchName("ZPHX");
        response.setComparison("in");
        return Collections.singletonList(response);
    }

    @Override
    public QFilter getMatchFilter(Object value, String targetEntity, String targetEntryId) {
        // A value with an org part splits into five pieces even when the entry name is empty. For
        // example, "bill#100##0#7" gives org 7, and four-part values get no filter.
        String[] values =  value.toString().split("#");
        if(values.length > 4){
            Long orgId = Long.valueOf(values[4]);
            // The org id itself is appended to the list returned by getAllToOrg, so the bill's own
            // org is always included in the taxorg filter.
            List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10","40",orgId);
            allToOrg.add(orgId);
            return new QFilter("taxorg", "in", allToOrg);
        }

        return null;
    }

    @Override
    public Boolean matchCompare(MatchPluginResult response, Object srcValue) {
        // Always accepts the candidate, leaving matching to the value comparison and the taxorg
        // filter.
        return true;
    }

    @Override
    public void matchDataValidate(List<WriteOffObjectArgs> createObjects, List<WriteOffObjectArgs> matchObjects) {
    }

    @Override
    public Set<Long> getWriteOffTypeIds() {
        // 核销类型ID
        return CommonUtils.getIdSet(1678334080959432704L);
    }
}
