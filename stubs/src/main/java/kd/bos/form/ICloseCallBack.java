/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): receives the closing of a child form (with its return data).
 */
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {

    void closedCallBack(ClosedCallBackEvent e);
}
