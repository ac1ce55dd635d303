/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): options of DataEntitySerializer (referenced objects are
 * always written by id here).
 */
package kd.bos.dataentity.serialization;

public class DataEntitySerializerOption {

    private boolean includeDataEntityState;

    private boolean includeComplexProperty;

    private boolean includeCollectionProperty = true;

    private boolean includeType;

    public void setIncludeDataEntityState(boolean v) {
        includeDataEntityState = v;
    }

    public void setIncludeComplexProperty(boolean v) {
        includeComplexProperty = v;
    }

    public boolean isIncludeCollectionProperty() {
        return includeCollectionProperty;
    }

    public void setIncludeCollectionProperty(boolean v) {
        includeCollectionProperty = v;
    }

    public void setIncludeType(boolean v) {
        includeType = v;
    }
}
