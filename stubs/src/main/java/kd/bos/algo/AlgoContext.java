/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the scope of DataSets of a computation; in-memory data sets
 * hold no resources, so closing it has nothing to free.
 */
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {

    @Override
    public void close() {
    }
}
