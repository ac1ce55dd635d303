/*
 * Asks the extension plugins configured on the workbench form for a participant's custom
 * current-write-off field. manualWriteOffField walks the form's plugins in configured order and
 * skips disabled ones and those with no write-off extension. It returns the first non-empty field
 * that exists on the form's model, or null if none does.
 */
package kd.mpscmm.mscommon.writeoff.form.manual;

import kd.bos.entity.plugin.Plugin;
import kd.bos.form.IFormView;
import kd.bos.util.StringUtils;
import kd.mpscmm.mscommon.writeoff.common.util.WfPluginFactory;

/**
 * 手工核销工作台扩展处理：询问表单上配置的扩展插件
 */
public class WfManualPluginExtHandler {

    private final IFormView view;

    public WfManualPluginExtHandler(IFormView view) {
        this.view = view;
    }

    /**
     * 参与方自定义的本次核销数字段，扩展插件未指定或界面无此字段时返回空
     */
    public String manualWriteOffField(Long wfTypeId, String suffix) {
        for (Plugin plugin : view.getFormShowParameter().getFormConfig().getPlugins()) {
            if (!plugin.isEnabled()) {
                continue;
            }
            IWfManualExtService extPlugin = WfPluginFactory.getWfManualExtPlugin(plugin.getClassName());
            if (extPlugin == null) {
                continue;
            }
            String field = extPlugin.manualWriteOffField(wfTypeId, suffix);
            // A field the plugin names but the model lacks is ignored, and the next plugin is
            // asked.
            if (StringUtils.isNotEmpty(field) && view.getModel().getDataEntityType().findProperty(field) != null) {
                return field;
            }
        }
        return null;
    }
}
