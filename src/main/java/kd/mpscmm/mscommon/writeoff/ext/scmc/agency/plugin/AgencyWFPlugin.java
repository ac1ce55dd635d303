/*
 * Write-off plugin for type HXLB_AGENCY that works in three stages. generateBillDeal relates the
 * settlement queue quantities to the generated sales out bills and splits their rows through
 * AgencyWriteOffHelper. afterWfAutoGenerate runs the operations on those bills, copies the saved
 * billstatus back, and writes base quantities back to the send bills. buildSendBillBackSql, shared
 * with AgencyUnWFPlugin, builds the same write-back as SQL from write-off records, in either
 * direction chosen through backFields.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.plugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.AgencyWriteOffHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.FieldWriteBackEntity;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.FormulaTypeEnum;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.GeneratorBillWf;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;

/**
 * 委托代销结算核销插件：委托代销结算单（sm_salesagency）核销委托代销发货的销售出库单，
 * 自动生成的结算出库单按结算单行拆行并带出结算价格，生成后提交审核，
 * 并按结算出库单的基本数量反写委托代销发货单的已结算、未结算数量
 */
public class AgencyWFPlugin implements IWriteOffPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_AGENCY);
    }

    /**
     * 结算行数量是否取负数（退货）
     */
    protected boolean isNegate() {
        // Used only as the negate argument of groupWriteOff in generateBillDeal.
        return false;
    }

    @Override
    public void generateBillDeal(List<IWriteOffQueue> list, List<GeneratorBillWf> generateBills) {
        // agencyQty holds the settlement-entity quantities from the queues and outBillQty those of
        // the generated bills. groupWriteOff combines both into the nested relation used for row
        // splitting.
        Map<Long, BigDecimal> agencyQty = AgencyWriteOffHelper.getQueueWfQty(list, AgencyWriteOffHelper.ENTITY_SALESAGENCY);
        Map<Long, BigDecimal> outBillQty = AgencyWriteOffHelper.autoBillWfQty(generateBills);
        Map<Long, Map<Long, BigDecimal>> relation = AgencyWriteOffHelper.groupWriteOff(agencyQty, outBillQty, isNegate());
        Map<Long, DynamicObject> autoBills = new HashMap<>(16);
        // Only generated sales out bills are indexed by primary key, so spiltRow sees just those
        // bills.
        for (DynamicObject bill : getSalOutBills(generateBills)) {
            autoBills.put((Long) bill.getPkValue(), bill);
        }
        AgencyWriteOffHelper.spiltRow(relation, autoBills);
    }

    /**
     * 结算出库单保存后提交、审核，并按其基本数量反写委托代销发货单的已结算（累加）、未结算（冲减）数量
     */
    @Override
    public void afterWfAutoGenerate(List<DynamicObject> generateBills) {
        List<Object> ids = new ArrayList<>(16);
        Map<Long, BigDecimal> settleQty = new HashMap<>(16);
        for (DynamicObject bill : generateBills) {
            // Bills of other entities in the list are neither operated on nor written back.
            if (AgencyWriteOffHelper.ENTITY_SALOUTBILL.equals(bill.getDataEntityType().getName())) {
                ids.add(bill.getPkValue());
                for (DynamicObject row : bill.getDynamicObjectCollection(AgencyWriteOffHelper.DT)) {
                    // Keyed by row primary key; each row's base quantity is the amount written
                    // back.
                    settleQty.put((Long) row.getPkValue(), row.getBigDecimal("baseqty"));
                }
            }
        }
        // Must run before the status refresh below, because the refresh reads billstatus from the
        // database after these operations.
        AgencyWriteOffHelper.executeOperateByWriteOff(ids);
        // 提交、审核按id执行并已保存，同步单据状态到传入的单据，以免随后保存单据时回退
        for (DynamicObject bill : generateBills) {
            // ids is a list, so contains scans it for each bill, and one query runs per matched
            // bill.
            if (ids.contains(bill.getPkValue())) {
                bill.set("billstatus", QueryServiceHelper.queryOne(AgencyWriteOffHelper.ENTITY_SALOUTBILL, "billstatus",
                        new QFilter[]{new QFilter("id", "=", bill.getPkValue())}).get("billstatus"));
            }
        }
        // backFields(false) adds each row's base quantity to the settled quantity and subtracts it
        // from the unsettled quantity.
        AgencyWriteOffHelper.writeBackSendBill(null, settleQty, backFields(false));
    }

    /**
     * reverse swaps both formulas, so a reverse write-off undoes the forward one: settled is
     * subtracted and unsettled is added.
     */
    private static List<FieldWriteBackEntity> backFields(boolean reverse) {
        List<FieldWriteBackEntity> backFields = new ArrayList<>(2);
        backFields.add(FieldWriteBackEntity.ofQty("entrustverifyqty", reverse ? FormulaTypeEnum.SUBTRACT : FormulaTypeEnum.ADD));
        backFields.add(FieldWriteBackEntity.ofQty("entrustunverifyqty", reverse ? FormulaTypeEnum.ADD : FormulaTypeEnum.SUBTRACT));
        return backFields;
    }

    /**
     * 按核销记录关联的结算出库单，构建反写委托代销发货单已结算（累加）、未结算（冲减）数量的Sql（反核销时反向）
     *
     * @param records   核销记录
     * @param invScheme 结算出库单库存事务
     * @param reverse   反核销时反向反写
     */
    static Map<String, Map<String, List<Object[]>>> buildSendBillBackSql(List<DynamicObject> records, long invScheme,
                                                                        boolean reverse) {
        Map<String, Map<String, List<Object[]>>> sqlMaps = new HashMap<>(4);
        // When no out bills are found for the records, the empty map is returned and nothing is
        // written back.
        List<DynamicObject> outBills = AgencyWriteOffHelper.getOutBill(records, invScheme);
        if (outBills.isEmpty()) {
            return sqlMaps;
        }
        List<Object> entryIds = new ArrayList<>(outBills.size());
        for (DynamicObject outBill : outBills) {
            // Each out bill element gives one entry id. The quantities are then reloaded from the
            // database by those ids, not read from the out bill objects.
            entryIds.add(outBill.get("billentry.id"));
        }
        Map<Long, BigDecimal> settleQty = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(AgencyWriteOffHelper.ENTITY_SALOUTBILL,
                "billentry.id as entryid,billentry.baseqty as baseqty",
                new QFilter[]{new QFilter("billentry.id", "in", entryIds)})) {
            // Example: entry 1001 with baseqty 5 maps 1001 to 5. A repeated entry id keeps the
            // last value.
            settleQty.put(row.getLong("entryid"), row.getBigDecimal("baseqty"));
        }
        return AgencyWriteOffHelper.buildBackSendBillSql(outBills, settleQty, backFields(reverse), sqlMaps);
    }

    private static List<DynamicObject> getSalOutBills(List<GeneratorBillWf> generateBills) {
        List<DynamicObject> bills = new ArrayList<>(16);
        for (GeneratorBillWf generatorBillWf : generateBills) {
            List<DynamicObject> autoBills = generatorBillWf.getAutoDynamic();
            if (autoBills == null) {
                continue;
            }
            for (DynamicObject bill : autoBills) {
                if (AgencyWriteOffHelper.ENTITY_SALOUTBILL.equals(bill.getDataEntityType().getName())) {
                    bills.add(bill);
                }
            }
        }
        return bills;
    }
}
