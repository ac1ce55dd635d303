/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): how a form is shown (modal, in a new main tab).
 */
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NonModal
}
