/*
 * Base class for write-off contexts; it holds the write-off type configuration passed in at
 * construction and exposes it through a getter.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.context;

import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;

/**
 * 核销类型config上下文
 */
public abstract class AbstractWriteOffTypeContext {

    private WriteOffTypeConfig typeConfig;

    public AbstractWriteOffTypeContext(WriteOffTypeConfig typeConfig) {
        this.typeConfig = typeConfig;
    }

    public WriteOffTypeConfig getTypeConfig() {
        return typeConfig;
    }
}
