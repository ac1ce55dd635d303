package kd.mpscmm.mscommon.writeoff.common.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 核销记录处理类
 */
public class WriteOffRecordHelper {


    /**
     * 获取核销记录表头中的核销信息。
     */
    public static BackWriteOffDetail getWfInfo(DynamicObject record) {
        String headWfInfo = record.getString("headwfinfo_tag");
        return JSONObject.parseObject(headWfInfo, BackWriteOffDetail.class);
    }

    /**
     * 核销记录中是否有指定的自动生成单据
     */
    public static Boolean hasAutoBill(DynamicObject record, List<Object> ids) {
        String headWfInfo = record.getString("headwfinfo_tag");
        BackWriteOffDetail backWriteOffDetail = JSONObject.parseObject(headWfInfo, BackWriteOffDetail.class);
        if (backWriteOffDetail == null || backWriteOffDetail.getAutoList() == null) {
            return Boolean.FALSE;
        }
        // Matching uses contains, which relies on equals, so the id types must agree; a Long 100
        // is not found among Integer 100 values.
        List<BackWriteOffDetail.AutoGeneration> matchedAutoBills = backWriteOffDetail.getAutoList().stream().filter(n -> ids.contains(n.getBillId())).collect(Collectors.toList());
        return CollectionUtils.isNotEmpty(matchedAutoBills);
    }

    /**
     * 根据子单据推导父单据模板类型。
     */
    public static WriteoffTemplateTypeEnum getWfTemplateTypeByChildEntity(String recordTypeName) {
        // A child record entity is resolved to its inherited parent, and the parent's number
        // decides the template type. Without a parent the result is null.
        MainEntityType inheritEntity = EntityParseHelper.getInheritEntity(recordTypeName);
        if (inheritEntity != null) {
            return getWfTemplateTypeByEntity(inheritEntity.getName());
        }
        return null;
    }

    /**
     * 根据父单据类型获取核销记录模板类型
     */
    public static WriteoffTemplateTypeEnum getWfTemplateTypeByEntity(String entity) {
        // Only these five template numbers are recognised; any other entity number yields null.
        if ("msmod_leftrighwfrecordtpl".equals(entity) || "msmod_leftrtamounttpl".equals(entity)) {
            return WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT;
        } else if ("msmod_updownwfrecordtpl".equals(entity) || "msmod_updownamounttpl".equals(entity)) {
            return WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN;
        } else if ("msmod_mainassisttpl".equals(entity)) {
            return WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST;
        }
        return null;
    }

    /**
     * 获取所有核销记录类型编号
     *
     * @return 核销记录单据编码
     */
    public static Collection<String> getAllWFRecordEntity() {
        // Selects form numbers whose finheritpath equals the id of one of the five template forms,
        // that is, records built directly on a template.
        String sql = "select " +
                " a.fnumber " +
                " from t_meta_formdesign  a " +
                " where a.finheritpath in (select  b.fid from t_meta_formdesign b where  b.fnumber in " +
                "('msmod_updownwfrecordtpl','msmod_leftrighwfrecordtpl','msmod_leftrtamounttpl','msmod_mainassisttpl','msmod_updownamounttpl'))";
        List<String> list = new ArrayList<>(16);
        // The DataSet is closed by try-with-resources once every number has been read.
        try (DataSet data = DB.queryDataSet(WriteOffRecordHelper.class.getName(), DBRoute.meta, sql)) {
            while (data.hasNext()) {
                String billType = data.next().getString("fnumber");
                list.add(billType);
            }
        }
        return list;
    }

    /**
     * 克隆一份新的核销记录数据
     *
     * @param oldRecordInfo   原核销记录
     * @param recordEntityNum 核销记录单据编码
     * @return 新核销记录
     */
    public static DynamicObject cloneRecord(DynamicObject oldRecordInfo, String recordEntityNum) {
        // 新建核销记录单据
        DynamicObject newRecord = BusinessDataServiceHelper.newDynamicObject(recordEntityNum);
        // The old record's data is copied into a fresh object of the given record entity, which is
        // returned unsaved.
        DynamicObjectUtil.copy(oldRecordInfo, newRecord);
        return newRecord;
    }

}
