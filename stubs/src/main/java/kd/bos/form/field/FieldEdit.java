/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the edit control of a field (key = field key).
 */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public String getFieldKey() {
        return key;
    }
}
