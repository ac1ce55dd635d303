/*
 * Keeps only properties whose type is compatible with a reference property given at construction.
 * filterPro picks a rule based on the reference type, for example base data against the same base
 * entity, big-integer against long, and shared value-type groups, and falls back to exact class
 * equality.
 */
package kd.mpscmm.mscommon.writeoff.common.cols;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;

/**
 * 根据类型过滤
 * 
 */
public class TypeSelectStategy extends SimpleStrategy {

    /**
     * The reference property every candidate is compared against. It is set once in the
     * constructor and never changed.
     */
    private IDataEntityProperty property;

    public TypeSelectStategy(IDataEntityProperty property) {
        this.property = property;
    }

    @Override
    public boolean filterEntryPro(EntryType pro) {
        if (pro.getClass().equals(LinkEntryType.class))
        {
            return false;
        }
        return true;
    }

    /**
     * Type groups whose members are interchangeable: two properties match when both are instances
     * of the same listed class.
     */
    private static final Class<?>[] superClass =
        {AmountProp.class, IntegerProp.class, QtyProp.class, TextProp.class, DateTimeProp.class};

    @Override
    public boolean filterPro(IDataEntityProperty pro) {

        // The branches are tested in order against the reference type and the first one that
        // matches decides the result.
        boolean isfilter = false;
        if (property instanceof ItemClassProp)
        {
            // For an item-class reference, any base data candidate passes.
            return pro instanceof BasedataProp;
        }
        else if (property instanceof FlexProp)
        {
            return pro instanceof FlexProp;
        }
        else if (property instanceof BasedataProp)
        {
            BasedataProp targetPro = (BasedataProp)property;
            isfilter = checkBaseDataProp(targetPro, pro);
        }
        else if (property instanceof BigIntProp || property instanceof LongProp)
        {
            // Big-integer and long properties are accepted for each other in either direction.
            return pro instanceof BigIntProp || pro instanceof LongProp;
        }
        else if (isSameSuperClass(property, pro, superClass))
        {
            // 同属一个指定的父类型
            isfilter = true;
        }
        else
        {
            // For any other type, only a candidate of exactly the same runtime class passes.
            isfilter = pro.getClass().equals(property.getClass());
        }
        return isfilter;
    }

    private boolean checkBaseDataProp(BasedataProp targetPro, IDataEntityProperty pro) {
        // Item-class candidates are accepted for every base data reference.
        if (pro instanceof ItemClassProp)
        {
            return true;
        }
        if (pro instanceof MaterielProp)
        {
            // A material candidate matches only a material reference, even though it is itself a
            // base data property.
            return targetPro instanceof MaterielProp;
        }
        else if (pro instanceof BasedataProp)
        {
            // Other base data candidates match when they point at the same base entity id as the
            // reference.
            String baseEntityId = targetPro.getBaseEntityId();
            BasedataProp sourceProp = (BasedataProp)pro;
            String sourceEntityId = sourceProp.getBaseEntityId();
            return baseEntityId.equals(sourceEntityId);
        }
        return false;
    }

    /**
     * Returns true as soon as one listed class is a supertype of both runtime classes, and false
     * when none is.
     */
    private boolean isSameSuperClass(Object targetProp, Object sourceProp, Class<?>... classes) {
        Class<?> targetClass = targetProp.getClass();
        Class<?> sourceClass = sourceProp.getClass();
        for (Class<?> clazz : classes)
        {
            if (clazz.isAssignableFrom(targetClass) && clazz.isAssignableFrom(sourceClass))
            {
                return true;
            }
        }
        return false;
    }
}
