/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): entry to the DataSet engine; data sets are in memory here.
 */
package kd.bos.algo;

public abstract class Algo {

    public static AlgoContext newContext() {
        return new AlgoContext();
    }
}
