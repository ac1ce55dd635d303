/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): limits of a local memory cache: entry time-out in seconds
 * (0 = none) and the number of entries kept (oldest evicted first).
 */
package kd.bos.cache;

public class CacheConfigInfo {

    private int timeout;

    private int maxItemSize = 10000;

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getMaxItemSize() {
        return maxItemSize;
    }

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }
}
