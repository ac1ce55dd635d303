/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the primary keys a linked list is restricted to.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

public class LinkQueryPkIdCollection {

    private final List<Object> pkIds = new ArrayList<>();

    public void addLinkQueryPkId(Object pk) {
        pkIds.add(pk);
    }

    public List<Object> getPkIds() {
        return pkIds;
    }
}
