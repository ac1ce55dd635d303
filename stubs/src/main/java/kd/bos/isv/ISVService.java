/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the current ISV, taken from the system property kd.isv.id
 * (default "kingdee", the platform's own developer id).
 */
package kd.bos.isv;

public class ISVService {

    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("kd.isv.id", "kingdee"));
    }
}
