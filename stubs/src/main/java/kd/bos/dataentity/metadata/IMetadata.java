/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a named metadata element.
 */
package kd.bos.dataentity.metadata;

public interface IMetadata {

    String getName();
}
