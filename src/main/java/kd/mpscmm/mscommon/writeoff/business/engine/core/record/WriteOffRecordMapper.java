/*
 * Holds one write-off record bill together with the ordered links from each write-off object to
 * the record row that carries it. UpDownRecordStrategy fills the links through mapping.
 * WFRecordManager reads them to build write-back SQL, relation numbers and transaction parameters.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销记录映射：一张核销记录，及其每个核销对象所对应的记录行（分录行或记录头）
 */
public class WriteOffRecordMapper {

    /**
     * Stays null until setRecordBill is called. It is set apart from the mappings.
     */
    private DynamicObject recordBill;

    private final List<Mapping> mappings = new ArrayList<>(16);

    public WriteOffRecordMapper() {
    }

    public void mapping(WriteOffObjectBase writeOffObject, DynamicObject target) {
        // Mappings made through this overload are never red-blue.
        mapping(writeOffObject, target, false);
    }

    /**
     * @param writeOffObject 核销对象
     * @param target 记录该核销对象的核销记录分录行或记录头
     * @param isRedBlue 是否按红蓝字反写
     */
    public void mapping(WriteOffObjectBase writeOffObject, DynamicObject target, boolean isRedBlue) {
        // Mappings are appended in call order, and adding the same object twice yields two
        // mappings.
        mappings.add(new Mapping(writeOffObject, target, isRedBlue));
    }

    public List<Mapping> getMappings() {
        // Returns the live list, so callers see later additions.
        return mappings;
    }

    public DynamicObject getRecordBill() {
        return recordBill;
    }

    public void setRecordBill(DynamicObject recordBill) {
        this.recordBill = recordBill;
    }

    /**
     * 核销对象与记录行的对应
     */
    public static class Mapping {

        private final WriteOffObjectBase writeOffObject;

        private final DynamicObject target;

        private final boolean redBlue;

        /**
         * Package-private, so outside this package a mapping can only be created through
         * WriteOffRecordMapper.mapping.
         */
        Mapping(WriteOffObjectBase writeOffObject, DynamicObject target, boolean redBlue) {
            this.writeOffObject = writeOffObject;
            this.target = target;
            this.redBlue = redBlue;
        }

        public WriteOffObjectBase getWriteOffObject() {
            return writeOffObject;
        }

        public DynamicObject getTarget() {
            return target;
        }

        public boolean isRedBlue() {
            return redBlue;
        }
    }
}
