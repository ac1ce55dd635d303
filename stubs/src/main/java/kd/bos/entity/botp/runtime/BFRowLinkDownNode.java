/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a row in a link-down tree with the target rows made from it.
 */
package kd.bos.entity.botp.runtime;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class BFRowLinkDownNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final BFRowId rowId;

    private Map<BFRowId, BFRowLinkDownNode> tNodes = new LinkedHashMap<>();

    public BFRowLinkDownNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    public Map<BFRowId, BFRowLinkDownNode> getTNodes() {
        return tNodes;
    }

    public void setTNodes(Map<BFRowId, BFRowLinkDownNode> nodes) {
        this.tNodes = nodes;
    }
}
