package kd.mpscmm.mscommon.writeoff.form.queryscheme;

/**
 * 查询方案保存插件：界面有方案之外的数据变更时，保存方案前需提示
 */
public interface ISchemeSavePlugin {

    /**
     * 方案之外的数据是否已修改
     */
    boolean checkDataChangedExt();
}
