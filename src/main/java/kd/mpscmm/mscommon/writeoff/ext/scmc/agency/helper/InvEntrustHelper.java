/*
 * Splits the lines of sales-out bills so they match consignment (sales agency) entries, and copies
 * price, tax, currency and settlement data from those entries onto the bills. salOutBillWriteBack
 * receives, for each line id, the agency entry ids and the base quantity taken from each. It reads
 * those agency entries in one query and loads the referenced base data into a shared cache. It
 * then walks each bill: a line backed by n agency entries keeps its own row and gains n-1 copies.
 * Plugins on the IInvEntrustExpand extension point can add query fields and fill extra fields.
 * Each bill gets its own status map.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.im.BillUnitAndQtytHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.im.ImBillBotpHelp;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.im.PrecisionAccountEnum;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.im.PrecisionAccountHelper;
import kd.sdk.scmc.im.extpoint.IInvEntrustExpand;

public class InvEntrustHelper {
    protected static final Log logger = LogFactory.getLog(InvEntrustHelper.class);
    /**
     * Keys inside the per-agency-entry maps built by getSendOutEntrustMaps and read by the
     * setters. Most of them equal the queried column aliases, so the same value is stored under
     * both names.
     */
    private static String KEY_ENTRUSTENTRYID = "entrustEntryid";
    private static String KEY_QTY = "qty";

    private static String KEY_PRICE = "price";
    private static String KEY_PRICEANDTAX = "priceandtax";
    private static String KEY_TAXRATEID = "taxrateid";
    private static String KEY_TAXRATE = "taxrate";
    private static String KEY_DISCOUNTTYPE = "discounttype";
    private static String KEY_DISCOUNTRATE = "discountrate";
    private static String KEY_SETTLECURRENCY = "settlecurrency";
    private static String KEY_EXRATETABLE = "exratetable";
    private static String KEY_EXRATEDATE = "exratedate";
    private static String KEY_EXCHANGERATE = "exchangerate";
    private static String KEY_PAYMODE = "paymode";
    private static String KEY_SETTLETYPE = "settletype";
    private static String KEY_ISTAX = "istax";
    private static String KEY_STATUS = "status";
    private static String KEY_MSG = "msg";
    /**
     * Values of KEY_STATUS in the per-bill result map: success or error.
     */
    private static String FLAG_SUCCESS = "S";
    private static String FLAG_ERROR = "E";
    /**
     * The agency entry's bizdate is stored under this key, and its bookdate (or bizdate when
     * bookdate is null) under BOOKDATE.
     */
    private static String BIZTIME="biztime";
    private static String BOOKDATE="bookdate";

    /**
     * The entry id is aliased to salaencyEntryid so each row can be keyed by it. The other columns
     * keep names that match the KEY_ constants. Plugins may append further columns through
     * getExpandSelectField.
     */
    protected static final String SALAGENCY_SELECT = "billentry.id as salaencyEntryid,billentry.price as price,billentry.priceandtax as priceandtax,billentry.taxrateid as taxrateid,billentry.taxrate as taxrate,"
            +"billentry.discounttype as discounttype,billentry.discountrate as discountrate,settlecurrency,exratetable,exratedate,exchangerate,paymode,settletype,istax,bizdate,bookdate";

    /**
     * entrustMap maps a line id to (agency entry id -> base quantity taken from that entry).
     * autoBills maps a bill id to the loaded bill, and each bill is changed in place. The result
     * maps each bill id to its status and message.
     */
    public static Map<Long, Map<String, String>> salOutBillWriteBack(Map<Long, Map<Long, BigDecimal>> entrustMap,
        Map<Long, DynamicObject> autoBills) throws KDException {
        if (entrustMap == null || entrustMap.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("传入委托代销记录关系映射为空", "InvEntrustHelper_0", "scmc-im-business", new Object[0]));
        }
        logger.info("salOutBillWriteBack (entrustMap):" + entrustMap);
        // Every line id maps to itself here, so entrustMap keys are looked up directly by
        // sales-out line id.
        Map<Long, Map<Long, Long>> salOutBillMap = getSalOutBills(entrustMap.keySet(), autoBills);
        logger.info("salOutBillWriteBack (salOutBillMap):" + salOutBillMap);
        // Filled by getSendOutEntrustMaps with currency, exchange-rate table, settlement type and
        // tax rate objects by id. The setters read it afterwards, so that call must come first.
        Map<String, Map<Object, DynamicObject>> basecache = new HashMap<>(4);
        Map<Long, List<Map<String, Object>>> sendOutEntrustMap = getSendOutEntrustMaps(entrustMap, basecache);
        logger.info("salOutBillWriteBack (sendOutEntrustMap):" + sendOutEntrustMap);
        return handleSalOutBill(salOutBillMap, sendOutEntrustMap, basecache, autoBills);

    }

    /**
     * For each bill, validates its status, splits its lines and recalculates amounts. The outcome
     * is recorded in the result map. An exception in one bill is caught and recorded as E, and the
     * loop moves on to the next bill.
     */
    private static Map<Long, Map<String, String>> handleSalOutBill(Map<Long, Map<Long, Long>> salOutBillMap,
        Map<Long, List<Map<String, Object>>> sendOutEntrustMap, Map<String, Map<Object, DynamicObject>> basecache,
        Map<Long, DynamicObject> autoBills) {
        Map<Long, Map<String, String>> resultMap = new HashMap<>(salOutBillMap.size());
        Collection<DynamicObject> salOutBills = autoBills.values();
        for (DynamicObject salOutBill : salOutBills) {
            Long salOutBillId = (Long)salOutBill.getPkValue();
            Map<Long, Long> salOutBillEntryMap = salOutBillMap.get(salOutBillId);
            // Changes already made to the bill object before an exception stay on it. The catch
            // block only records the error.
            try {
                validateSalOutBill(salOutBill);
                DynamicObjectCollection salOutBillEntries = salOutBill.getDynamicObjectCollection("billentry");
                List<DynamicObject> salOutBillSplitEntries =  new ArrayList<>();
                Map<String,String> cacheMap=new HashMap<>(salOutBillEntries.size());
                // One counter for the whole bill, not per line. Take line A with two agency
                // entries and line B with one: A gets seq 1, A's copy gets 2 and B gets 3. A's
                // copy is still stored after B, because copies are appended at the end.
                Long seq = 1L;
                for (DynamicObject salOutBillEntry : salOutBillEntries) {
                    Long salOutEntryId = (Long)salOutBillEntry.getPkValue();
                    Long sendOutEntryId = salOutBillEntryMap.get(salOutEntryId);
                    List<Map<String, Object>> entrustEntries = sendOutEntrustMap.get(sendOutEntryId);
                    // A line with no agency list makes the stream call throw, which turns the
                    // whole bill into an E result. A quantity mismatch does the same.
                    validateSalOutBillEntry(salOutBillEntry, entrustEntries);

                    // The original quantities are captured before setSalOutEntryProp overwrites
                    // this row on its first agency entry. The copies use them to keep the
                    // second-unit quantity proportional.
                    BigDecimal oribaseQty=salOutBillEntry.getBigDecimal("baseqty");
                    BigDecimal ori2ndQty=salOutBillEntry.getBigDecimal("qtyunit2nd");
                    Object material=salOutBillEntry.get("materialmasterid");

                    // The material field may hold either the loaded object or just its id, so both
                    // forms are accepted.
                    Long materialmasterid;
                    if(material instanceof DynamicObject){
                        materialmasterid=(Long)((DynamicObject)material).getPkValue();
                    }else{
                        materialmasterid=(Long)material;
                    }

                    DynamicObject baseUnit=salOutBillEntry.getDynamicObject("baseunit");
                    DynamicObject unit=salOutBillEntry.getDynamicObject("unit");
                    // The base-to-unit rate for this line's material. cacheMap is shared across
                    // lines of the same bill so repeated conversions can be reused.
                    BigDecimal unitRate= BillUnitAndQtytHelper.getUnitRateConv(materialmasterid,(Long)baseUnit.getPkValue(),(Long)unit.getPkValue(),cacheMap);

                    for (int i = 0; i < entrustEntries.size(); i++) {
                        Map<String, Object> entrustEntry = entrustEntries.get(i);
                        // Only the first agency entry of the first line sets the header fields.
                        // Entries of later lines do not change the header.
                        if(seq.longValue()==1L){
                            setSalOutProp(salOutBill,entrustEntry,basecache);
                        }
                        // The first agency entry reuses the existing row, and every further entry
                        // works on a copy of the row with the same parent.
                        if (i == 0) {
                            setSalOutEntryProp(salOutBillEntry, entrustEntry, seq,oribaseQty,ori2ndQty,unitRate,basecache);
                        }else {
                            // The copy is queued instead of added right away, because the entry
                            // collection is being iterated.
                            DynamicObject salOutBillSplitEntry = (DynamicObject) OrmUtils.clone(salOutBillEntry, false, true);
                            salOutBillSplitEntry.setParent(salOutBillEntry.getParent());
                            setSalOutEntryProp(salOutBillSplitEntry, entrustEntry, seq,oribaseQty,ori2ndQty,unitRate,basecache);
                            DynamicObjectUtil.setBilEntrylId(salOutBillSplitEntry);
                            salOutBillSplitEntries.add(salOutBillSplitEntry);
                        }
                        seq++;
                    }
                }
                // Copies are appended only after all original rows are processed, so they end up
                // after every original line.
                if(!salOutBillSplitEntries.isEmpty()){
                    salOutBillEntries.addAll(salOutBillSplitEntries);
                }
                //内部重算单据行金额
                ImBillBotpHelp.reCalFields(salOutBill, "im_saloutbill");
                // Reports success only: the returned map holds status S and no message.
                Map<String, String> result = saveOperateSalOutBill(salOutBill);

                resultMap.put(salOutBillId, result);
            } catch (Exception e) {
                Map<String, String> result = new HashMap<>(2);
                result.put(KEY_STATUS, FLAG_ERROR);
                result.put(KEY_MSG, e.getMessage());
                logger.error("拆单失败:", e);
                resultMap.put(salOutBillId, result);
            }

        }
        return resultMap;
    }

    /**
     * Only bills whose billstatus is exactly "A" may be split. Any other value throws and turns
     * into an E result for the bill.
     */
    private static void validateSalOutBill(DynamicObject salOutBill) {
        if (!"A".equals(salOutBill.getString("billstatus"))) {
            throw new KDBizException(ResManager.loadKDString("单据状态不是暂存", "InvEntrustHelper_1", "scmc-im-business", new Object[0]));
        }
    }

    /**
     * The quantities taken from all agency entries must add up to the line's original base
     * quantity. For baseqty 10, entries of 4 and 6 pass, while 4 and 5 throw, naming the line's
     * seq.
     */
    private static void validateSalOutBillEntry(DynamicObject salOutBillEntry, List<Map<String, Object>> entrustEntries) {
        BigDecimal oriQty = salOutBillEntry.getBigDecimal("baseqty");
        BigDecimal newQty =
            entrustEntries.stream().map(item -> (BigDecimal)item.get(KEY_QTY)).reduce(BigDecimal.ZERO, BigDecimal::add);
        // compareTo ignores scale, so 10 and 10.00 count as equal.
        if (oriQty.compareTo(newQty) != 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("行%s处理前后的数量不一致", "InvEntrustHelper_2", "scmc-im-business", new Object[0]),
                salOutBillEntry.getLong("seq")));
        }
    }

    /**
     * Builds the success result only; the bill is not written anywhere here.
     */
    private static Map<String, String> saveOperateSalOutBill(DynamicObject salOutBill) {

        Map<String, String> result = new HashMap<>(2);
        result.put(KEY_STATUS, FLAG_SUCCESS);

        return result;
    }

    private static void setSalOutProp(DynamicObject salOutBill,Map<String, Object> entrustEntry,
                                      Map<String, Map<Object, DynamicObject>> basecache){

        // Base-data fields are resolved through basecache by the id read from the agency entry. An
        // id that was not loaded sets the field to null.
        salOutBill.set("settlecurrency",basecache.get("bd_currency").get(entrustEntry.get(KEY_SETTLECURRENCY)));
        salOutBill.set("exratetable",basecache.get("bd_exratetable").get(entrustEntry.get(KEY_EXRATETABLE)));
        salOutBill.set("exratedate",entrustEntry.get(KEY_EXRATEDATE));
        salOutBill.set("exchangerate",entrustEntry.get(KEY_EXCHANGERATE));
        salOutBill.set("paymode",entrustEntry.get(KEY_PAYMODE));
        salOutBill.set("settletype",basecache.get("bd_settlementtype").get(entrustEntry.get(KEY_SETTLETYPE)));
        salOutBill.set("istax",entrustEntry.get(KEY_ISTAX));
        salOutBill.set("biztime",entrustEntry.get(BIZTIME));
        // The bill's book date becomes the later of its own book date and the agency entry's. When
        // the two are equal, the bill keeps its own.
        Date salBookDate=salOutBill.getDate("bookdate");
        Date enTrustBookDate=(Date)entrustEntry.get(BOOKDATE);
        if(enTrustBookDate.after(salBookDate)){
            salOutBill.set("bookdate",enTrustBookDate);
        }else{
            salOutBill.set("bookdate",salBookDate);
        }
        //扩展处理
        epxandFillHeadField(salOutBill,entrustEntry);
    }
    /**
     * Writes one agency entry's prices, tax data and quantity onto a line or a copy of it. All
     * quantity-driven balances are reset to that quantity, and material cost is recomputed.
     */
    private static void setSalOutEntryProp(DynamicObject salOutBillEntry, Map<String, Object> entrustEntry, Long seq, BigDecimal oribaseQty,BigDecimal ori2ndQty,BigDecimal unitRate,
                                           Map<String, Map<Object, DynamicObject>> basecache) {
        salOutBillEntry.set("seq", seq);
        salOutBillEntry.set("price",entrustEntry.get(KEY_PRICE));
        salOutBillEntry.set("priceandtax",entrustEntry.get(KEY_PRICEANDTAX));
        salOutBillEntry.set("taxrateid",basecache.get("bd_taxrate").get(entrustEntry.get(KEY_TAXRATEID)));
        salOutBillEntry.set("taxrate",entrustEntry.get(KEY_TAXRATE));
        salOutBillEntry.set("discounttype",entrustEntry.get(KEY_DISCOUNTTYPE));
        salOutBillEntry.set("discountrate",entrustEntry.get(KEY_DISCOUNTRATE));

        // The base quantity comes from entrustMap, not from the agency bill.
        BigDecimal baseQty=(BigDecimal) entrustEntry.get(KEY_QTY);
        DynamicObject unit=salOutBillEntry.getDynamicObject("unit");
        // Unit quantity is base quantity times the unit rate, rounded by the unit's precision
        // rules. For example, base 4 and rate 0.5 give 2.
        BigDecimal qty=PrecisionAccountHelper.dealWithprecision(unit,baseQty.multiply(unitRate));
        DynamicObject unit2nd=salOutBillEntry.getDynamicObject("unit2nd");
        BigDecimal qty2nd=null;
        // A zero second-unit quantity is used when there is no second unit, or when either
        // original quantity is zero. This also avoids dividing by zero.
        if(unit2nd==null||oribaseQty.compareTo(BigDecimal.ZERO)==0||ori2ndQty.compareTo(BigDecimal.ZERO)==0){
            qty2nd=BigDecimal.ZERO;
        }else{
            // Splits the second-unit quantity in proportion to the base quantity, using the second
            // unit's precision and rounding mode. For originals of base 10 and second 5, a share
            // of base 4 gives 5*4/10 = 2.
            qty2nd=ori2ndQty.multiply(baseQty).divide(oribaseQty,unit2nd.getInt("precision"), PrecisionAccountEnum.getEnumByVal(unit2nd.getInt("precisionaccount")));
        }

        salOutBillEntry.set("baseqty", baseQty);
        salOutBillEntry.set("qty", qty);
        salOutBillEntry.set("qtyunit2nd",qty2nd);
        // The returnable, price-joinable and unverified balances all restart at the new line
        // quantity, in both base and unit terms.
        salOutBillEntry.set("remainreturnbaseqty",baseQty);
        salOutBillEntry.set("remainreturnqty",qty);
        salOutBillEntry.set("remainjoinpricebaseqty", baseQty);
        salOutBillEntry.set("remainjoinpriceqty", qty);
        salOutBillEntry.set("unverifybaseqty", baseQty);
        salOutBillEntry.set("unverifyqty",qty);
        salOutBillEntry.set("entrustunverifybaseqty",baseQty);
        salOutBillEntry.set("entrustunverifyqty",qty);

        // Material cost is unit material cost times the unit quantity (not the base quantity),
        // with a missing unit cost treated as zero.
        BigDecimal baseMCost=salOutBillEntry.getBigDecimal("unitmaterialcost");
        baseMCost=baseMCost==null? new BigDecimal(BigInteger.ZERO):baseMCost;
        salOutBillEntry.set("materialcost",baseMCost.multiply(qty));
        //扩展处理
        epxandFillEntryField(salOutBillEntry,entrustEntry);

    }

    /**
     * Builds bill id -> (line id -> line id) from the given bills. The first parameter is not
     * read.
     */
    private static Map<Long, Map<Long, Long>> getSalOutBills(Set<Long> sendOutBillEntryIds,
        Map<Long, DynamicObject> salOutBills) {
        Collection<DynamicObject> salOutBillColl = salOutBills.values();
        Map<Long, Map<Long, Long>> salOutBillMap = new HashMap<>(salOutBillColl.size());
        for (DynamicObject salOutBill : salOutBillColl) {
            Long salOutBillId = (Long)salOutBill.getPkValue();
            DynamicObjectCollection salOutBillEntries = salOutBill.getDynamicObjectCollection("billentry");
            Map<Long, Long> salOutBillEntryMap = new HashMap<>(salOutBillEntries.size());
            for (DynamicObject salOutBillEntry : salOutBillEntries) {
                Long salOutBillEntryId = (Long)salOutBillEntry.getPkValue();

                salOutBillEntryMap.put(salOutBillEntryId, salOutBillEntryId);

            }
            salOutBillMap.put(salOutBillId, salOutBillEntryMap);

        }
        return salOutBillMap;
    }

    /**
     * Loads the agency entries named in entrustMap and caches their base data in basecache. It
     * returns, per key of entrustMap, one map per agency entry that holds its quantity, its id and
     * all queried columns.
     */
    private static Map<Long, List<Map<String, Object>>> getSendOutEntrustMaps(
        Map<Long, Map<Long, BigDecimal>> entrustMap, Map<String, Map<Object, DynamicObject>> basecache) {
        Map<Long, List<Map<String, Object>>> sendOutEntrustMap = new HashMap<>(entrustMap.size());

        // Collects the agency entry ids from every key of entrustMap so a single query covers them
        // all.
        Set<Long> salaencyEntryids = new HashSet<>(entrustMap.size() * 20);

        for (Map.Entry<Long, Map<Long, BigDecimal>> entry : entrustMap.entrySet()) {
            salaencyEntryids.addAll(entry.getValue().keySet());
        }
        Set<Long> currencyids = new HashSet<>();
        Set<Long> exratetableids = new HashSet<>();
        Set<Long> settlementtypeids = new HashSet<>();
        Set<Long> taxrateids = new HashSet<>();

        Map<Long, Map<String, Object>> salaencyEntryMap = new HashMap<>(salaencyEntryids.size());
        //这边扩展下查询字段
        String selectField=getExpandSelectField(SALAGENCY_SELECT);
        try (DataSet entrustSet = QueryServiceHelper.queryDataSet(InvEntrustHelper.class.getName(), "sm_salesagency",selectField,
                            new QFilter("billentry.id", "in", salaencyEntryids).toArray(), null)) {
            Field[] rowMeta = entrustSet.getRowMeta().getFields();
            for (Row row : entrustSet) {

                // Every queried column is copied by its alias first. This is how plugin fields
                // reach the fill callbacks.
                Map<String, Object> salaencyEntryAttr = new HashMap<>(13);
                for (Field field : rowMeta) {
                    salaencyEntryAttr.put(field.getName(), row.get(field.getName()));
                }
                Long salaencyEntryid = row.getLong("salaencyEntryid");
                salaencyEntryAttr.put(KEY_PRICE, row.get("price"));
                salaencyEntryAttr.put(KEY_PRICEANDTAX, row.get("priceandtax"));
                salaencyEntryAttr.put(KEY_TAXRATEID, row.get("taxrateid"));
                salaencyEntryAttr.put(KEY_TAXRATE, row.get("taxrate"));
                salaencyEntryAttr.put(KEY_DISCOUNTTYPE, row.get("discounttype"));
                salaencyEntryAttr.put(KEY_DISCOUNTRATE, row.get("discountrate"));
                salaencyEntryAttr.put(KEY_SETTLECURRENCY, row.get("settlecurrency"));
                salaencyEntryAttr.put(KEY_EXRATETABLE, row.get("exratetable"));
                salaencyEntryAttr.put(KEY_EXRATEDATE, row.get("exratedate"));
                salaencyEntryAttr.put(KEY_EXCHANGERATE, row.get("exchangerate"));
                salaencyEntryAttr.put(KEY_PAYMODE, row.get("paymode"));
                salaencyEntryAttr.put(KEY_SETTLETYPE, row.get("settletype"));
                salaencyEntryAttr.put(KEY_ISTAX, row.get("istax"));
                salaencyEntryAttr.put(BIZTIME, row.get("bizdate"));
                // Falls back to the business date when the agency entry has no book date, so
                // setSalOutProp always gets a date to compare when bizdate is set.
                salaencyEntryAttr.put(BOOKDATE, row.get("bookdate")==null?row.get("bizdate"):row.get("bookdate"));

                // Ids are gathered here so each base-data type is loaded once for all rows,
                // instead of once per row.
                currencyids.add(row.getLong("settlecurrency"));
                exratetableids.add(row.getLong("exratetable"));
                settlementtypeids.add(row.getLong("settletype"));
                taxrateids.add(row.getLong("taxrateid"));

                salaencyEntryMap.put(salaencyEntryid, salaencyEntryAttr);
            }
        }
        Map<Object, DynamicObject> currencymap=BusinessDataServiceHelper.loadFromCache(currencyids.toArray(),"bd_currency");
        basecache.put("bd_currency",currencymap);
        Map<Object, DynamicObject> exratetablemap=BusinessDataServiceHelper.loadFromCache(exratetableids.toArray(),"bd_exratetable");
        basecache.put("bd_exratetable",exratetablemap);
        Map<Object, DynamicObject> settlementtypemap=BusinessDataServiceHelper.loadFromCache(settlementtypeids.toArray(),"bd_settlementtype");
        basecache.put("bd_settlementtype",settlementtypemap);
        Map<Object, DynamicObject> taxratemap=BusinessDataServiceHelper.loadFromCache(taxrateids.toArray(),"bd_taxrate");
        basecache.put("bd_taxrate",taxratemap);

        // Builds the result in entrustMap's own key and entry order. The first agency entry listed
        // for a line is the one that reuses that line's row.
        for (Map.Entry<Long, Map<Long, BigDecimal>> entry : entrustMap.entrySet()) {
            Long sendOutEntryId = entry.getKey();
            Map<Long, BigDecimal> salaencyEntries = entry.getValue();
            List<Map<String, Object>> newEntrustEntries = new ArrayList<>(salaencyEntries.size());
            for (Map.Entry<Long, BigDecimal> salaencyEntry : salaencyEntries.entrySet()) {
                Long salaencyEntryId = salaencyEntry.getKey();

                Map<String, Object> salaencyEntryAttr = salaencyEntryMap.get(salaencyEntryId);
                Map<String, Object> newEntrustEntryMap = new HashMap<>(15);
                newEntrustEntryMap.put(KEY_ENTRUSTENTRYID, salaencyEntryId);
                // putAll below runs after these puts, so a queried column aliased qty or
                // entrustEntryid would replace them.
                newEntrustEntryMap.put(KEY_QTY, salaencyEntry.getValue());

                // An agency entry id missing from the query result gives a null map here. putAll
                // then throws, outside any per-bill try.
                newEntrustEntryMap.putAll(salaencyEntryAttr);

                newEntrustEntries.add(newEntrustEntryMap);
            }
            sendOutEntrustMap.put(sendOutEntryId, newEntrustEntries);
        }

        return sendOutEntrustMap;
    }

    /**
     * Adds each non-empty field from every plugin to the select list, separated by commas, in
     * plugin order.
     */
    private static String getExpandSelectField(String sql){
        StringBuilder newSql=new StringBuilder(sql);
        PluginProxy<IInvEntrustExpand> pluginProxy=PluginProxy.create(IInvEntrustExpand.class,"SCMC_IM_INV_ENTRUST");
        List<IInvEntrustExpand> plugins=pluginProxy.getPlugins();
        for (IInvEntrustExpand plugin : plugins) {
            String[] agencyFields=plugin.selectSaleAgencyField();
            for(String agencyField:agencyFields) {
                if(StringUtils.isNotEmpty(agencyField)){
                    newSql.append(",");
                    newSql.append(agencyField);
                }
            }
        }
        return newSql.toString();
    }

    /**
     * Gives each plugin the bill header and the agency entry data after the standard header fields
     * are set.
     */
    private static void epxandFillHeadField(DynamicObject salOutBill,Map<String, Object> entrustEntry){
        PluginProxy<IInvEntrustExpand> pluginProxy=PluginProxy.create(IInvEntrustExpand.class,"SCMC_IM_INV_ENTRUST");
        List<IInvEntrustExpand> plugins=pluginProxy.getPlugins();
        for (IInvEntrustExpand plugin : plugins) {
            plugin.fillSaloutBillHeadField(salOutBill,entrustEntry);
        }
    }
    /**
     * Gives each plugin the line, or its copy, after quantities and cost are set. The plugin can
     * adjust the line before amounts are recalculated.
     */
    private static void epxandFillEntryField(DynamicObject salOutBillEntry,Map<String, Object> entrustEntry){
        PluginProxy<IInvEntrustExpand> pluginProxy=PluginProxy.create(IInvEntrustExpand.class,"SCMC_IM_INV_ENTRUST");
        List<IInvEntrustExpand> plugins=pluginProxy.getPlugins();
        for (IInvEntrustExpand plugin : plugins) {
            plugin.fillSaloutBillEntryField(salOutBillEntry,entrustEntry);
        }
    }

}
