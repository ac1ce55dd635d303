/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a field of a DataSet row.
 */
package kd.bos.algo;

public class Field {

    private final String name;

    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public boolean isNullable() {
        return true;
    }
}
