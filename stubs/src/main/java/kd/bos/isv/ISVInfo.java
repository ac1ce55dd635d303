/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the developer (ISV) identity of this environment.
 */
package kd.bos.isv;

public class ISVInfo {

    private final String id;

    public ISVInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
