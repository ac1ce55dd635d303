/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the base of list plug-ins; setFilter is raised before the list
 * queries its rows.
 */
package kd.bos.list.plugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    public void setFilter(SetFilterEvent e) {
    }
}
