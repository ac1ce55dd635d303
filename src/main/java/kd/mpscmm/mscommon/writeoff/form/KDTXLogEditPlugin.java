/*
 * After data binding, copies the mdlog custom show parameter into the markdownap Markdown control;
 * a null or empty value leaves the control's text untouched.
 */
package kd.mpscmm.mscommon.writeoff.form;

import java.util.EventObject;

import kd.bos.ext.form.control.Markdown;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

public class KDTXLogEditPlugin extends AbstractFormPlugin {


    @Override
    public void afterBindData(EventObject e) {
        Markdown md = (Markdown) this.getView().getControl("markdownap");
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String mdLog = (String) fsp.getCustomParam("mdlog");
        if (mdLog != null && mdLog.length() != 0) {
            md.setText(mdLog);
        }
    }

}
