/*
 * Single-method lookup that returns the quantity already written off for a given write-off object.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.context;

import java.math.BigDecimal;

import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;

/**
 * 向核销事务提供核销过的数量和金额
 */
public interface IWFSnapshotQtyHolder {

    BigDecimal getWriteOffQty(WriteOffObject writeOffObject);

}
