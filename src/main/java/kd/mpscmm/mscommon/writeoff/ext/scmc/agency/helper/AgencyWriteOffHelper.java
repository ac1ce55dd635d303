/*
 * Static helpers for the agency write-off flow, working on sales outbound bills, sales orders and
 * hub records. Quantities come in from write-off queues or workflow-generated bills, and
 * groupWriteOff allocates outbound quantities across agency rows. spiltRow sends the resulting
 * relation to the inventory service and fails on any row error. Outbound bills are submitted and
 * audited on write-off, and unaudited, unsubmitted and deleted on reversal. Quantities are written
 * back to sales-order rows and source outbound rows, either by changing loaded rows and saving
 * them or by collecting parameterised SQL in a caller-supplied map keyed by the route "scm" and
 * then by statement text. Hub records are locked and unlocked through their isverify flag; the
 * class shares no state but its logger.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.mpscmm.mscommon.writeoff.params.GeneratorBillWf;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

public class AgencyWriteOffHelper {

    private AgencyWriteOffHelper() {
        // 类不允许实例化
        throw new IllegalStateException("Utility class");
    }

    private static final Log LOG = LogFactory.getLog(AgencyWriteOffHelper.class);
    /**
     * Entity numbers used for queries, loads and operations, and compared with the billtype number
     * of hub entries and with the mainbillentity and srcbillentity fields of outbound rows.
     */
    public static final String ENTITY_SALOUTBILL = "im_saloutbill";
    public static final String ENTITY_SALORDERBILL = "sm_salorder";
    public static final String ENTITY_SALESAGENCY = "sm_salesagency";
    /**
     * Inventory-scheme record IDs matched against the invscheme.id field; ID_INVSCHEME_211 is the
     * filter on the outbound bills whose rows the send-bill write-back updates.
     */
    public static final long ID_INVSCHEME_231 = 1103399833190053888L;
    public static final long ID_INVSCHEME_2311 = 1103403089127602176L;
    public static final long ID_INVSCHEME_211 = 688857787480045568L;
    /**
     * Key of the entry collection on both outbound bills and sales orders, and the prefix of the
     * billentry.* query fields.
     */
    public static final String DT = "billentry";
    /**
     * Field on each hub record entry whose referenced object's number tells which entity the
     * linked billid belongs to.
     */
    public static final String RECORD_BILLTYPE = "billtype";

    /**
     * 获取工作流的单据的转换数量
     *
     * @param queues     队列
     * @param entityName 实体过滤
     * @return {@link Map }<{@link Long }, {@link BigDecimal }>
     */
    public static Map<Long, BigDecimal> getQueueWfQty(List<IWriteOffQueue> queues, String entityName) {
        // Keyed by each write-off object's primary key cast to Long, valued by its current
        // write-off number; a key met again in a later queue overwrites the earlier value.
        Map<Long, BigDecimal> agencyWfRes = new HashMap<>(16);
        for (IWriteOffQueue queue : queues) {

            // Queues that return null or an empty list add nothing.
            List<WriteOffObjectBase> all = queue.peekAll();
            if (all == null || all.isEmpty()) {
                continue;
            }

            for (WriteOffObjectBase wo : all) {
                // entityName is the receiver here, so it must not be null; the match ignores case.
                if (entityName.equalsIgnoreCase(wo.getWFBillEntityName())) {
                    agencyWfRes.put((Long) wo.getPkValue(), wo.getCurWriteOffNumber());
                }
            }
        }
        return agencyWfRes;
    }

    /**
     * 工作流生成的单据转换数量
     * 1)直接取分录数据的基本数量
     *
     * @param generateBills 生成单据
     * @return {@link Map }<{@link Long }, {@link BigDecimal }>
     */
    public static Map<Long, BigDecimal> autoBillWfQty(List<GeneratorBillWf> generateBills) {
        // 获取生成单分录的基本数量
        Map<Long, BigDecimal> saleBillIDs = new HashMap<>(16);

        // Each entry row's own id maps to its baseqty; wrappers without auto bills and bills
        // without a billentry collection are skipped, and a repeated row id keeps the last value.
        for (GeneratorBillWf generatorBillWf : generateBills) {

            List<DynamicObject> autoBills = generatorBillWf.getAutoDynamic();
            if (autoBills == null || autoBills.isEmpty()) {
                continue;
            }

            autoBills.forEach(bill -> {
                DynamicObjectCollection entry = bill.getDynamicObjectCollection(DT);
                if (entry == null || entry.isEmpty()) {
                    return;
                }

                // 按行处理数量
                entry.forEach(row -> {
                    saleBillIDs.put((Long) row.getPkValue(), row.getBigDecimal("baseqty"));
                });
            });
        }

        return saleBillIDs;
    }

    /**
     * 反写单据根据数量依次核销
     *
     * @param agencyWfRes 代销订单转换数量
     * @param salOutWfRes 核销需要反写代销数量
     * @param negate      是否取负数
     * @return {@link Map }<{@link Long }, {@link Map }<{@link Long }, {@link BigDecimal }>>
     */
    public static Map<Long, Map<Long, BigDecimal>> groupWriteOff(Map<Long, BigDecimal> agencyWfRes, Map<Long,
        BigDecimal> salOutWfRes, boolean negate) {
        // If either side is empty the result is empty, so no outbound row gets a group.
        Map<Long, Map<Long, BigDecimal>> writeOffRes = new HashMap<>(16);
        if (agencyWfRes.isEmpty() || salOutWfRes.isEmpty()) {
            return writeOffRes;
        }

        // 复制两份取绝对值的数据，不修改入参
        HashMap<Long, BigDecimal> agencyRow = new HashMap<>(16);
        // Absolute values let negative quantities be allocated with the same comparisons; the sign
        // of the result depends only on the negate flag, not on the input signs.
        agencyWfRes.forEach((k1, v1) -> {
            agencyRow.put(k1, v1.abs());
        });
        HashMap<Long, BigDecimal> outBillRow = new HashMap<>(16);
        salOutWfRes.forEach((k1, v1) -> {
            outBillRow.put(k1, v1.abs());
        });
        // Greedy allocation: agencyRow is shared by all outbound rows, so quantity taken by one
        // outbound row is no longer there for the next. Both maps are HashMaps, so the draw order
        // is their iteration order, not insertion order.
        for (Map.Entry<Long, BigDecimal> outBillRowEntry : outBillRow.entrySet()) {
            BigDecimal qty = outBillRowEntry.getValue();
            // 当前核销行IDS
            Map<Long, BigDecimal> idsMap = new HashMap<>(16);
            // Example, with A iterated before B: agency {A:5, B:4} and outbound X of 7 give A 5 (A
            // left 0, qty 2) then B 2 (B left 2, qty 0), so X maps to {A:5, B:2}; a following
            // outbound Y of 3 skips A, takes B's 2 and ends with 1 not allocated, so Y maps to
            // {B:2}.
            for (Map.Entry<Long, BigDecimal> e : agencyRow.entrySet()) {
                Long k = e.getKey();
                // Checked at the top of each pass so the loop stops once the outbound row is
                // covered; a null outbound quantity gives an empty group.
                if (qty == null || BigDecimal.ZERO.compareTo(qty) == 0) {
                    break;
                }

                BigDecimal v = e.getValue();
                // Used-up agency rows stay in the map at zero and are skipped here instead of
                // being removed.
                if (v == null || BigDecimal.ZERO.compareTo(v) == 0) {
                    continue;
                }
                // In the equal case the agency row drops to zero; in the greater case the
                // difference stays available to later outbound rows.
                if (v.compareTo(qty) == 0) {
                    // 数量相等
                    idsMap.put(k, v);
                    agencyRow.put(k, v.subtract(qty));
                    qty = BigDecimal.ZERO;
                } else if (v.compareTo(qty) > 0) {
                    // 当前值数量大于当前行核销数量
                    idsMap.put(k, qty);
                    agencyRow.put(k, v.subtract(qty));
                    qty = BigDecimal.ZERO;
                } else {
                    // 当前值小于行核销数量,记录全量代销单数量，核销下一单。
                    idsMap.put(k, v);
                    agencyRow.put(k, BigDecimal.ZERO);
                    qty = qty.subtract(v);
                }
            }

            // Putting values back under existing keys is not a structural change, so doing it
            // inside forEach over the same HashMap does not throw.
            if (negate) {
                idsMap.forEach((k1, v1) -> {
                    idsMap.put(k1, v1.negate());
                });
            }

            // 记录生成一行，一笔出库单的分组关系
            writeOffRes.put(outBillRowEntry.getKey(), idsMap);
        }

        // Every outbound row gets a key, even one for which no agency quantity was left, which
        // maps to an empty group; quantity beyond the total agency supply is not reported
        // anywhere.
        return writeOffRes;
    }

    /**
     * 对销售出库单行参照(新单)拆行
     *
     * @param relation 单据关系
     * @param autoBills 行ID-行的map
     * @return {@link Map }<{@link Long }, {@link Map }<{@link String }, {@link String }>>
     */
    public static Map<Long, Map<String, String>> spiltRow(Map<Long, Map<Long, BigDecimal>> relation, Map<Long,
        DynamicObject> autoBills) {
        // An empty relation returns before the inventory service is called, so nothing is split.
        if (relation.isEmpty()) {
            return new HashMap<>(1);
        }
        LOG.info(ResManager.loadKDString("调用库存微服务，对售出单拆行, 参数：" + relation, "AgencyWriteOffHelper_3",
            "mpscmm-mscommon-writeoff"));

        // 1.调用库存服务，拆销售出库单行
        Map<Long, Map<String, String>> res = InvEntrustHelper.salOutBillWriteBack(relation, autoBills);
        LOG.info(ResManager.loadKDString("调用库存微服务结束，返回结果为：" + res, "AgencyWriteOffHelper_4",
            "mpscmm-mscommon-writeoff"));

        // 2.获取拆单异常结果，抛错提示
        Map<Long, String> errorRes = getSplitErrorRes(res);
        // Any row reported with an error status aborts the whole call with the row-id-to-message
        // map in the exception text, so callers get either the full result or an exception.
        if (!errorRes.isEmpty()) {
            LOG.info("error result" + errorRes);
            throw new KDBizException(
                String.format(ResManager.loadKDString("销售出库单拆行失败：%s。", "AgencyWriteOffHelper_5", "mpscmm-mscommon" +
                    "-writeoff"), errorRes));
        }

        // The returned map is the service's per-row result, including the status and msg keys that
        // getSplitErrorRes reads.
        return res;
    }

    /**
     * 核销时提交并审核出库单
     *
     * @param ids 出库单ID
     */
    public static void executeOperateByWriteOff(List<Object> ids) {
        LOG.info("executeOperateByWriteOff ids = " + ids);
        // A null or empty list is a no-op, so no query or operation runs.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        // The same option and its string-valued flags are passed to both submit and audit, so any
        // handler reading writeoff_tag sees it in both operations.
        OperateOption option = OperateOption.create();
        option.setVariableValue("writeoff_tag", String.valueOf(true));
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isshowmessage", String.valueOf(false));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        option.setVariableValue("ignoreValidation", String.valueOf(true));
        option.setVariableValue("WF", String.valueOf(false));
        // The notSupported handle is held by try-with-resources around both operations and is
        // closed even when an exception is thrown.
        try (TXHandle tx = TX.notSupported()) {
            LOG.info("auto submit bills start");
            LOG.info("auto submit bills end");
            QFilter q1 = new QFilter("id", "in", ids);
            // Only bills still in billstatus A are submitted, so bills already past that status
            // are not submitted again; audit below runs on every id passed in.
            QFilter q2 = new QFilter("billstatus", "=", "A");
            DynamicObjectCollection queryRes = QueryServiceHelper.query(ENTITY_SALOUTBILL, "id, billno", new QFilter[]{q1, q2});
            if (queryRes != null && !queryRes.isEmpty()) {
                List<Long> saveStatusIds = queryRes.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
                OperationResult submitRes = OperationServiceHelper.executeOperate("submit", ENTITY_SALOUTBILL,
                    saveStatusIds.toArray(), option);
                // A null result counts as success; a failed submit throws with the non-Info
                // messages from getErrOperationResultTip, so audit is not attempted.
                if (submitRes != null && !submitRes.isSuccess()) {
                    LOG.info("auto submit bills res " + submitRes.isSuccess());
                    List<String> errInfo = getErrOperationResultTip(submitRes);
                    throw new KDBizException(errInfo.toString());
                }
            }
            OperationResult auditRes = OperationServiceHelper.executeOperate("audit", ENTITY_SALOUTBILL, ids.toArray(), option);
            // An audit failure throws the same way, after the submit has already run.
            if (auditRes != null && !auditRes.isSuccess()) {
                throw new KDBizException(getErrOperationResultTip(auditRes).toString());
            }
        }
    }

    /**
     * 构建反写销售订单数量的Sql（纵向反写）
     */
    public static Map<String, Map<String, List<Object[]>>> buildBackOrderSql(List<DynamicObject> saloutBills, Map<Long,
        BigDecimal> returnQty, List<FieldWriteBackEntity> backFields, Map<String, Map<String, List<Object[]>>> sqlMaps) {
        LOG.info(MessageFormat.format(ResManager.loadKDString("准备反写订单:{0} , 反写字段信息：{1}", "AgencyWriteOffHelper_0",
            "mpscmm-mscommon-writeoff"), returnQty, backFields));
        // Statements are grouped by route key and then by SQL text, each text holding its list of
        // parameter arrays; sqlMaps must not be null, and it is changed in place and returned.
        String dbKey = "scm";
        Map<String, List<Object[]>> sqlLists = sqlMaps.get(dbKey);
        if (sqlLists == null) {
            sqlLists = new HashMap<>();
        }
        // With no quantities or no back fields, sqlMaps is returned without adding an scm entry.
        if (returnQty.isEmpty() || backFields.isEmpty()) {
            return sqlMaps;
        }

        // 未传入出库单时按分录ID查询
        if (saloutBills == null || saloutBills.isEmpty()) {
            DynamicObjectCollection saloutBillCol = QueryServiceHelper.query(ENTITY_SALOUTBILL, getOutBillQueryField(),
                new QFilter[]{new QFilter("billentry.id", "in", returnQty.keySet())});
            if (saloutBillCol == null || saloutBillCol.isEmpty()) {
                return sqlMaps;
            }
            saloutBills = new ArrayList<>();
            saloutBills.addAll(saloutBillCol.stream().collect(Collectors.toList()));
        }

        // 统计每行出库单的数量，累计到订单分录后，再批量反写
        Map<Long, BigDecimal> writeBackOrderQty = getWriteBackOrderQty(saloutBills, returnQty);
        if (writeBackOrderQty.isEmpty()) {
            return sqlMaps;
        }
        QFilter q = new QFilter("billentry.id", "in", writeBackOrderQty.keySet());
        // Only the fields from getSelectField are loaded, including material, which writeRowSql
        // needs for the unit conversion.
        DynamicObject[] orders =
            BusinessDataServiceHelper.load(ENTITY_SALORDERBILL, getSelectField(backFields), new QFilter[]{q});
        if (orders == null || orders.length == 0) {
            return sqlMaps;
        }
        LOG.info(MessageFormat.format(ResManager.loadKDString("开始反写订单数据：{0}, 反写字段信息 ：{1}", "AgencyWriteOffHelper_1",
            "mpscmm-mscommon-writeoff"), writeBackOrderQty, backFields));
        for (DynamicObject order : orders) {
            DynamicObjectCollection billentry = order.getDynamicObjectCollection(DT);
            if (billentry == null || billentry.isEmpty()) {
                continue;
            }
            // Only loaded order entries found in writeBackOrderQty with a non-zero quantity add
            // statements, aimed at t_sm_salorderentry_r and keyed by fentryid.
            for (DynamicObject row : billentry) {
                Long orderRowID = (Long) row.getPkValue();
                if (!writeBackOrderQty.containsKey(orderRowID)) {
                    continue;
                }
                BigDecimal backValue = writeBackOrderQty.get(orderRowID);
                if (backValue == null || BigDecimal.ZERO.compareTo(backValue) == 0) {
                    // 数量为空或为零，跳过
                    continue;
                }
                /*获取反写字段类型：
                 *      1.累计类型：写入直接为+
                 *      2.其余类型：写入为-*/
                sqlLists = writeRowSql(backFields, row, backValue, sqlLists, "t_sm_salorderentry_r", "fentryid");
            }
        }
        // The put is needed because sqlLists may be a new map made above rather than one already
        // stored in sqlMaps.
        sqlMaps.put(dbKey, sqlLists);
        LOG.info(ResManager.loadKDString("构建反写Sql结束", "AgencyWriteOffHelper_8", "mpscmm-mscommon-writeoff"));
        return sqlMaps;
    }

    /**
     * 反写销售订单中的数量和基本数量（纵向反写）
     */
    public static void writeBackOrder(List<DynamicObject> saloutBills, Map<Long, BigDecimal> returnQty,
                                      List<FieldWriteBackEntity> backFields) {
        LOG.info(MessageFormat.format(ResManager.loadKDString("准备反写订单:{0} , 反写字段信息：{1}", "AgencyWriteOffHelper_0",
            "mpscmm-mscommon-writeoff"), returnQty, backFields));
        // Selects rows the same way as buildBackOrderSql, but sets the new values on the loaded
        // order rows and saves them instead of collecting SQL.
        if (returnQty.isEmpty() || backFields.isEmpty()) {
            return;
        }

        // 未传入出库单时按分录ID查询
        if (saloutBills == null || saloutBills.isEmpty()) {
            DynamicObjectCollection saloutBillCol = QueryServiceHelper.query(ENTITY_SALOUTBILL, getOutBillQueryField(),
                new QFilter[]{new QFilter("billentry.id", "in", returnQty.keySet())});
            if (saloutBillCol == null || saloutBillCol.isEmpty()) {
                return;
            }
            saloutBills = new ArrayList<>();
            saloutBills.addAll(saloutBillCol.stream().collect(Collectors.toList()));
        }

        // 统计每行出库单的数量，累计到订单分录后，再批量反写
        Map<Long, BigDecimal> writeBackOrderQty = getWriteBackOrderQty(saloutBills, returnQty);
        if (writeBackOrderQty.isEmpty()) {
            return;
        }
        QFilter q = new QFilter("billentry.id", "in", writeBackOrderQty.keySet());
        DynamicObject[] orders =
                BusinessDataServiceHelper.load(ENTITY_SALORDERBILL, getSelectField(backFields), new QFilter[]{q});
        if (orders == null || orders.length == 0) {
            return;
        }
        LOG.info(MessageFormat.format(ResManager.loadKDString("开始反写订单数据：{0}, 反写字段信息 ：{1}", "AgencyWriteOffHelper_1",
            "mpscmm-mscommon-writeoff"), writeBackOrderQty, backFields));
        for (DynamicObject order : orders) {
            DynamicObjectCollection billentry = order.getDynamicObjectCollection(DT);
            if (billentry == null || billentry.isEmpty()) {
                continue;
            }
            for (DynamicObject row : billentry) {
                Long orderRowID = (Long) row.getPkValue();
                if (!writeBackOrderQty.containsKey(orderRowID)) {
                    continue;
                }
                BigDecimal backValue = writeBackOrderQty.get(orderRowID);
                if (backValue == null || BigDecimal.ZERO.compareTo(backValue) == 0) {
                    // 数量为空或为零，跳过
                    continue;
                }
            /*获取反写字段类型：
             *      1.累计类型：写入直接为+
             *      2.冲减类型：写入为-*/
                writeRow(backFields, row, backValue);
            }
        }
        // Orders are saved once after all rows are changed; if writeRow throws for any row, no
        // order is saved.
        SaveServiceHelper.update(orders);
        LOG.info(ResManager.loadKDString("反写订单结束。", "AgencyWriteOffHelper_2", "mpscmm-mscommon-writeoff"));
    }

    /**
     * 获取发货单横向反写的Sql
     * 备注：注意关联键，需要动态指定
     *
     * @param saloutBills 销售出库单
     * @param returnQty  反写数量
     * @param backFields 反写字段
     * @return {@link Map }<{@link String }, {@link Map }<{@link String },
     *      {@link List }<{@link Object }[]>>>
     */
    public static Map<String, Map<String, List<Object[]>>> buildBackSendBillSql(List<DynamicObject> saloutBills,
            Map<Long, BigDecimal> returnQty, List<FieldWriteBackEntity> backFields,
            Map<String, Map<String, List<Object[]>>> sqlMaps) {
        String dbKey = "scm";
        Map<String, List<Object[]>> sqlLists = sqlMaps.get(dbKey);
        if (sqlLists == null) {
            sqlLists = new HashMap<>();
        }
        // Unlike buildBackOrderSql, an empty backFields is not checked here; it just leads to no
        // statements.
        if (returnQty.isEmpty()) {
            return sqlMaps;
        }

        // 未传入出库单时按分录ID查询
        if (saloutBills == null || saloutBills.isEmpty()) {
            DynamicObjectCollection saloutBillCol = QueryServiceHelper.query(ENTITY_SALOUTBILL,
                    getOutBillQueryField(), new QFilter[]{new QFilter("billentry.id", "in", returnQty.keySet())});
            if (saloutBillCol == null || saloutBillCol.isEmpty()) {
                return sqlMaps;
            }
            saloutBills = new ArrayList<>();
            saloutBills.addAll(saloutBillCol.stream().collect(Collectors.toList()));
        }

        /*============= 1.按行获取需要反写到发货单的数量 ===============*/
        Map<Long, BigDecimal> writeBackQtyMap = getWriteBackSendBillQty(saloutBills, returnQty);
        if (writeBackQtyMap.isEmpty()) {
            return sqlMaps;
        }
        // 查询发货单
        QFilter q1 = new QFilter("billentry.id", "in", writeBackQtyMap.keySet());
        // Loading is limited to outbound bills under ID_INVSCHEME_211, so source rows on bills of
        // other schemes are not written back.
        QFilter q2 = new QFilter("invscheme.id", "=", ID_INVSCHEME_211);
        DynamicObject[] bills =
            BusinessDataServiceHelper.load("im_saloutbill", getSelectField(backFields), new QFilter[]{q1, q2});
        if (bills == null || bills.length == 0) {
            return sqlMaps;
        }
        for (DynamicObject bill : bills) {
            DynamicObjectCollection billentry = bill.getDynamicObjectCollection(DT);
            if (billentry == null || billentry.isEmpty()) {
                continue;
            }
            for (DynamicObject row : billentry) {
                Long sendRowID = (Long) row.getPkValue();
                if (!writeBackQtyMap.containsKey(sendRowID)) {
                    continue;
                }
                BigDecimal backValue = writeBackQtyMap.get(sendRowID);
                if (backValue == null || BigDecimal.ZERO.compareTo(backValue) == 0) {
                    // 数量为空或为零，跳过
                    continue;
                }
                // Statements target t_im_saloutbillentry_r and are keyed by fentryid.
                sqlLists =
                    writeRowSql(backFields, row, backValue, sqlLists, "t_im_saloutbillentry_r", "fentryid");
            }
        }
        sqlMaps.put(dbKey, sqlLists);
        return sqlMaps;
    }

    /**
     * 反写发货单中的数量和基本数量（横向反写）
     */
    public static void writeBackSendBill(List<DynamicObject> saloutBills, Map<Long, BigDecimal> returnQty,
                                         List<FieldWriteBackEntity> backFields) {
        // Works like buildBackSendBillSql, with the same source-row selection and scheme filter,
        // but applies writeRow to the loaded rows and saves once.
        if (returnQty.isEmpty()) {
            return;
        }
        // 未传入出库单时按分录ID查询
        if (saloutBills == null || saloutBills.isEmpty()) {
            DynamicObjectCollection saloutBillCol = QueryServiceHelper.query(ENTITY_SALOUTBILL, getOutBillQueryField(),
                new QFilter[]{new QFilter("billentry.id", "in", returnQty.keySet())});
            if (saloutBillCol == null || saloutBillCol.isEmpty()) {
                return;
            }
            saloutBills = new ArrayList<>();
            saloutBills.addAll(saloutBillCol.stream().collect(Collectors.toList()));
        }

        /*============= 1.按行获取需要反写到发货单的数量 ===============*/
        Map<Long, BigDecimal> writeBackQtyMap = getWriteBackSendBillQty(saloutBills, returnQty);
        if (writeBackQtyMap.isEmpty()) {
            return;
        }
        // 查询发货单
        QFilter q1 = new QFilter("billentry.id", "in", writeBackQtyMap.keySet());
        QFilter q2 = new QFilter("invscheme.id", "=", ID_INVSCHEME_211);
        DynamicObject[] bills =
            BusinessDataServiceHelper.load("im_saloutbill", getSelectField(backFields), new QFilter[]{q1, q2});
        if (bills == null || bills.length == 0) {
            return;
        }
        for (DynamicObject bill : bills) {
            DynamicObjectCollection billentry = bill.getDynamicObjectCollection(DT);
            if (billentry == null || billentry.isEmpty()) {
                continue;
            }
            for (DynamicObject row : billentry) {
                Long sendRowID = (Long) row.getPkValue();
                if (!writeBackQtyMap.containsKey(sendRowID)) {
                    continue;
                }
                BigDecimal backValue = writeBackQtyMap.get(sendRowID);
                if (backValue == null || BigDecimal.ZERO.compareTo(backValue) == 0) {
                    // 数量为空或为零，跳过
                    continue;
                }
                writeRow(backFields, row, backValue);
            }
        }
        // All loaded bills are saved together after the loop, so an exception from writeRow leaves
        // every one unsaved.
        SaveServiceHelper.update(bills);
    }

    /**
     * 反核销时，反审核、撤销并删除出库单
     *
     * @param ids 单据ID
     */
    public static void executeOperateByUnWriteOff(List<Long> ids) {
        // A null or empty list is a no-op.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        // 反向执行单据
        OperateOption option = OperateOption.create();
        option.setVariableValue("backwriteoff_tag", String.valueOf(true));
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isshowmessage", String.valueOf(false));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        option.setVariableValue("ignoreValidation", String.valueOf(true));
        option.setVariableValue("WF", String.valueOf(false));
        option.setVariableValue("writeOffCheck", String.valueOf(true));
        try (TXHandle tx = TX.notSupported()) {
            QFilter q1 = new QFilter("id", "in", ids);
            // Only bills in billstatus C are unaudited; a failure there throws before unsubmit or
            // delete runs.
            QFilter q2 = new QFilter("billstatus", "=", "C");
            DynamicObjectCollection queryRes =
                QueryServiceHelper.query(ENTITY_SALOUTBILL, "id, billno", new QFilter[]{q1, q2});
            if (queryRes != null && !queryRes.isEmpty()) {
                List<Long> unAuditIds = queryRes.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
                OperationResult unAuditRes = OperationServiceHelper.executeOperate("unaudit", ENTITY_SALOUTBILL,
                    unAuditIds.toArray(), option);
                if (unAuditRes != null && !unAuditRes.isSuccess()) {
                    List<String> errInfo = getErrOperationResultTip(unAuditRes);
                    throw new KDBizException(String.format(ResManager.loadKDString("反审核单据失败，请稍后再试。" +
                        "错误原因：%s。", "AgencyWriteOffHelper_6", "mpscmm-mscommon-writeoff"), errInfo));
                }
            }
            // Unsubmit runs on every id whatever its status, and its result is discarded.
            OperationServiceHelper.executeOperate("unsubmit", ENTITY_SALOUTBILL, ids.toArray(), option);
            // 撤销失败的单据随后删除也失败，以删除结果为准
            OperationResult deleteRes = OperationServiceHelper.executeOperate("delete", ENTITY_SALOUTBILL, ids.toArray(), option);
            // Delete is the last step, so when it throws, unaudit and unsubmit may already have
            // taken effect.
            if (deleteRes != null && !deleteRes.isSuccess()) {
                List<String> errInfo = getErrOperationResultTip(deleteRes);
                throw new KDBizException(String.format(ResManager.loadKDString("删除单据失败，请稍后再试。" +
                    "错误原因：%s。", "AgencyWriteOffHelper_7", "mpscmm-mscommon-writeoff"), errInfo));
            }
        }
    }

    /**
     * 根据枢纽单据分录中关联的出库单ID，查询指定库存事务的销售出库单
     *
     * @param records     枢纽单据
     * @param invschemeID 库存事务ID
     * @return 销售出库单
     */
    public static List<DynamicObject> getOutBill(List<DynamicObject> records, long invschemeID) {
        if (records == null || records.isEmpty()) {
            return new ArrayList<>();
        }
        // 获取枢纽单据分录上关联的出库单ID
        List<DynamicObject> entrys = new ArrayList<>();
        // Entry rows of all records are merged into one list; each record must carry an entry
        // collection.
        records.forEach(r -> {
            DynamicObjectCollection entry = r.getDynamicObjectCollection("entry");
            entrys.addAll(entry);
        });
        // Keeps entries whose billtype number is im_saloutbill and takes their billid; a duplicate
        // id does no harm in the in filter.
        List<Long> outBillIDs = entrys.stream().filter(r -> ENTITY_SALOUTBILL.equals(r.getDynamicObject(RECORD_BILLTYPE)
            .getString("number"))).map(r -> r.getLong("billid")).collect(Collectors.toList());
        if (outBillIDs == null || outBillIDs.isEmpty()) {
            return new ArrayList<>();
        }
        // 按库存事务过滤出库单
        QFilter q2 = new QFilter("invscheme.id", "=", invschemeID);
        QFilter q1 = new QFilter("id", "in", outBillIDs);
        DynamicObjectCollection res =
            QueryServiceHelper.query(ENTITY_SALOUTBILL, getOutBillQueryField(), new QFilter[]{q1, q2});
        if (res == null || res.isEmpty()) {
            return new ArrayList<>();
        }
        // The result has one flat row per outbound entry, since the query fields include billentry
        // columns, so a bill with three entries appears three times.
        return res.stream().collect(Collectors.toList());
    }

    /**
     * 根据单个枢纽单据获取关联的销售出库单
     *
     * @param record      枢纽单据
     * @param invschemeID 库存事务ID
     * @return 销售出库单
     */
    public static List<DynamicObject> getOutBill(DynamicObject record, long invschemeID) {
        // A null record returns an empty list without a query; otherwise the record is wrapped in
        // a one-element list for the list overload.
        if (record == null) {
            return new ArrayList<>();
        }
        List<DynamicObject> list = new ArrayList<>(1);
        list.add(record);
        return getOutBill(list, invschemeID);
    }

    /**
     * 锁定核销锁单据
     *
     * @param dataEntities 枢纽单据
     */
    public static void lockBill(DynamicObject[] dataEntities) {
        // Sets isverify on the passed objects and saves them through the entity layer, so the
        // in-memory objects also carry the lock flag.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        for (DynamicObject bill : dataEntities) {
            bill.set("isverify", Boolean.TRUE);
        }
        SaveServiceHelper.update(dataEntities);
    }

    /**
     * 解除核销锁
     *
     * @param dataEntities 枢纽单据
     */
    public static void unLockBill(DynamicObject[] dataEntities) {
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // Unlike lockBill, the flag is cleared by direct SQL on t_sm_salsagency, so the passed
        // objects keep their in-memory isverify value.
        List<Long> ids = new ArrayList<>(dataEntities.length);
        for (DynamicObject bill : dataEntities) {
            ids.add((Long) bill.getPkValue());
        }
        // 直接执行Sql更新锁标识
        String sql = "update t_sm_salsagency set fisverify='0' where fid in ";
        // The list's toString builds the IN list, e.g. [101, 102] becomes (101, 102); the empty
        // check above keeps the statement from ending in ().
        DB.execute(DBRoute.of("scm"), sql + ids.toString().replace('[', '(').replace(']', ')'));
    }

    /**
     * 获取横向反写的发货单数量
     *
     * @param saloutBills 销售出库单（所有分录），只需根据需要反写的出库单，
     * 决定是否横向反写发货单
     * @return {@link Map }<{@link Long }, {@link BigDecimal }>
     */
    private static Map<Long, BigDecimal> getWriteBackSendBillQty(List<DynamicObject> saloutBills, Map<Long,
        BigDecimal> returnQty) {
        Map<Long, BigDecimal> writeBackQtyMap = new HashMap<>(16);
        for (DynamicObject outBill : saloutBills) {
            // Each element is a flat outbound entry row like those queried with
            // getOutBillQueryField, so entry fields are read through billentry.* paths.
            String srcbillentity = outBill.getString("billentry.srcbillentity");
            if (!ENTITY_SALOUTBILL.equals(srcbillentity)) {
                // 只反写上游为出库单的，别的直接过滤
                continue;
            }
            long srcbillentryid = outBill.getLong("billentry.srcbillentryid");
            long outBillentryId = outBill.getLong("billentry.id");
            // A row missing from returnQty adds zero but still creates its source key, and callers
            // later skip keys whose total is zero.
            BigDecimal addQty = returnQty.get(outBillentryId) == null ? BigDecimal.ZERO :
                returnQty.get(outBillentryId);
            // Example: rows 11 and 12 both sourced from entry 5, with returnQty {11:2, 12:3}, give
            // {5:5}.
            BigDecimal srcbillQty = writeBackQtyMap.get(srcbillentryid);
            if (srcbillQty != null) {
                // 重复行，累计数量
                BigDecimal qty = srcbillQty.add(addQty);
                writeBackQtyMap.put(srcbillentryid, qty);
            } else {
                writeBackQtyMap.put(srcbillentryid, addQty);
            }
        }
        return writeBackQtyMap;
    }

    /**
     * 获取反写销售订单中的数据
     *
     * @param saloutBills 销售出库单（所有分录），只统计上游为销售订单的分录
     * @return {@link Map }<{@link Long }, {@link BigDecimal }>
     */
    private static Map<Long, BigDecimal> getWriteBackOrderQty(List<DynamicObject> saloutBills, Map<Long,
        BigDecimal> returnQty) {
        // Accumulates the same way as getWriteBackSendBillQty, but keyed by mainbillentryid and
        // limited to rows whose mainbillentity is sm_salorder.
        Map<Long, BigDecimal> writeBackOrderQty = new HashMap<>(16);
        for (DynamicObject outBill : saloutBills) {
            String mainbillentity = outBill.getString("billentry.mainbillentity");
            if (!ENTITY_SALORDERBILL.equals(mainbillentity)) {
                // 只反写上游为销售订单的，别的直接过滤
                continue;
            }
            long mainbillentryid = outBill.getLong("billentry.mainbillentryid");
            long outBillentryId = outBill.getLong("billentry.id");
            BigDecimal addQty = returnQty.get(outBillentryId) == null ? BigDecimal.ZERO :
                returnQty.get(outBillentryId);
            BigDecimal mainbillQty = writeBackOrderQty.get(mainbillentryid);
            if (mainbillQty != null) {
                // 重复行，累计数量
                BigDecimal qty = mainbillQty.add(addQty);
                writeBackOrderQty.put(mainbillentryid, qty);
            } else {
                writeBackOrderQty.put(mainbillentryid, addQty);
            }
        }
        return writeBackOrderQty;
    }

    /**
     * 获取查询字段
     *
     * @param backFields 反写字段
     * @return {@link String }
     */
    private static String getSelectField(List<FieldWriteBackEntity> backFields) {
        // qty, baseqty and material are always included, and material is needed because writeRow
        // and writeRowSql read material.masterid; each back field then adds its quantity, unit,
        // base-quantity and base-unit field names.
        List<String> fields = new ArrayList<>(12);
        fields.add("qty");
        fields.add("baseqty");
        fields.add("material");
        for (FieldWriteBackEntity fw : backFields) {
            fields.add(fw.getField());
            fields.add(fw.getUnitField());
            fields.add(fw.getBaseField());
            fields.add(fw.getUnitBaseField());
        }
        return String.join(", ", fields);
    }

    /**
     * 获取销售出库单的查询的字段
     *
     * @return {@link String }
     */
    private static String getOutBillQueryField() {
        // The billentry.* fields make the query return one row per outbound entry, and the main
        // and source bill fields are what the quantity-collecting helpers read.
        List<String> fields = new ArrayList<>();
        fields.add("id");
        fields.add("invscheme.id");
        fields.add("billentry.remainreturnqty");
        fields.add("billentry.remainreturnbaseqty");
        fields.add("billentry.entrustverifybaseqty");
        fields.add("billentry.entrustverifyqty");
        fields.add("billentry.entrustunverifyqty");
        fields.add("billentry.entrustunverifybaseqty");
        fields.add("billentry.id");
        fields.add("billentry.mainbillentity");
        fields.add("billentry.mainbillentryid");
        fields.add("billentry.srcbillentity");
        fields.add("billentry.srcbillentryid");
        fields.add("billentry.srcbillid");
        return String.join(", ", fields);
    }

    private static Map<String, List<Object[]>> writeRowSql(List<FieldWriteBackEntity> backFields,
            DynamicObject row, BigDecimal backValue, Map<String, List<Object[]>> sqlLists,
            String tableName, String entryid) {
        // Each back field adds two statements: one on its base-quantity column with backValue, one
        // on its quantity column with backValue converted to the row's unit; ADD uses + and every
        // other type uses -.
        for (FieldWriteBackEntity f : backFields) {
            StringBuilder baseQtyWriteBackSql =
                new StringBuilder(" update ").append(tableName).append(" set ").append(f.getTableBaseField())
                    .append(" = ").append(f.getTableBaseField());
            if (f.getType() == FormulaTypeEnum.ADD) {
                baseQtyWriteBackSql.append(" + ? where ");
            } else {
                baseQtyWriteBackSql.append(" - ? where ");
            }
            // Example: with base column c, type ADD, table t and key fentryid, the text is "
            // update t set c = c + ? where fentryid = ?;" with parameters {backValue, row id}.
            baseQtyWriteBackSql.append(entryid).append(" = ?;");
            // Rows that produce the same text share one parameter list, so the caller can run each
            // text as a single batch.
            List<Object[]> baseQtyWriteBackParmers = sqlLists.get(baseQtyWriteBackSql.toString());
            if (baseQtyWriteBackParmers == null) {
                baseQtyWriteBackParmers = new ArrayList<>();
            }
            Object[] baseQtyWriteBackParmer = {backValue, row.getPkValue()};
            baseQtyWriteBackParmers.add(baseQtyWriteBackParmer);
            sqlLists.put(baseQtyWriteBackSql.toString(), baseQtyWriteBackParmers);

            // 反写计量
            DynamicObject unit = row.getDynamicObject(f.getUnitField());
            DynamicObject baseUnit = row.getDynamicObject(f.getUnitBaseField());
            DynamicObject masterMat = row.getDynamicObject("material.masterid");
            // When this check throws, the base-quantity parameters for this row and field are
            // already in sqlLists.
            if (masterMat == null || baseUnit == null || unit == null) {
                String errMsg =
                    ResManager.loadKDString("核销反写单据失败，检测到计量单位，基本单位为空，请检查数据是否正确。",
                        "AgencyWriteOffHelper_", "mpscmm-mscommon-writeoff");
                LOG.error(errMsg);
                throw new KDBizException(errMsg);
            }
            // Converts the delta itself, so the quantity column moves by the converted amount,
            // while writeRow converts the new total.
            BigDecimal fieldQty = CommonHelper.getDesQtyConv(masterMat, baseUnit, backValue, unit);
            StringBuilder qtyWriteBackSql =
                new StringBuilder(" update ").append(tableName).append(" set ").append(f.getTableField())
                    .append(" = ").append(f.getTableField());
            if (f.getType() == FormulaTypeEnum.ADD) {
                qtyWriteBackSql.append(" + ? where ");
            } else {
                qtyWriteBackSql.append(" - ? where ");
            }
            qtyWriteBackSql.append(entryid).append(" = ?;");
            List<Object[]> qtyWriteBackParmers = sqlLists.get(qtyWriteBackSql.toString());
            if (qtyWriteBackParmers == null) {
                qtyWriteBackParmers = new ArrayList<>();
            }
            Object[] qtyWriteBackParmer = {fieldQty, row.getPkValue()};
            qtyWriteBackParmers.add(qtyWriteBackParmer);
            sqlLists.put(qtyWriteBackSql.toString(), qtyWriteBackParmers);
        }
        return sqlLists;
    }

    private static void writeRow(List<FieldWriteBackEntity> backFields, DynamicObject row, BigDecimal backValue) {
        backFields.forEach(f -> {
            // 先计算基本单位数量，再换算计量数量
            BigDecimal writeBaseQty = row.getBigDecimal(f.getBaseField());
            if (writeBaseQty == null) {
                writeBaseQty = BigDecimal.ZERO;
            }
            // Only ADD and SUBTRACT change the base value, with null read as zero; any other type
            // writes the existing value back. Example: base 10 and backValue 3 give 13 for ADD and
            // 7 for SUBTRACT.
            if (f.getType() == FormulaTypeEnum.ADD) {
                writeBaseQty = writeBaseQty.add(backValue);
            } else if (f.getType() == FormulaTypeEnum.SUBTRACT) {
                writeBaseQty = writeBaseQty.subtract(backValue);
            } else {
                // 其余不计算
            }
            row.set(f.getBaseField(), writeBaseQty);

            // 反写计量
            DynamicObject unit = row.getDynamicObject(f.getUnitField());
            DynamicObject baseUnit = row.getDynamicObject(f.getUnitBaseField());
            DynamicObject masterMat = row.getDynamicObject("material.masterid");
            if (masterMat == null || baseUnit == null || unit == null) {
                String errMsg =
                    ResManager.loadKDString("核销反写单据失败，检测到计量单位，基本单位为空，请检查数据是否正确。",
                        "AgencyWriteOffHelper_", "mpscmm-mscommon-writeoff");
                LOG.error(errMsg);
                throw new KDBizException(errMsg);
            }
            // The quantity field is recomputed from the whole new base quantity rather than moved
            // by a delta, so any earlier quantity value is replaced.
            BigDecimal fieldQty = CommonHelper.getDesQtyConv(masterMat, baseUnit, writeBaseQty, unit);
            row.set(f.getField(), fieldQty);
        });
    }

    /**
     * 获取操作结果中的错误提示信息
     *
     * @param res 操作结果
     * @return {@link List }<{@link String }>
     */
    private static List<String> getErrOperationResultTip(OperationResult res) {
        // A null result gives an empty list.
        if (res == null) {
            return new ArrayList<>();
        }

        // 所有异常信息
        List<OperateErrorInfo> errInfo = new ArrayList<>(5);
        // Both error lists are merged, and entries from getAllErrorOrValidateInfo are cast to
        // OperateErrorInfo.
        errInfo.addAll(res.getAllErrorInfo());
        List<IOperateInfo> errValidateInfo = res.getAllErrorOrValidateInfo();
        if (errValidateInfo != null && !errValidateInfo.isEmpty()) {
            errValidateInfo.forEach(e -> errInfo.add((OperateErrorInfo) e));
        }

        // 添加错误信息
        List<String> errMsg = new ArrayList<>(5);
        errInfo.forEach(info -> {
            // Anything not at Info level is kept for the exception text.
            if (ErrorLevel.Info != info.getLevel()) {
                errMsg.add(info.getMessage());
            }
        });
        // Falls back to the result's overall message, so the returned list is never empty for a
        // non-null result.
        if (errMsg.isEmpty()) {
            errMsg.add(res.getMessage());
        }
        return errMsg;
    }

    /**
     * 获取错误信息
     *
     * @param splitRes 调用库存的拆行结果
     * @return {@link Map }<{@link Long }, {@link String }>
     */
    private static Map<Long, String> getSplitErrorRes(Map<Long, Map<String, String>> splitRes) {
        // LinkedHashMap keeps the service result's iteration order in the error message.
        Map<Long, String> errorInfo = new LinkedHashMap<>(8);
        if (splitRes == null || splitRes.isEmpty()) {
            return errorInfo;
        }
        for (Map.Entry<Long, Map<String, String>> e : splitRes.entrySet()) {
            Map<String, String> v = e.getValue();
            // The status is compared with E ignoring case, and the row's msg is collected under
            // its key.
            if ("E".equalsIgnoreCase(v.get("status"))) {
                errorInfo.put(e.getKey(), v.get("msg"));

            }
        }
        return errorInfo;
    }
}
