/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the base of bill edit plug-ins; the host drives it like any
 * form plug-in.
 */
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
