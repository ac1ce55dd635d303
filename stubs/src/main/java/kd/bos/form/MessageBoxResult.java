/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the answer a user gives to a message box
 * (FormView.answerConfirm).
 */
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, OK, Cancel
}
