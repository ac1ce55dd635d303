/*
 * Collects the match conditions of a share rule that link the numerator's bill alias to the
 * denominator's bill alias. build reads both aliases through the private constructor, then passes
 * each match entry to addMatchEntry, which keeps an entry only when its source and target alias
 * ids equal those two and converts it into a MatchConditionConfig. getSrcConfigs and
 * getTargetEntityName then read this filtered list and the denominator alias.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchConditionConfig;

public class DenomBillMatchConfig {
    private DynamicObject sourceWfBill;
    private DynamicObject targetWfBill;
    private List<MatchConditionConfig> matchConditionConfigs = new ArrayList<>();

    /**
     * Both sides must be non-null, since a null numerator or denominator makes the getObj call
     * throw NullPointerException.
     */
    private DenomBillMatchConfig(NumeratorConfig nume,DenominatorConfig denom) {
        sourceWfBill = nume.getObj().getDynamicObject("sharewfbillalias");
        targetWfBill = denom.getObj().getDynamicObject("sharewfbillalias");
    }

    public static DenomBillMatchConfig build(DynamicObjectCollection shareMatchEntires,NumeratorConfig nume,DenominatorConfig denom){
        DenomBillMatchConfig matchConfig = new DenomBillMatchConfig(nume,denom);
        for (DynamicObject entry : shareMatchEntires) {
            matchConfig.addMatchEntry(entry);
        }
        return matchConfig;
    }

    private void addMatchEntry(DynamicObject entry) {

        DynamicObject src = entry.getDynamicObject("srcwfbillalias");
        DynamicObject tgt = entry.getDynamicObject("tgtwfbillalias");


        // Ids are compared as strings, and a partial match is dropped without error; with
        // numerator alias 100 and denominator alias 200, an entry with source 100 and target 300
        // is skipped.
        if (this.sourceWfBill.getString("id").equals(src.getString("id")) && this.targetWfBill.getString("id").equals(tgt.getString("id"))) {
            this.matchConditionConfigs.add(MatchConditionConfig.buildFromShareMatch(entry));
        }
    }

    public List<MatchConditionConfig> getMatchConditionConfigs() {
        return matchConditionConfigs;
    }

    /**
     * Keys come out in entry order and duplicates are kept; 16 is only the starting capacity.
     */
    public List<String> getSrcConfigs() {
        List<String> fields = new ArrayList<>(16);
        for (MatchConditionConfig matchConditionConfig : matchConditionConfigs) {
            fields.add(matchConditionConfig.getSrcBillFieldKey());
        }
        return fields;
    }

    /**
     * Reads the nested name of the denominator alias's bill, not the alias's own number.
     */
    public String getTargetEntityName() {
        return targetWfBill.getString("wfbill.name");
    }
}
