/*
 * Maps write-off type ids to a pair of relation codes, the forward code at index 0 and the reverse
 * (return) code at index 1, filled once in the static block. A lookup picks one code from the pair
 * by the sign of the quantity, and falls back to the single code when the type id has no entry.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeObjConst;

/**
 * 应收应付核销记录的核销关系（verifyrelation）：按核销类别取正向/反向（退货）关系
 */
public class VerifyRelationHelper {

    /**
     * Returned for every type id absent from RELATIONS, whatever the quantity sign.
     */
    private static final String SINGLE = "single";

    /** 核销类别id → {正向关系, 反向关系} **/
    private static final Map<Long, String[]> RELATIONS = new HashMap<>(32);

    static {
        // One array instance is stored under every id named in a single put call, so the pairs
        // must not be changed after loading.
        put(new String[] {"appurin", "appurreturn"}, WriteOffTypeIdConst.HXLB_PUR);
        // Both slots hold the same code, so the quantity sign does not change the relation for
        // this type; the same holds for the other repeated pairs below.
        put(new String[] {"appurreced", "appurreced"}, WriteOffTypeIdConst.HXLB_PURRECEIVE);
        put(new String[] {"purwrittenoff", "purreturnwrittenoff"}, WriteOffTypeIdConst.HXLB_PUR_RED_FLUSH);
        put(new String[] {"purrecedwrittenoff", "purrecedwrittenoff"}, WriteOffTypeIdConst.HXLB_PURRECEIVE_RED_FLUSH);
        put(new String[] {"apomin", "apominreturn"}, WriteOffTypeIdConst.HXLB_OM_PUR, WriteOffTypeIdConst.HXLB_SIMPLE_OM,
            WriteOffTypeIdConst.HXLB_PRODUCT_OM, WriteOffTypeIdConst.OM_AP_FINAPBILL);
        put(new String[] {"ominself", "ominself"}, WriteOffTypeIdConst.HXLB_SIMPLE_OM_RED, WriteOffTypeIdConst.HXLB_PRODUCT_OM_RED);
        put(new String[] {"finapwrittenoff", "finapwrittenoff"}, WriteOffTypeObjConst.WFTYPE_AP_REDBACK);
        put(new String[] {"arsalout", "arsalreturn"}, WriteOffTypeIdConst.HXLB_SALE, WriteOffTypeIdConst.HXLB_FINAR_SALOUT);
        put(new String[] {"saloutwrittenoff", "salreturnwrittenoff"}, WriteOffTypeIdConst.HXLB_OUT_RED_FLUSH);
        put(new String[] {"finarwrittenoff", "finarwrittenoff"}, WriteOffTypeObjConst.WFTYPE_REVCFM_REDBACK,
            WriteOffTypeIdConst.HXLB_AR_BUS_REDBLUE);
    }

    private VerifyRelationHelper() {
    }

    /**
     * Registers one relation pair under each given type id; a later call with an id already
     * present replaces that id's pair.
     */
    private static void put(String[] relations, Long... typeIds) {
        for (Long typeId : typeIds) {
            RELATIONS.put(typeId, relations);
        }
    }

    /**
     * @param writeOffTypeId 核销类别id
     * @param qtySignum 核销数量的符号，负数取反向（退货）关系
     * @return 核销关系，未预置的核销类别为单独核销 single
     */
    public static String getVerifyRelationByWriteOffTypeId(Long writeOffTypeId, int qtySignum) {
        String[] relations = RELATIONS.get(writeOffTypeId);
        if (relations == null) {
            return SINGLE;
        }
        // Only a strictly negative sign picks index 1, while zero and positive pick index 0; for
        // example, HXLB_PUR with -1 gives "appurreturn", and with 0 gives "appurin".
        return qtySignum < 0 ? relations[1] : relations[0];
    }
}
