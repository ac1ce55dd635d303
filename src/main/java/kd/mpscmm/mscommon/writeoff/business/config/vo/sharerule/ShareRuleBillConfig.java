/*
 * Turns one share-rule bill row into a numerator side, a denominator side and the bill match
 * conditions between them. build constructs the object and then runs init, which splits
 * subentryentity by shareweight and, when the denominator is not plugin-matched, gathers the match
 * entries. It rejects a row whose two sides name different bills but have no matching condition.
 * onSameBillAlias, the getters and the base-class hooks all read the state that init leaves.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.mpscmm.mscommon.writeoff.business.config.vo.AbstractCondtionConfig;
import kd.mpscmm.mscommon.writeoff.lang.FormLang;

public class ShareRuleBillConfig extends AbstractCondtionConfig {
    private NumeratorConfig nume = null;
    private DenominatorConfig denom = null;
    private DenomBillMatchConfig denomMatchConfigs;

    private ShareRuleBillConfig(DynamicObject obj) {
        super(obj);
    }

    public static ShareRuleBillConfig build(DynamicObject obj) {
        ShareRuleBillConfig srBillConfig = new ShareRuleBillConfig(obj);
        srBillConfig.init();
        return srBillConfig;
    }

    private void init() {
        DynamicObjectCollection entries = getObj().getDynamicObjectCollection("subentryentity");
        for (DynamicObject entry : entries) {
            String shareWeight = entry.getString("shareweight");
            // Other weights are ignored; if several entries share a weight, the last one
            // overwrites the earlier ones.
            if ("1".equals(shareWeight)) {
                this.denom = new DenominatorConfig(entry);

            } else if ("0".equals(shareWeight)) {
                this.nume = new NumeratorConfig(entry);
            }
        }



        // With a plugin-matched or missing denominator, denomMatchConfigs stays null, so callers
        // of getDenomMatchConfigs must handle null. A denominator without a numerator entry throws
        // NullPointerException at the nume access below.
        if(this.denom != null && !this.denom.isPluginMatch()) {
            // 获取单据匹配分录
            DynamicObjectCollection shareMatchEntires = this.getObj().getDynamicObjectCollection("matchconditionentity");
            DynamicObject numeBillObj = this.nume.getObj().getDynamicObject("sharewfbillalias");
            DynamicObject denomBillObj = this.denom.getObj().getDynamicObject("sharewfbillalias");
            this.denomMatchConfigs = DenomBillMatchConfig.build(shareMatchEntires, this.nume, this.denom);

            // For example, with numerator bill A, denominator bill B and no entry linking their
            // alias ids, the KDBizException reports this row's seq. When both sides name the same
            // bill, an empty list is accepted.
            if(!StringUtils.equals(numeBillObj.getString("number"), denomBillObj.getString("number")) && denomMatchConfigs.getMatchConditionConfigs().isEmpty()) {
                throw new KDBizException(FormLang.plsConfigSrcToTgtBillMatchEntry(this.getObj().getInt("seq"), numeBillObj, denomBillObj));
            }

        }
    }

    /**
     * Returns true when there is no denominator. Otherwise it returns true only when no match
     * conditions exist and both aliases have the same id: ids 5 and 5 with null configs give true,
     * and ids 5 and 6 give false. Unlike init, which compares numbers, this compares ids.
     */
    public boolean onSameBillAlias() {
        if(this.denom == null) {
            return true;
        }
        DynamicObject numeBillObj = this.nume.getObj().getDynamicObject("sharewfbillalias");
        DynamicObject denomBillObj = this.denom.getObj().getDynamicObject("sharewfbillalias");
        return (denomMatchConfigs == null || denomMatchConfigs.getMatchConditionConfigs().isEmpty()) && Long.compare(numeBillObj.getLong("id"), denomBillObj.getLong("id")) == 0;
    }

    public NumeratorConfig getNumerator() {
        return nume;
    }

    public DenominatorConfig getDenominator() {
        return denom;
    }

    @Override
    protected String[] getExpressions() {
        return new String[]{this.getObj().getString("filterconditiondesc_tag")};
    }

    /**
     * Reads the number through the alias's nested wfbill object, unlike DenominatorConfig, which
     * reads the alias's own number.
     */
    @Override
    public String getBillType() {
        DynamicObject wfBillObj = this.getObj().getDynamicObject("wfbillalias");
        return wfBillObj.getDynamicObject("wfbill").getString("number");
    }

    public DenomBillMatchConfig getDenomMatchConfigs() {
        return denomMatchConfigs;
    }
}
