/*
 * Form plugin that hides the tab page keyed tabpageap_expression whenever the form creates new
 * data; data binding keeps the base behaviour.
 */
package kd.mpscmm.mscommon.writeoff.form;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class ConditionHiddenPlugin extends AbstractFormPlugin {
  
  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    this.getView().setVisible(Boolean.FALSE, new String[]{"tabpageap_expression"});
  }
  
  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
  }
  
}
