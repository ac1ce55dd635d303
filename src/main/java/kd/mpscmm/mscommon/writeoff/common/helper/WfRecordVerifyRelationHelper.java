/*
 * Gives the forward relation of a write-off type by passing a positive sign to
 * VerifyRelationHelper, so types with no mapped pair yield "single".
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

/**
 * 主辅核销记录的核销关系
 */
public class WfRecordVerifyRelationHelper {

    private WfRecordVerifyRelationHelper() {
    }

    /**
     * 核销类别的正向核销关系
     */
    public static String getVerifyRelation(Long writeOffTypeId) {
        return VerifyRelationHelper.getVerifyRelationByWriteOffTypeId(writeOffTypeId, 1);
    }
}
