/*
 * Wraps one share-rule sub-entry that names a bill alias and how its share value is obtained,
 * either from a field key or from a plugin. getWfFieldInfo builds the WFFieldInfo lazily through
 * initWFFieldInfo and caches it. getExpressions and getBillType give the base class this entry's
 * filter text and bill number.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.vo.AbstractCondtionConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WFFieldInfo;

public class DenominatorConfig extends AbstractCondtionConfig {

    private WFFieldInfo wfFieldInfo;

    DenominatorConfig(DynamicObject obj) {
        super(obj);
    }

    /**
     * A valuemethod of "C" selects plugin retrieval keyed by this entry's primary key; any other
     * non-null value uses sharebillfieldkey, and a null value makes the switch throw
     * NullPointerException.
     */
    public void initWFFieldInfo() {

        String valueMethod = this.getObj().getString("valuemethod");
        String entity = this.getObj().getDynamicObject("sharewfbillalias").getString("number");
        switch (valueMethod) {
            case "C":
                // 插件取值
                String pluginField = this.getObj().getString("wffieldplugin");
                // The cast requires the primary key to be a Long, or a ClassCastException follows.
                Long shareid = (Long) this.getObj().getPkValue();

                wfFieldInfo = WFFieldInfo.buildPlugin(entity,pluginField, shareid);
                break;
            default:
                wfFieldInfo = WFFieldInfo.buildFieldKey(entity, this.getObj().getString("sharebillfieldkey"));
        }

        // The id is set after either branch, so plugin and field-key infos both carry the entry
        // id.
        wfFieldInfo.setId((Long)this.getObjId());

    }

    @Override
    protected String[] getExpressions() {

        return new String[]{this.getObj().getString("standfilterconditiondesc_tag")};
    }

    @Override
    protected String getBillType() {
        DynamicObject wfBillObj = this.getObj().getDynamicObject("sharewfbillalias");
        return wfBillObj.getString("number");
    }

    /**
     * Only the first call builds the info; a direct initWFFieldInfo call replaces the cached one.
     */
    public WFFieldInfo getWfFieldInfo() {

        if (wfFieldInfo == null) {
            initWFFieldInfo();
        }
        return wfFieldInfo;
    }

    /**
     * When this returns true, ShareRuleBillConfig builds no bill match conditions for the rule.
     */
    public boolean isPluginMatch() {
        // 1-插件实现
        return "1".equals(this.getObj().getString("sharedembillmatchtype"));
    }

    public String getBillEntity() {
        return this.getObj().getDynamicObject("sharewfbillalias").getString("number");
    }

    public boolean isAbsolute(){

        return this.getObj().getBoolean("absolute");
    }


}
