/*
 * Registers the extra fields the taxc write-off types HXLB_SCQY and HXLB_WMQY_SDPP need loaded;
 * only preparePropKey is overridden. Declarations get mylaj and the names of their trade, first
 * and second units, and both invoice entities get the text unit on items.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 出口退税核销结果插件：出口退税核销类别（生产企业、外贸企业三单匹配）在生成核销记录前的结果处理入口，
 * 由DefaultWfPlugin在beforeWfRecordGenerate中调用；核销方式等结果字段由核销策略填写。
 * 准备核销字段：核销策略按单位名称配对报关单与发票、按美元离岸价筛选报关单，需取报关单各单位的名称、美元离岸价与发票的单位
 */
public class HxResultFormplugin implements IWriteOffPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_SCQY, WriteOffTypeIdConst.HXLB_WMQY_SDPP);
    }

    @Override
    public Map<String, Set<String>> preparePropKey() {
        // Keyed by bill entity number, each value lists field paths to load; the strategy reads a
        // unit name through getValue(exportUnitCol + ".name"), which needs these names loaded.
        Map<String, Set<String>> fields = new HashMap<>(16);
        fields.put(TaxcWriteOffUtil.TDM_EXPORT_DECLARATION, new HashSet<>(Arrays.asList("entryentity.mylaj",
            "entryentity.tradeunit.name", "entryentity.firstunit.name", "entryentity.secondunit.name")));
        fields.put(TaxcWriteOffUtil.RIM_INV_SPECIAL, new HashSet<>(Arrays.asList("items.unit")));
        fields.put(TaxcWriteOffUtil.SIM_VATINVOICE, new HashSet<>(Arrays.asList("items.unit")));
        return fields;
    }
}
