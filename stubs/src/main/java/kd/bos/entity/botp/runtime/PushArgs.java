/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): what to push: source and target entity, convert rule, the
 * selected source rows and custom parameters.
 */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;

public class PushArgs {

    private String sourceEntityNumber;

    private String targetEntityNumber;

    private String ruleId;

    private boolean hasRight;

    private List<ListSelectedRow> selectedRows = new ArrayList<>();

    private final Map<String, String> customParams = new HashMap<>();

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String v) {
        this.sourceEntityNumber = v;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String v) {
        this.targetEntityNumber = v;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String v) {
        this.ruleId = v;
    }

    public void setHasRight(boolean v) {
        this.hasRight = v;
    }

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(List<ListSelectedRow> rows) {
        this.selectedRows = rows;
    }

    public Map<String, String> getCustomParams() {
        return customParams;
    }

    public void addCustomParam(String key, String value) {
        customParams.put(key, value);
    }
}
