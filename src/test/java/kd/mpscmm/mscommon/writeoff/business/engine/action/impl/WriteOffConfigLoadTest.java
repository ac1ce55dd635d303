/*
 * Checks that the configuration saved by saveConfig is loaded into WriteOffConfigManager by the
 * load actions chained in process. It also checks how FlowBillGroupAction then groups a source
 * bill. The three cases are: a successful load and grouping on "audit"; a disabled match rule that
 * throws and logs error type "E"; and a flow filter that excludes the bill, leaving no groups but
 * recording a fail message. The fields are written by saveConfig and read by the assertions, so
 * each test calls saveConfig before anything else.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import static kd.mpscmm.mscommon.writeoff.WfTestData.bill;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.alias;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.matchRule;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.save;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.scheme;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.schemeSet;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.wfType;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffConfigManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRelationConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WorkflowBillOperateConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.WriteOffActionProcessor;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;

class WriteOffConfigLoadTest {

    private static final String SRC = "mstest_cfgsrc";

    private static final String TGT = "mstest_cfgtgt";

    /**
     * Set by saveConfig, along with the three fields below.
     */
    private long typeId;

    private long schemeId;

    private long srcAliasId;

    private DynamicObject matchRule;

    @Test
    void savedConfigurationLoadsIntoConfigManager() {
        // The operations are given as a comma list. "audit" is listed and "submit" is not, which
        // the checks below rely on.
        saveConfig(true, "save,audit", null);
        // Creates a flow context for one source bill on project P1 with quantity 10, run under the
        // operation "audit".
        WriteOffExecuteContext context = WriteOffExecuteContext.createFlow(SRC, Collections.singletonList(bill(SRC, "P1", 10)), "audit");
        process(context, new FlowBillGroupAction());
        WriteOffConfigManager configManager = context.getConfigManager();

        WriteOffTypeConfig typeConfig = configManager.getWfTypeConfigById(typeId);
        // The bill configs come back in the same order the aliases were passed to wfType: source
        // first, then target.
        assertEquals(Arrays.asList(SRC, TGT), Arrays.asList(typeConfig.getBillConfigs().get(0).getBillType(),
                typeConfig.getBillConfigs().get(1).getBillType()));
        assertEquals(WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT, typeConfig.getWfRecordTemplateEnum());
        assertEquals("entry", typeConfig.getRecordEntryType());
        // Expected to be the id field of the entry that holds the calc field billentry.qty.
        assertEquals("billentry.id", typeConfig.getBillConfigs().get(0).getWfCalcFieldIdName());

        // The operation configs are keyed by the alias id in string form, not by the entity name.
        String srcAlias = String.valueOf(srcAliasId);
        List<WorkflowBillOperateConfig> operateConfigs =
                configManager.getWorkflowSchemeByWriteOffTypeId(typeId).getBillOperateConfigByOper(srcAlias, "audit");
        assertEquals(1, operateConfigs.size());
        // The single "audit" config carries a scheme context that points at the scheme saveConfig
        // saved.
        assertEquals(schemeId, operateConfigs.get(0).getSchemeContextConfigs().get(0).getSchemeId());
        // "submit" was not in the operation list, so it yields an empty list rather than null.
        assertTrue(configManager.getWorkflowSchemeByWriteOffTypeId(typeId).getBillOperateConfigByOper(srcAlias, "submit").isEmpty());

        // Match relations are looked up by promoter alias. The only relation built by the sample
        // targets TGT.
        List<MatchRelationConfig> relations = configManager.getMatchRuleConfigBySchemeId(schemeId, typeId).getByPromoter(srcAlias);
        assertEquals(TGT, relations.get(0).getTargetBillType());
        assertEquals(1, configManager.getMappingConfigById(typeConfig.getBillConfigs().get(0).getWfMappingId())
                .getRecordEntryColumnConfigs().size());

        // 加载的配置驱动单据分组：发起单按方案与匹配规则分成一组
        WriteOffMatchGroup group = context.getMatchGroups().get(0);
        assertEquals(schemeId, group.getSchemeConfig().getId());
        // The group's object carries the project value of the bill created above.
        assertEquals("P1", group.getWriteOffObjects().get(0).getValue("project"));
    }

    @Test
    void schemeWithDisabledOrDeletedMatchRuleFailsWithErrorTypeE() {
        // The match rule is saved disabled, so loading the scheme's rule fails under "submit".
        saveConfig(false, "submit", null);
        WriteOffExecuteContext context = WriteOffExecuteContext.createFlow(SRC, Collections.singletonList(bill(SRC, "P1", 10)), "submit");
        KDBizException banned = assertThrows(KDBizException.class, () -> process(context, new FlowBillGroupAction()));
        // The message is built from the saved rule's number, which is why saveConfig keeps the
        // matchRule object in a field.
        assertEquals(EngineLang.matchValidateFailBan(matchRule.getString("number")), banned.getMessage());
        // The failure also writes a log row in msmod_wf_nlog for this write-off type.
        DynamicObject log = QueryServiceHelper.queryOne("msmod_wf_nlog", "errortype", new QFilter("wftype", "=", typeId).toArray());
        assertEquals("E", log.getString("errortype"));

        // Offsetting the saved id by 1000000 gives an id that this test expects to have no saved
        // rule.
        long deletedRuleId = matchRule.getLong("id") + 1000000L;
        // Looking up an unknown rule id directly through the config manager throws the "deleted"
        // message instead.
        KDBizException deleted = assertThrows(KDBizException.class,
                () -> context.getConfigManager().getMatchRuleConfigById(deletedRuleId, typeId));
        assertEquals(EngineLang.matchValidateFailDelete(deletedRuleId), deleted.getMessage());
    }

    @Test
    void billOutsideTheFlowFilterOfTheSchemeSetIsNotGrouped() {
        // The filter keeps only bills whose project is P2, while the bill below is on P1.
        saveConfig(true, "unaudit", "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"project\",\"compareType\":\"=\","
                + "\"value\":[{\"value\":\"P2\"}]}]}}");
        WriteOffExecuteContext context = WriteOffExecuteContext.createFlow(SRC, Collections.singletonList(bill(SRC, "P1", 10)), "unaudit");
        process(context, new FlowBillGroupAction());

        assertTrue(context.getMatchGroups().isEmpty());
        String message = EngineLang.notMatchFlowSchemeFilter(context.getConfigManager().getWorkflowSchemeByWriteOffTypeId(typeId));
        // The fail infos are a map whose values are collections. The test passes if any of those
        // collections holds the filter message.
        assertTrue(context.getExecuteInfo().getExecuteFailInfos().values().stream().anyMatch(infos -> infos.contains(message)));
    }

    /**
     * Builds a processor from the five load actions followed by nextAction and runs it on context.
     * The tests then read the config manager, the groups and the fail infos from that same
     * context.
     */
    private static void process(WriteOffExecuteContext context, AbstractWriteOffAction nextAction) {
        WriteOffActionProcessor.build(Arrays.asList(new FlowWriteOffLoadAction(), new LoadMatchRuleAction(),
                new LoadWriteBackRuleAction(), new LoadShareRuleAction(), new BillSelectFieldLoadAction(), nextAction)).doProcess(context);
    }

    /**
     * 发起单与匹配单之间的核销类别（左右核销记录）、按项目匹配的规则、方案，及发起单在指定操作上执行该方案的方案设置
     */
    private void saveConfig(boolean ruleEnabled, String writeOffOps, String flowFilter) {
        srcAliasId = alias(SRC);
        long tgtAliasId = alias(TGT);
        // The record entity, billno field and calc field are passed to the sample builder as
        // given. Both alias ids must be saved first.
        typeId = save(wfType("mstest_cfgrecord", "entry.billno", "billentry.qty", srcAliasId, tgtAliasId)).getLong("id");
        matchRule = matchRule(typeId, srcAliasId, tgtAliasId, "project");
        // Set before the rule is saved on the next line, so the disabled case is persisted.
        matchRule.set("enable", ruleEnabled);
        schemeId = save(scheme(typeId, save(matchRule).getLong("id"))).getLong("id");
        DynamicObject schemeSet = schemeSet(typeId, srcAliasId, writeOffOps, schemeId);
        // A null flowFilter is what the tests pass when no flow filter is wanted. The value goes
        // on the first bill row of the scheme set.
        schemeSet.getDynamicObjectCollection("msmod_scheme_bill").get(0).set("filterconditiondesc_tag", flowFilter);
        save(schemeSet);
    }
}
