/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the fields of a DataSet (names match case-insensitively).
 */
package kd.bos.algo;

import kd.bos.exception.KDException;

public class RowMeta {

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public Field getField(int index) {
        return fields[index];
    }

    public int getFieldCount() {
        return fields.length;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public int getFieldIndex(String name) {
        int i = getFieldIndex(name, false);
        if (i < 0) {
            throw new KDException("DataSet中不存在字段：" + name);
        }
        return i;
    }

    public int getFieldIndex(String name, boolean failOnMissing) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name.trim())) {
                return i;
            }
        }
        if (failOnMissing) {
            throw new KDException("DataSet中不存在字段：" + name);
        }
        return -1;
    }
}
