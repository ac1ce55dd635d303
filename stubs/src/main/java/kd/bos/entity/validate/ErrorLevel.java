/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the level of an operation's validation message.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Info, Warning, Error, FatalError
}
