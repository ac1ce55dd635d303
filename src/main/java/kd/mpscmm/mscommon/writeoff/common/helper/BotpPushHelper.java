/*
 * Builds push arguments for the platform's bill conversion (BOTP), runs the conversion, and turns
 * the result into target bill data packages. The flow is buildPushArgs, then push, then
 * getTargetObject or getTargetObjectWithRefence. The botpGenetateTargetBill overloads run the
 * whole flow and return null on failure. The ByResult overloads stop after push, so callers can
 * read error details from the result. Selected source rows come from one of three places: a bill's
 * entry collection, an explicit entry-to-primary-key map, or the write-off objects in a
 * GenerateBillArgs. showConvertRuleEdit is separate; it makes a conversion-rule basedata field
 * open the rule designer read-only.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.billgenerate.GenerateBillArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 调用单据转换时的帮助类
 */
public class BotpPushHelper {
    /**
     * 通过单据转换调用配置，生成目标单据
     *
     * @return null : 转换失败，其他成功
     */
    public static List<DynamicObject> botpGenetateTargetBill(DynamicObject obj, String targetEntityNumber) {
        // Passes a null rule id through to the three-argument overload unchanged.
        return botpGenetateTargetBill(obj, targetEntityNumber, null);
    }

    public static List<DynamicObject> botpGenetateTargetBill(DynamicObject obj, String targetEntityNumber, String ruleId) {
        // Source rows are every row of the "billentry" collection, via the four-argument
        // buildPushArgs.
        PushArgs botp = buildPushArgs(obj, targetEntityNumber,ruleId);
        ConvertOperationResult result = push(botp);
        // Referenced basedata is loaded into the target objects; a failed conversion yields null
        // rather than an empty list.
        return getTargetObjectWithRefence(result);
    }

    /**
     * 通过单据转换调用配置，生成目标单据
     *
     * @return null : 转换失败，其他成功
     */
    public static List<DynamicObject> botpGenetateTargetBill1(DynamicObject obj, String targetEntityNumber, String ruleId) {
        // Takes the same build, push and reference-loading path as the three-argument
        // botpGenetateTargetBill.
        PushArgs botp = buildPushArgs(obj, targetEntityNumber,ruleId);
        ConvertOperationResult result = push(botp);
        return getTargetObjectWithRefence(result);
    }

    /**
     * 通过单据转换调用配置，生成目标单据
     *
     * @return 转换失败，通过errorinfo查询错误信息
     */
    public static ConvertOperationResult botpGenetateTargetBillByResult(DynamicObject obj, String targetEntityNumber) {
        // Passes a null rule id through, as the DynamicObject overload does.
        return botpGenetateTargetBillByResult(obj, targetEntityNumber, null);
    }

    public static ConvertOperationResult botpGenetateTargetBillByResult(DynamicObject obj, String targetEntityNumber, String ruleId) {
        PushArgs botp = buildPushArgs(obj, targetEntityNumber,ruleId);
        return push(botp);
    }

    /**
     * 通过单据转换调用配置，生成目标单据
     *
     * @return 转换失败，通过errorinfo查询错误信息
     */
    public static ConvertOperationResult botpGenetateTargetBillByResult(GenerateBillArgs args, String targetEntityNumber, String ruleId) {
        // Selected rows and per-entry quantity parameters come from the write-off objects, using
        // args.getEntryName() as the entry key.
        PushArgs botp = buildPushArgs(args, targetEntityNumber,ruleId);
        return push(botp);
    }

    /**
     * 执行单据转换
     *
     * @param pushArgs
     * @return ConvertOperationResult if error, errorinfo will have the error message
     * 单据转换
     */
    public static ConvertOperationResult push(PushArgs pushArgs) {
        return ConvertServiceHelper.push(pushArgs);
    }

    /**
     * 从转换结果中，获取目标单据数据包信息
     * <p>
     * 转换失败，通过errorinfo查询错误信息
     */
    public static List<DynamicObject> getTargetObject(ConvertOperationResult result) {
        // On failure, null is returned before any metadata lookup or data load.
        if (!result.isSuccess()) {
            return null;
        }
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(result.getTargetEntityNumber());
        // The reference provider does nothing, so referenced fields in the loaded objects are not
        // filled from the database; getTargetObjectWithRefence is the variant that fills them.
        return result.loadTargetDataObjects(new IRefrencedataProvider() {
            public void fillReferenceData(Object[] dataEntities, IDataEntityType dataEntityType) {
            }
        }, mainType);
    }

    /**
     * 从转换结果中，获取目标单据数据包信息
     * <p>
     * 转换失败，通过errorinfo查询错误信息
     */
    public static List<DynamicObject> getTargetObjectWithRefence(ConvertOperationResult result) {
        if (!result.isSuccess()) {
            return null;
        }
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(result.getTargetEntityNumber());
        return result.loadTargetDataObjects(new IRefrencedataProvider() {
            public void fillReferenceData(Object[] dataEntities, IDataEntityType dataEntityType) {
                // Fills referenced basedata for each batch of target entities as they are loaded.
                BusinessDataServiceHelper.loadRefence(dataEntities, dataEntityType);
            }
        }, mainType);
    }

    /**
     * 构建参数
     *
     * @param obj
     */
    public static PushArgs buildPushArgs(DynamicObject obj, String targetEntityNumber, String ruleId) {
        // The entry key is fixed to "billentry"; a bill whose entries use another key needs the
        // four-argument overload.
        return buildPushArgs(obj, "billentry", targetEntityNumber, ruleId);
    }

    /**
     * 构建参数
     *
     * @param args
     */
    public static PushArgs buildPushArgs(GenerateBillArgs args, String targetEntityNumber, String ruleId) {
        // A null entry name from args makes the next overload select the whole source bill by its
        // head id.
        return buildPushArgs(args, args.getEntryName(), targetEntityNumber, ruleId);
    }

    /**
     * 构建参数
     *
     * @param args
     */
    public static PushArgs buildPushArgs(GenerateBillArgs args, String entryName, String targetEntityNumber, String ruleId) {
        PushArgs botp = new PushArgs();
        List<ListSelectedRow> sourceBill = new ArrayList<>();
        List<WriteOffObjectBase> writeOffObjectList = args.getWriteOffObjectList();

        // With no entry name, one row for the whole bill is selected by the source bill's "id",
        // and no per-entry quantity parameters are added.
        if (entryName == null){
            DynamicObject sourceBillObj = args.getSourceBill();
            ListSelectedRow row = new ListSelectedRow(sourceBillObj.get("id"), Boolean.TRUE);
            sourceBill.add(row);
        }else {
            // Each write-off object becomes one selected entry row, keyed by its bill primary key
            // and its own primary key as the entry id.
            for (WriteOffObjectBase writeOffObject : writeOffObjectList) {
                ListSelectedRow row = new ListSelectedRow(writeOffObject.getWfBillPk(), Boolean.TRUE);
                row.setEntryEntityKey(entryName);
                Object entryId = writeOffObject.getPkValue();
                row.setEntryPrimaryKeyValue(entryId);
                sourceBill.add(row);
                // A null reversed flag counts as not reversed. When reversed, the quantity is
                // forced negative whatever its sign, so both 5 and -5 become "-5".
                if (args.getReversed() != null && args.getReversed()){
                    BigDecimal subtract = BigDecimal.ZERO.subtract(writeOffObject.getWriteOffNumber().abs());
                    // The custom parameter key is the entry id as a string, so two write-off
                    // objects with the same entry id leave only one value under that key.
                    botp.addCustomParam(String.valueOf(entryId), subtract.toString());
                }else {
                    botp.addCustomParam(String.valueOf(entryId), writeOffObject.getWriteOffNumber().toString());
                }
            }
        }
        botp.setSourceEntityNumber(args.getSourceBillType());
        botp.setTargetEntityNumber(targetEntityNumber);
        botp.setSelectedRows(sourceBill);
        botp.setRuleId(ruleId);

        // Extra push parameters are added after the per-entry quantities, so a key that equals an
        // entry id string replaces that entry's quantity.
        Map<String, String> pushParam = args.getPushParam();
        if (pushParam != null){

            for (Map.Entry<String, String> entry : pushParam.entrySet()) {
                botp.addCustomParam(entry.getKey(), entry.getValue());
            }
        }
        return botp;
    }

    /**
     * 构建参数
     *
     * @param obj
     */
    public static PushArgs buildPushArgs(DynamicObject obj, String entryKey, String targetEntityNumber, String ruleId) {
        PushArgs botp = new PushArgs();
        List<ListSelectedRow> sourceBill = new ArrayList<>();
        // One selected row per entry in the collection; an empty collection yields push args with
        // no selected rows.
        DynamicObjectCollection entries = obj.getDynamicObjectCollection(entryKey);
        for (DynamicObject entry : entries) {
            ListSelectedRow row = new ListSelectedRow(obj.getPkValue(), Boolean.TRUE);
            row.setEntryEntityKey(entryKey);
            row.setEntryPrimaryKeyValue(entry.get("id"));
            sourceBill.add(row);
        }
        // The source entity number is taken from the object's own entity type name, not passed in.
        botp.setSourceEntityNumber(obj.getDataEntityType().getName());
        botp.setTargetEntityNumber(targetEntityNumber);
        botp.setSelectedRows(sourceBill);
        botp.setRuleId(ruleId);
        return botp;
    }

    /**
     * 支持多分录
     *
     * @param obj
     * @param entryParams entry->pks
     */
    public static PushArgs buildPushArgs(DynamicObject obj, Map<String, List<Object>> entryParams, String targetEntityNumber, String ruleId) {
        PushArgs botp = new PushArgs();
        List<ListSelectedRow> sourceBill = new ArrayList<>();
        // Each entry key maps to a list of entry primary keys, and each key becomes one selected
        // row. For example, {"billentry":[11,12]} gives two rows under the bill's primary key.
        for (Map.Entry<String, List<Object>> param : entryParams.entrySet()) {
            List<Object> values = param.getValue();
            for (Object value : values) {
                ListSelectedRow row = new ListSelectedRow(obj.getPkValue(), Boolean.TRUE);
                row.setEntryEntityKey(param.getKey());
                row.setEntryPrimaryKeyValue(value);
                sourceBill.add(row);
            }
        }
        botp.setSourceEntityNumber(obj.getDataEntityType().getName());
        botp.setTargetEntityNumber(targetEntityNumber);
        botp.setSelectedRows(sourceBill);
        botp.setRuleId(ruleId);
        return botp;
    }

    /**
     * 给单据转换调用规则添加弹出列表事件
     *
     * @param view
     * @param botpEdit botp_idEdit
     */
    public static void showConvertRuleEdit(IFormView view, final String botpEdit) {
        BasedataEdit botpIdEdit = view.getControl(botpEdit);
        // If the view has no control with that key, no listener is registered and nothing happens.
        if (botpIdEdit != null) {
            botpIdEdit.addBeforeF7ViewDetailListener((BeforeF7ViewDetailEvent t) -> {
                // Cancelling the event stops the default F7 detail view, which is replaced by the
                // conversion-rule form below.
                t.setCancel(true);
                Object pkId = t.getPkId();
                // The rule record is read from the cached "botp_crlist" entity by the clicked
                // primary key, to get its source and target entity numbers.
                DynamicObject botpObj = BusinessDataServiceHelper.loadSingleFromCache(pkId, "botp_crlist");
                String srcEntity = botpObj.getString("sourceentitynumber.number");
                String tgtEntity = botpObj.getString("targetentitynumber.number");
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("botp_convertrule");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCustomParam("SourceBill", srcEntity);
                showParameter.setCustomParam("TargetBill", tgtEntity);
                showParameter.setCustomParam("ruleId", pkId);
                showParameter.getCustomParams().put("checkRightAppId", "bpm");
                // The page id combines the rule id with both entity numbers, so each rule and
                // entity pair gets its own page id.
                showParameter.setPageId(pkId + "_" + srcEntity + "_" + tgtEntity);
                // The rule opens in view status with an extra form plugin attached.
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setAppId("sbs");
                showParameter.addCustPlugin("kd.mpscmm.mscommon.writeoff.form.ConvertRuleLockEdit");
                view.showForm(showParameter);
            });
        }
    }

}
