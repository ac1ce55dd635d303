/*
 * Converts between an object's stored write-off number and its logic number, negating both ways
 * for inverted objects so that every object counts in one direction. The setters keep the
 * auxiliary write-off values in line with a new number. setLogicWriteOffNumber scales them in
 * proportion, setLogicWriteOffNumberNotAss subtracts the values cut off, and
 * setManualInitLogicWriteOffNumber scales them without negating.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.manager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销对象数量处理：逻辑核销数为按计算规则（反向计算取反）统一方向后的核销数，
 * 修改核销数时辅字段核销值随之调整
 */
public class WriteOffObjectManager {

    /**
     * Decimal places kept when auxiliary values are scaled in proportion.
     */
    private static final int SCALE = 10;

    private WriteOffObjectManager() {
    }

    /**
     * 逻辑核销数
     */
    public static BigDecimal getLogicWriteOffNumber(WriteOffObjectBase writeOffObject) {
        // A null stored number counts as zero.
        return toLogic(writeOffObject, nvl(writeOffObject.getWriteOffNumber()));
    }

    /**
     * 设置逻辑核销数，辅字段核销值按新旧核销数比例调整
     */
    public static void setLogicWriteOffNumber(WriteOffObjectBase writeOffObject, BigDecimal logicNumber) {
        // Negation is its own inverse, so toLogic also turns a logic number back into a stored
        // one. For an inverted object, logic 30 is stored as -30.
        BigDecimal number = toLogic(writeOffObject, logicNumber);
        scaleWriteOffValues(writeOffObject, nvl(writeOffObject.getWriteOffNumber()), number);
        writeOffObject.setWriteOffNumber(number);
    }

    /**
     * 设置逻辑核销数，辅字段核销值扣减已切出部分的核销值（不按比例计算，避免尾差）
     *
     * @param writeOffObject 切分后剩余的核销对象
     * @param logicNumber 剩余逻辑核销数
     * @param cutValues 切出部分的辅字段核销值
     */
    public static void setLogicWriteOffNumberNotAss(WriteOffObjectBase writeOffObject, BigDecimal logicNumber,
            Map<String, BigDecimal> cutValues) {
        // The map is copied, changed, then set back, so the object's original map is never altered
        // in place.
        Map<String, BigDecimal> values = new HashMap<>(writeOffObject.getWriteOffValues());
        for (Map.Entry<String, BigDecimal> entry : values.entrySet()) {
            BigDecimal cut = cutValues.get(entry.getKey());
            if (cut != null && entry.getValue() != null) {
                // Example: value 250 with cut 100 leaves 150. The cut part and the remainder
                // always add up to the original exactly, which proportional scaling cannot ensure.
                entry.setValue(entry.getValue().subtract(cut));
            }
        }
        writeOffObject.setWriteOffValues(values);
        // Only the number is converted. The values above are already differences and are not
        // negated.
        writeOffObject.setWriteOffNumber(toLogic(writeOffObject, logicNumber));
    }

    /**
     * 手工核销界面录入的本次核销数（单据方向），作为本次可核销数与核销数
     */
    public static void setManualInitLogicWriteOffNumber(WriteOffObjectBase writeOffObject, BigDecimal number) {
        // The entered number is treated as bill direction and stored as is, without negation. Null
        // becomes zero.
        BigDecimal manualNumber = nvl(number);
        scaleWriteOffValues(writeOffObject, nvl(writeOffObject.getWriteOffNumber()), manualNumber);
        writeOffObject.setWriteOffNumber(manualNumber);
        writeOffObject.setCurWriteOffNumber(manualNumber);
    }

    private static void scaleWriteOffValues(WriteOffObjectBase writeOffObject, BigDecimal oldNumber, BigDecimal newNumber) {
        Map<String, BigDecimal> values = new HashMap<>(writeOffObject.getWriteOffValues());
        for (Map.Entry<String, BigDecimal> entry : values.entrySet()) {
            // When the old number is zero, the values are left as they are, to avoid dividing by
            // zero.
            if (entry.getValue() == null || oldNumber.signum() == 0) {
                continue;
            }
            // Example: old 100, new 40, value 250 gives 250 × 40 / 100 = 100.0000000000.
            entry.setValue(entry.getValue().multiply(newNumber).divide(oldNumber, SCALE, RoundingMode.HALF_UP));
        }
        writeOffObject.setWriteOffValues(values);
    }

    private static BigDecimal toLogic(WriteOffObjectBase writeOffObject, BigDecimal number) {
        return writeOffObject.isInvert() ? number.negate() : number;
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
