package kd.mpscmm.mscommon.writeoff.form;

import java.util.EventObject;

import kd.bos.ext.form.control.Markdown;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

public class MatchConditionEditPlugin extends AbstractFormPlugin {


    @Override
    public void afterBindData(EventObject e) {
        Markdown md = (Markdown) this.getView().getControl("markdownap");
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String s = (String) fsp.getCustomParam("mdlog");
        if(s != null && s.length() != 0){
            md.setText(s);
        }
    }

}
