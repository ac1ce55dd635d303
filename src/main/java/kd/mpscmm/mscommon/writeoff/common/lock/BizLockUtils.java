/*
 * Builds lock keys of the form entity#billId#objectId for BizLocker, using "0" as the object id to
 * mean the whole bill. The LinkedHashSet drops duplicates and keeps input order, so in whole-bill
 * mode several objects of one bill give one key.
 */
package kd.mpscmm.mscommon.writeoff.common.lock;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;

/**
 * 核销业务锁的锁定项
 */
public class BizLockUtils {

    /** 锁定整张单据时的核销对象标识 **/
    static final String WHOLE_BILL = "0";

    /**
     * BizLocker splits each key on this same sign into entity, bill id and object id.
     */
    static final String SEPARATOR = "#";

    /**
     * 取核销对象要锁定的单据：单据标识#单据id#核销对象id
     *
     * @param objs      核销对象
     * @param wholeBill true 锁定对象所在的整张单据（流程核销的发起单），false 只锁定核销对象行
     */
    public static Set<String> getLockWfBill(List<WriteOffObject> objs, boolean wholeBill) {
        Set<String> lockKeys = new LinkedHashSet<>(16);
        for (WriteOffObject obj : objs) {
            String objId = wholeBill ? WHOLE_BILL : String.valueOf(obj.getWriteOffObjectPk());
            lockKeys.add(obj.getWriteOffBillEntityName() + SEPARATOR + obj.getWriteOffBillPk() + SEPARATOR + objId);
        }
        return lockKeys;
    }
}
