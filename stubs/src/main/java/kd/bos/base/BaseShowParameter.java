/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the parameters of a base-data/bill edit page; with a pk the
 * host loads that record instead of creating new data.
 */
package kd.bos.base;

import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {

    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
