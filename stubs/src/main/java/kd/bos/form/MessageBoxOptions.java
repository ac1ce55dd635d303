/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the buttons of a message box.
 */
package kd.bos.form;

public enum MessageBoxOptions {
    None, YesNo, OKCancel
}
