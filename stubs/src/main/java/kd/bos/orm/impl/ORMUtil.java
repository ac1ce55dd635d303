/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the Java class of a DataSet field type.
 */
package kd.bos.orm.impl;

import kd.bos.algo.DataType;

public class ORMUtil {

    public static Class<?> getPropertyType(DataType dataType) {
        return dataType.getJavaType();
    }
}
