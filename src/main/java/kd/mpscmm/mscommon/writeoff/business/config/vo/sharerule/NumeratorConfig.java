/*
 * Numerator side of a share rule, reusing all DenominatorConfig behaviour unchanged.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule;

import kd.bos.dataentity.entity.DynamicObject;

public class NumeratorConfig extends DenominatorConfig {

    NumeratorConfig(DynamicObject obj) {
        super(obj);
    }

}
