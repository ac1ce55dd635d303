/*
 * Carries what a conversion push needs: the source object (read for the source entity and bill on
 * each call), target type, optional rule, entry, the objects taking part, extra push parameters
 * and the red-entry flag. Most fields are fixed at construction. Push parameters build up through
 * addParam, and setReversed can override the reversed flag.
 */
package kd.mpscmm.mscommon.writeoff.common.billgenerate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffColumnConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 按核销对象下推生成目标单据的参数
 */
public class GenerateBillArgs {

    /** 源核销对象（取源单） **/
    private final WriteOffObjectBase sourceObj;

    /**
     * Target bill entity that the push converts into.
     */
    private final String tagBillType;

    /**
     * Conversion rule id; BOTPBillGenerator treats an empty value as no rule.
     */
    private final String botpRule;

    /** 源单下推的分录，为空时按单据头下推 **/
    private final String entryName;

    /** 参与下推的核销对象，按其核销数下推 **/
    private final List<WriteOffObjectBase> writeOffObjectList;

    /**
     * Stays null until addParam receives a non-empty map, so getPushParam can return null.
     */
    private Map<String, String> pushParam;

    /** 是否按负数下推（红字） **/
    private Boolean reversed;

    public GenerateBillArgs(WriteOffObjectBase sourceObj, String tagBillType, String botpRule, String entryName,
                            WriteOffColumnConfig columnConfig, List<WriteOffObjectBase> writeOffObjectList) {
        this.sourceObj = sourceObj;
        this.tagBillType = tagBillType;
        this.botpRule = botpRule;
        this.entryName = entryName;
        this.writeOffObjectList = writeOffObjectList;
        // Taken from the column config's calculation rule, so columnConfig must not be null.
        this.reversed = columnConfig.getCalculationRule();
    }

    /**
     * 追加下推自定义参数
     */
    public void addParam(Map<String, String> params) {
        // Null or empty input leaves the map untouched; otherwise entries are merged, and a later
        // value replaces an earlier one for the same key.
        if (params == null || params.isEmpty()) {
            return;
        }
        if (pushParam == null) {
            pushParam = new HashMap<>(16);
        }
        pushParam.putAll(params);
    }

    public Map<String, String> getPushParam() {
        return pushParam;
    }

    /**
     * 源单标识
     */
    public String getSourceBillType() {
        // Read from the source object on each call rather than cached.
        return sourceObj.getWFBillEntityName();
    }

    /**
     * 源单单据头数据（含单据id）
     */
    public DynamicObject getSourceBill() {
        return sourceObj.getWriteOffBill();
    }

    public String getTagBillType() {
        return tagBillType;
    }

    public String getBotpRule() {
        return botpRule;
    }

    public String getEntryName() {
        return entryName;
    }

    public List<WriteOffObjectBase> getWriteOffObjectList() {
        return writeOffObjectList;
    }

    public Boolean getReversed() {
        return reversed;
    }

    public void setReversed(Boolean reversed) {
        this.reversed = reversed;
    }
}
