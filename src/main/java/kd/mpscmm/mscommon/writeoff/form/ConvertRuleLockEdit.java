/*
 * Runs when the form creates new data: it hides the save, write-back and tree-view toolbar items
 * and disables the design tab control.
 */
package kd.mpscmm.mscommon.writeoff.form;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class ConvertRuleLockEdit extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(Boolean.FALSE, new String[]{"btnsave","btnwriteback","tbar_treeview"});
        this.getView().setEnable(Boolean.FALSE, new String[]{"tbctrl_design"});
        // Marks the model as unchanged after this UI setup.
        this.getModel().setDataChanged(false);

    }

}
