/*
 * Resolves unit data for write-off processing: which source-bill column holds an entry's unit and
 * quantity, a measurement unit's id from its name, and the conversion rate between two units. Each
 * public lookup first checks a local memory cache under a key made of a purpose prefix, the
 * current request trace id and the lookup input. Only on a miss does it query the database and
 * store the result, so repeated calls within one trace reuse it while other traces keep separate
 * entries. Conversion rates are cached as plain strings, and the text "null" records that no
 * conversion exists.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class TaxcWriteOffUtil {
    public static final String TDM_EXPORT_DECLARATION = "tdm_export_declaration";
    public static final String RIM_INV_SPECIAL = "rim_inv_special";
    public static final String SIM_VATINVOICE = "sim_vatinvoice";

    /**
     * Maps a source unit column to the quantity column that sits beside it in the same entry. A
     * unit column that is not listed here yields null.
     */
    private static final Map<String, String> NUM_FIELD_MAP = new LinkedHashMap<String, String>() {{
        put("entryentity.tradeunit", "tradeqty");
        put("entryentity.firstunit", "firstunitqty");
        put("entryentity.secondunit", "secondunitqty");
    }};

    public static final Map<String, String> WF_MODEL_MAP = new LinkedHashMap<String, String>() {{
        put("1", "lchx");
        put("2", "sghx");
        put("3", "zdhx");
    }};

    /**
     * Finds the source unit column through the write-off type entry's field mapping, then maps it
     * to its quantity column, caching the result per trace and entry id. For example, if the
     * mapping's source column for "entry.unit" is "entryentity.firstunit", the result is
     * "firstunitqty".
     */
    public static String getSourceNumCol(Long typeBillEntryId) {
        String traceId = RequestContext.get().getTraceId();
        String key = "TempExpSourceNumCol:" + traceId + ":" + typeBillEntryId;
        LocalMemoryCache localCache = LocalMemoryCacheHelper.getLocalCache();
        String value = (String) localCache.get(key);
        if (value == null) {
            String sourceUnitCol = getSourceUnitCol(typeBillEntryId);
            value = NUM_FIELD_MAP.get(sourceUnitCol);
            localCache.put(key, value);
        }
        return value;
    }

    /**
     * Same mapping as the other overload, but the caller already knows the unit column, so neither
     * the database nor the cache is used.
     */
    public static String getSourceNumCol(String sourceUnitCol) {
        return NUM_FIELD_MAP.get(sourceUnitCol);
    }

    /**
     * 获取海关单据的字段映射中目标单据单位字段对应的源单据字段
     */
    private static String getSourceUnitCol(Long typeBillEntryId) {
        // 获取源单据字段映射ID
        DynamicObject typeObj = QueryServiceHelper.queryOne("msmod_writeofftype",
            "writeoffbillentry.wfmapping.id as mappingid",
            new QFilter("writeoffbillentry.id", QCP.equals, typeBillEntryId).toArray());
        // The field-mapping id comes from the write-off bill entry whose id was passed in. The
        // whole lookup assumes that such an entry exists.
        Object billfieldmappingId = typeObj.get("mappingid");
        // 获取字段映射对象
        DynamicObjectCollection query = QueryServiceHelper.query("sbs_billfieldmapping",
            "id,colsmap.targetobjcol as targetobjcol,colsmap.sourcebillcol as sourcebillcol",
            new QFilter("id", QCP.equals, billfieldmappingId).toArray());
        // 根据目标单据单位字段获取源单据单位字段
        Optional<DynamicObject> targetbillcol = query.stream()
            .filter(a -> "entry.unit".equals(a.getString("targetobjcol"))).findFirst();
        // Takes the first colsmap row whose target column is "entry.unit". If no row matches,
        // Optional.get throws NoSuchElementException.
        return targetbillcol.get().getString("sourcebillcol");
    }

    /**
     * Loads the whole write-off type and uses the mapping of its first bill entry whose bill type
     * is the export declaration entity. The mapping is then resolved the same way as in
     * getSourceUnitCol.
     */
    private static String getSourceUnitColByTypeIdFromDb(Long typeId) {
        DynamicObject writeofftype = BusinessDataServiceHelper.loadSingle(typeId, "msmod_writeofftype");
        DynamicObjectCollection writeoffbillentry = writeofftype.getDynamicObjectCollection("writeoffbillentry");
        // 获取源单据字段映射ID
        Object billfieldmappingId = writeoffbillentry.stream()
            .filter(a -> TDM_EXPORT_DECLARATION.equals(a.getString("writeoffbilltype.id")))
            .map(a -> a.get("wfmapping.id")).findFirst().get();
        // 获取字段映射对象
        DynamicObjectCollection query = QueryServiceHelper.query("sbs_billfieldmapping",
            "id,colsmap.targetobjcol as targetobjcol,colsmap.sourcebillcol as sourcebillcol",
            new QFilter("id", QCP.equals, billfieldmappingId).toArray());
        // 根据目标单据单位字段获取源单据单位字段
        Optional<DynamicObject> targetbillcol = query.stream()
            .filter(a -> "entry.unit".equals(a.getString("targetobjcol"))).findFirst();
        return targetbillcol.get().getString("sourcebillcol");
    }

    /**
     * 获取海关单据的字段映射中目标单据单位字段对应的源单据字段
     */
    public static String getSourceUnitColByTypeId(Long typeId) {
        // The cache key is per trace and write-off type id, so the type is loaded at most once per
        // trace whenever a non-null column is found.
        String traceId = RequestContext.get().getTraceId();
        String key = "TempSourceUnitCol:" + traceId + ":" + typeId;
        LocalMemoryCache localCache = LocalMemoryCacheHelper.getLocalCache();
        String value = (String) localCache.get(key);
        if (value == null) {
            value = getSourceUnitColByTypeIdFromDb(typeId);
            localCache.put(key, value);
        }
        return value;
    }

    /**
     * 根据单位名称获取基础单位id
     */
    public static Object getUnitId(String invoiceUnit) {
        // Resolves a unit name to its id and caches the id as a string per trace and name. If no
        // matching unit exists, it throws KDBizException with a localized message that names the
        // unit.
        String traceId = RequestContext.get().getTraceId();
        String key = "TempUnitId:" + traceId + ":" + invoiceUnit;
        LocalMemoryCache localCache = LocalMemoryCacheHelper.getLocalCache();
        String value = (String) localCache.get(key);
        if (value == null) {
            DynamicObject unitBaseData = getUnitBaseDataByName(invoiceUnit);
            if (unitBaseData == null) {
                throw new KDBizException(String.format(
                    ResManager.loadKDString("系统中没有该单位“%s”可用数据", "CktsThreeBillWriteOffPlugin_0",
                        "mpscmm-mscommon-writeoff")
                    , invoiceUnit));
            }
            value = unitBaseData.getString("id");
            localCache.put(key, value);
        }
        // The cached string is parsed back, so the returned Object is always a Long.
        return Long.parseLong(value);
    }

    /**
     * Only enabled units with status "C" count. Results are sorted by modifytime descending, so
     * when several units share a name the most recently modified one wins; no match gives null.
     */
    private static DynamicObject getUnitBaseDataByName(String invoiceUnit) {
        QFilter qFilter = new QFilter("name", QCP.equals, invoiceUnit).and("enable", QCP.equals, "1").
            and("status", QCP.equals, "C");
        DynamicObjectCollection query = QueryServiceHelper.query("bd_measureunits",
            "id,name,number,precision", qFilter.toArray(), "modifytime desc");

        return query.size() > 0 ? query.get(0) : null;
    }

    /**
     * 获取单位换算率，从缓存中获取
     */
    public static BigDecimal getUnitRateFromCache(String invoiceUnit, DynamicObject unit) {
        // A blank invoice unit returns null before the unit object or the cache is touched.
        if (StringUtils.isBlank(invoiceUnit)) {
            return null;
        }
        Object id = unit.get("id");
        String traceId = RequestContext.get().getTraceId();
        // The key uses the same format as the name-and-id overload, so both overloads share cached
        // rates for the same invoice unit name and unit id.
        String key = "TempUnitRate:" + traceId + ":" + invoiceUnit + "_" + id;
        LocalMemoryCache localCache = LocalMemoryCacheHelper.getLocalCache();
        String value = (String) localCache.get(key);
        if (value == null) {
            BigDecimal result = null;
            String name = unit.getString("name");
            // Identical names need no conversion record; the rate is exactly 1.
            if (Objects.equals(name, invoiceUnit)) {
                result = BigDecimal.ONE;
            } else {
                // Looks first for a conversion from the invoice unit to this unit and uses
                // numerator/denominator at 10 decimals, rounded half up. For example, numerator
                // 1000 and denominator 1 give 1000.
                QFilter qFilter = new QFilter("srcmuid.name", QCP.equals, invoiceUnit).and("desmuid", QCP.equals, id);
                DynamicObject measureunitconv = QueryServiceHelper.queryOne("bd_measureunitconv",
                    "denominator,numerator, srcmuid.name,desmuid", qFilter.toArray());
                if (measureunitconv != null) {
                    // 换算关系分子/分母
                    result = measureunitconv.getBigDecimal("numerator").
                        divide(measureunitconv.getBigDecimal("denominator"), 10, BigDecimal.ROUND_HALF_UP);
                } else {
                    // If there is no forward record, it tries the reverse direction and inverts it
                    // as denominator/numerator. The same record read this way gives 1/1000 =
                    // 0.0010000000.
                    qFilter = new QFilter("desmuid.name", QCP.equals, invoiceUnit).and("srcmuid", QCP.equals, id);
                    measureunitconv = QueryServiceHelper.queryOne("bd_measureunitconv",
                        "denominator,numerator, srcmuid.name,desmuid", qFilter.toArray());
                    if (measureunitconv != null) {
                        // 换算关系分母/分子
                        result = measureunitconv.getBigDecimal("denominator").
                            divide(measureunitconv.getBigDecimal("numerator"), 10, BigDecimal.ROUND_HALF_UP);
                    }
                }
            }
            if (result != null) {
                value = result.toPlainString();
            } else {
                // Caching the text "null" marks a missing conversion, so later calls in the same
                // trace skip both queries.
                value = "null";
            }
            localCache.put(key, value);
        }
        if ("null".equals(value)) {
            return null;
        }
        // Parsing the plain string keeps the scale that the division produced.
        return new BigDecimal(value);
    }

    /**
     * 获取单位换算率，从缓存中获取
     */
    public static BigDecimal getUnitRateFromCache(String invoiceUnit, String unitName, Long unitId) {
        // Same algorithm as the overload above, for callers that have only the unit's name and id
        // rather than its DynamicObject.
        if (StringUtils.isBlank(invoiceUnit)) {
            return null;
        }
        String traceId = RequestContext.get().getTraceId();
        String key = "TempUnitRate:" + traceId + ":" + invoiceUnit + "_" + unitId;
        LocalMemoryCache localCache = LocalMemoryCacheHelper.getLocalCache();
        String value = (String) localCache.get(key);
        if (value == null) {
            BigDecimal result = null;
            if (Objects.equals(unitName, invoiceUnit)) {
                result = BigDecimal.ONE;
            } else {
                // Forward conversion from the invoice unit to the given unit id, computed as
                // numerator/denominator at 10 decimals, rounded half up.
                QFilter qFilter = new QFilter("srcmuid.name", QCP.equals, invoiceUnit).and("desmuid", QCP.equals, unitId);
                DynamicObject measureunitconv = QueryServiceHelper.queryOne("bd_measureunitconv",
                    "denominator,numerator, srcmuid.name,desmuid", qFilter.toArray());
                if (measureunitconv != null) {
                    // 换算关系分子/分母
                    result = measureunitconv.getBigDecimal("numerator").
                        divide(measureunitconv.getBigDecimal("denominator"), 10, BigDecimal.ROUND_HALF_UP);
                } else {
                    // Reverse direction, inverted as denominator/numerator.
                    qFilter = new QFilter("desmuid.name", QCP.equals, invoiceUnit).and("srcmuid", QCP.equals, unitId);
                    measureunitconv = QueryServiceHelper.queryOne("bd_measureunitconv",
                        "denominator,numerator, srcmuid.name,desmuid", qFilter.toArray());
                    if (measureunitconv != null) {
                        // 换算关系分母/分子
                        result = measureunitconv.getBigDecimal("denominator").
                            divide(measureunitconv.getBigDecimal("numerator"), 10, BigDecimal.ROUND_HALF_UP);
                    }
                }
            }
            if (result != null) {
                value = result.toPlainString();
            } else {
                value = "null";
            }
            // Stores either the plain-string rate or the text "null", so a miss is remembered as
            // well.
            localCache.put(key, value);
        }
        if ("null".equals(value)) {
            return null;
        }
        return new BigDecimal(value);
    }
}
