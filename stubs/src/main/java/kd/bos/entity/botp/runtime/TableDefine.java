/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the BOTP id of an entity's table (head or entry); ids are
 * handed out by ConvertMetaServiceHelper, one per entity and entry key.
 */
package kd.bos.entity.botp.runtime;

public class TableDefine {

    private final Long tableId;

    private final String entityNumber;

    private final String entityKey;

    public TableDefine(Long tableId, String entityNumber, String entityKey) {
        this.tableId = tableId;
        this.entityNumber = entityNumber;
        this.entityKey = entityKey;
    }

    public Long getTableId() {
        return tableId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
