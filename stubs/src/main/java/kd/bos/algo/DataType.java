/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the type of a DataSet field, tied to its Java class.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class DataType {

    public static final DataType StringType = new DataType("String", String.class);

    public static final DataType IntegerType = new DataType("Integer", Integer.class);

    public static final DataType LongType = new DataType("Long", Long.class);

    public static final DataType BigDecimalType = new DataType("BigDecimal", BigDecimal.class);

    public static final DataType BooleanType = new DataType("Boolean", Boolean.class);

    public static final DataType DateType = new DataType("Date", Date.class);

    public static final DataType AnyType = new DataType("Any", Object.class);

    private final String name;

    private final Class<?> javaType;

    private DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    public static DataType of(Class<?> cls) {
        for (DataType t : new DataType[] {StringType, IntegerType, LongType, BigDecimalType, BooleanType, DateType}) {
            if (t.javaType.isAssignableFrom(cls)) {
                return t;
            }
        }
        return AnyType;
    }

    @Override
    public String toString() {
        return name;
    }
}
