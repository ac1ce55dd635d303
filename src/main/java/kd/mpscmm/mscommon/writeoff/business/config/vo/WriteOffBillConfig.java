/*
 * Wraps one participating bill row of a write-off type. The constructor keeps the
 * "wffieldsubentry" row flagged as the write-off calculation field as this bill's column config,
 * and wraps every "botpsubentry" row as a BillBotpConfig that receives this object. The main-field
 * methods fall back when no calculation field is flagged: the object id column becomes "id" and
 * the main field entry becomes null.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核销类别的单据配置（msmod_writeofftype.writeoffbillentry 行）
 */
public class WriteOffBillConfig extends AbstractCondtionConfig {

    /**
     * Null when no sub-row is flagged; when several are flagged, the last one in the collection
     * wins.
     */
    private WriteOffColumnConfig writeOffColumnConfig;

    private final List<BillBotpConfig> billBotpConfigs = new ArrayList<>(4);

    public WriteOffBillConfig(DynamicObject obj) {
        super(obj);
        for (DynamicObject columnEntry : obj.getDynamicObjectCollection("wffieldsubentry")) {
            if (columnEntry.getBoolean("writeoffcalcfield")) {
                // WriteOffColumnConfig reads getBillType and getObjId from this partly built
                // object, so those must not depend on the lists filled in this constructor.
                writeOffColumnConfig = new WriteOffColumnConfig(this, columnEntry);
            }
        }
        for (DynamicObject botpEntry : obj.getDynamicObjectCollection("botpsubentry")) {
            billBotpConfigs.add(new BillBotpConfig(this, botpEntry));
        }
    }

    /**
     * 单据条件与参与方条件
     */
    @Override
    protected String[] getExpressions() {
        // The bill condition comes first and the participant condition second.
        return new String[]{getObj().getString("filterconditiondesc_tag"), getObj().getString("cfilterconditiondesc_tag")};
    }

    /**
     * 单据实体编码
     */
    @Override
    public String getBillType() {
        return getObj().getDynamicObject("wfbillalias").getDynamicObject("wfbill").getString("number");
    }

    /**
     * 单据别名：核销单据别名的id
     */
    public String getBillAlias() {
        // This is the value WriteOffTypeConfig.getBillConf and the scheme, flow and write-back
        // configs compare against.
        return String.valueOf(getObj().getDynamicObject("wfbillalias").getPkValue());
    }

    public String getBillName() {
        return getObj().getDynamicObject("wfbillalias").getString("name");
    }

    public Integer getSeq() {
        // WriteOffTypeConfig sorts the involved rows by this value.
        return getObj().getInt("seq");
    }

    public String getWfCalcFieldIdName() {
        // Without a column config, objects are keyed by the bill header "id". Otherwise the key
        // comes from the main field calculator, for example "entry.id" for a field on an entry.
        return writeOffColumnConfig == null ? "id" : writeOffColumnConfig.getWfFieldInfo().getWfCalcFieldIdName();
    }

    /**
     * 核销记录映射（通用映射）
     */
    public long getWfMappingId() {
        // A missing mapping is reported as id 0 here, but as a null number by getWfMappingNumber.
        DynamicObject mapping = getObj().getDynamicObject("wfmapping");
        return mapping == null ? 0L : mapping.getLong("id");
    }

    public String getWfMappingNumber() {
        DynamicObject mapping = getObj().getDynamicObject("wfmapping");
        return mapping == null ? null : mapping.getString("number");
    }

    public WriteOffColumnConfig getWriteOffColumnConfig() {
        return writeOffColumnConfig;
    }

    /**
     * 自动生成的单据
     */
    public boolean isNeedGenerate() {
        return getObj().getBoolean("isautogenerate");
    }

    /**
     * 红蓝对冲核销
     */
    public boolean isRbWriteOff() {
        return getObj().getBoolean("isrbwriteoff");
    }

    /**
     * 辅助分摊单据
     */
    public boolean isShareAssist() {
        return getObj().getBoolean("isshareassist");
    }

    /**
     * 主字段所在分录，未配置主字段时为空
     */
    public String getMainFieldEntry() {
        // Creates the main field calculator on first use through the column config's WFFieldInfo.
        return writeOffColumnConfig == null ? null : writeOffColumnConfig.mainFieldCalClass().mainFieldEntry();
    }

    public List<BillBotpConfig> getBillBotpConfigs() {
        return billBotpConfigs;
    }
}
