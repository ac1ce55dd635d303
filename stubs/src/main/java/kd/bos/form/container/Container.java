/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a container panel; keeps its collapsed state.
 */
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {

    private boolean collapse;

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }
}
