/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): an assistant-data field.
 */
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
}
