/*
 * Checks a write-off record of one write-off type before it is accepted. First it confirms that
 * the referenced customs declaration entry still exists. Then, if the organization's hhcbkz
 * parameter in the tcetr application is byrelation, the record's hhcb must lie between two values
 * from tpo_tcvat_assist assist data that are in force on the entry's bill date. The parameter is
 * read per organization from the cached application parameters, and queryAssistParams supplies the
 * bounds. Only the first declaration entry of a record is examined, and records without one pass
 * unchecked.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;

public class CktsThreeBillWriteOffCheckPlugin implements IWriteOffCheckPlugin {

    /**
     * getZeroDeclareParameter returns this value when no application number is given.
     */
    private static final String NOCONTROL = "nocontrol";
    private static final String BYRELATION = "byrelation";
    private static final String BYPERIOD = "byperiod";
    private static final String TPO_TCVAT_ASSIST = "tpo_tcvat_assist";

    @Override
    public Set<Long> getWriteOffTypeIds() {

        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_WMQY_SDPP);
    }

    @Override
    public boolean checkWithoutException(DynamicObject recordBill) {
        DynamicObjectCollection entry = recordBill.getDynamicObjectCollection("entry");
        // Groups record rows by bill type so the declaration rows can be picked out; rows of other
        // bill types are ignored.
        Map<String, List<DynamicObject>> entriesByBillType = entry.stream().collect(Collectors.groupingBy(a -> a.getString("billtype.id")));
        List<DynamicObject> exportListDetails = entriesByBillType.getOrDefault("tdm_export_declaration", new ArrayList<>(0));
        if (exportListDetails.size() > 0) {
            long billid = exportListDetails.get(0).getLong("billid");
            long billentryid = exportListDetails.get(0).getLong("billentryid");

            // Filtering by bill id and entry id together means a deleted entry row also counts as
            // missing. The org field read here decides which parameter applies.
            DynamicObject exportBill = QueryServiceHelper.queryOne("tdm_export_declaration", "org,billno,entryentity.itemno as itemno",
                    new QFilter("id", "=", billid).and("entryentity.id", "=", Long.valueOf(billentryid)).toArray());
            if (exportBill == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("报关单数据id:%s已不存在", "CktsThreeBillWriteOffCheckPlugin_2"
                        , "mpscmm-mscommon-writeoff",new Object[0]), billid));
            }

            // The declaration's organization selects whose hhcbkz value is used.
            long org = exportBill.getLong("org");
            // This date comes from the record's own entry row and decides which assist data rows
            // are in force.
            Date billdate = exportListDetails.get(0).getDate("billdate");

            // 零申报参数为按关联关系控制时，校验换汇成本上下限
            String hhcbkz = getZeroDeclareParameter("tcetr", "hhcbkz", org);
            // Any other value, including nocontrol or null, skips the range check, and the record
            // passes.
            if (BYRELATION.equals(hhcbkz)) {
                BigDecimal hhcb = recordBill.getBigDecimal("hhcb");
                List<String> hhcbsx = queryAssistParams("hhcbsx", ResManager.loadKDString("换汇成本上限", "CktsThreeBillWriteOffCheckPlugin_0"
                        , "mpscmm-mscommon-writeoff",new Object[0]), billdate);
                List<String> hhcbxx = queryAssistParams("hhcbxx", ResManager.loadKDString("换汇成本下限", "CktsThreeBillWriteOffCheckPlugin_1"
                        , "mpscmm-mscommon-writeoff",new Object[0]), billdate);
                // 上下限参数都存在时校验换汇成本是否在范围内，否则报错
                if (hhcbsx.size() > 0 && hhcbxx.size() > 0) {
                    // Each bound is the first row under the query's ordering. An fvalue1 that is
                    // not numeric makes the BigDecimal constructor throw NumberFormatException.
                    BigDecimal sx = new BigDecimal(hhcbsx.get(0));
                    BigDecimal xx = new BigDecimal(hhcbxx.get(0));
                    // Both bounds are inclusive. With hhcbsx 8 and hhcbxx 5, an hhcb of 5, 6.5 or
                    // 8 returns true, while 8.01 or 4.99 returns false.
                    return hhcb.compareTo(sx) <= 0 && hhcb.compareTo(xx) >= 0;
                }else {
                    throw new KDBizException(ResManager.loadKDString("无法读取到换汇成本上下限参数", "CktsThreeBillWriteOffCheckPlugin_4"
                            , "mpscmm-mscommon-writeoff",new Object[0]));
                }
            }
        }
        return true;
    }

    /**
     *
     * 查询辅助资料参数
     *
     * @param assistCode
     *            辅助资料编码
     * @param paramName
     *            参数名称
     * @param billDate
     *            关联单据日期
     */
    public static List<String> queryAssistParams(String assistCode, String paramName, Date billDate) {

        List<String> list = new ArrayList<>();
        // A header matches on assistCode in number and on paramName in classtype. The caller
        // passes a resource string as paramName, and it must equal the stored classtype for a row
        // to match.
        QFilter code = new QFilter("number", "=", assistCode).and("classtype", "=", paramName);
        QFilter fstatus1 = new QFilter("entryentity.fstatus1", "=", "1");
        QFilter startdate = new QFilter("entryentity.startdate", "<=", billDate);
        // A row with no end date counts as still in force, so only rows whose date range covers
        // billDate remain.
        QFilter enddate = new QFilter("entryentity.enddate", ">=", billDate)
                .or(QFilter.isNull("entryentity.enddate"));
        // Rows are sorted by fvalue1 ascending, then by latest end date first. A caller that takes
        // element 0 gets the smallest fvalue1 under the database's ordering of that field.
        DynamicObjectCollection doc = QueryServiceHelper.query(TPO_TCVAT_ASSIST,
                "entryentity.fvalue1,entryentity.wherejson", new QFilter[] { code, fstatus1, startdate, enddate },
                "entryentity.fvalue1 asc,entryentity.endDate DESC");

        // Every matching row adds its value, so the list may hold several values or none. An empty
        // list means no parameter is in force on that date.
        for (DynamicObject d : doc) {
            String fvalue1 = d.getString("entryentity.fvalue1");
            list.add(fvalue1);
        }

        return list;
    }

    /**
     * 获取零申报控制参数
     *
     * @param appNumber
     *            应用标识
     * @param paramKey
     *            控制标识
     * @param orgId
     *            组织主键
     * @return
     */
    public static String getZeroDeclareParameter(final String appNumber, final String paramKey, final long orgId) {
        if (appNumber == null || appNumber.length() == 0) {
            return NOCONTROL;
        }
        // The cached value is cast to String, so a parameter stored with another type throws
        // ClassCastException here.
        return (String)getAppParameter(appNumber, paramKey, orgId);
    }

    /**
     * 获取应用参数
     *
     * @param appNumber
     *            应用标识
     * @param paramKey
     *            控制标识
     * @param orgId
     *            组织主键
     * @return
     */
    public static Object getAppParameter(final String appNumber, final String paramKey, final long orgId) {
        // AppParam is keyed by application id and organization, so the application number is first
        // resolved to its id.
        AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
        String appId = appInfo.getId();

        AppParam appParam = new AppParam();
        appParam.setAppId(appId);
        appParam.setOrgId(orgId);
        // Returns the value stored under paramKey for that application and organization, read
        // through the parameter cache.
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, paramKey);
    }
}
