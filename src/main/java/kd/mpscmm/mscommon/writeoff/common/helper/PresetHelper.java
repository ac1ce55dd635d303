/*
 * Blocks deleting grid rows that are flagged as preset by cancelling the click and showing a tip.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;

/**
 * 系统预置数据的保护
 */
public class PresetHelper {

    /**
     * 删除分录行前检查：所选行含预置行时取消删除并提示
     */
    public static void presetEntryRowDeleteCheck(IFormView view, IDataModel model, BeforeItemClickEvent evt,
            String entryKey, String presetKey) {
        EntryGrid grid = view.getControl(entryKey);
        for (int row : grid.getSelectRows()) {
            // A null or false flag counts as not preset; the first preset row found cancels the
            // whole deletion and ends the check.
            if (Boolean.TRUE.equals(model.getValue(presetKey, row))) {
                evt.setCancel(true);
                view.showTipNotification(ResManager.loadKDString("系统预置的分录行不能删除。",
                    "PresetHelper_0", "mpscmm-mscommon-writeoff"));
                return;
            }
        }
    }
}
