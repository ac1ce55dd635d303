/*
 * Runs the write-off write-back on the database route carried by the parameter, in a fixed order:
 * the SQL runs first, used snapshots are deleted second, and the end-write-back extensions for
 * each write-off type run last.
 */
package kd.mpscmm.mscommon.writeoff.mservice.kdtx;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.kdtxargs.WfParam;

/**
 * 分支 msmod_writeoff_writeback：在单据库执行反写语句，删除已反写的核销快照，再对核销记录执行反写结束扩展（endWriteBack）
 */
public class BackWriteService extends AbstractWfKdtxService {

    @Override
    protected void doExecute(WfParam param) {
        executeSql(param.getDbRout(), param.getParam());
        // Snapshot deletion is skipped when the id list is null or empty, so an empty IN filter is
        // never sent.
        if (param.getSnapShootIds() != null && !param.getSnapShootIds().isEmpty()) {
            DeleteServiceHelper.delete("msmod_wf_sp", new QFilter("id", "in", param.getSnapShootIds()).toArray());
        }
        // Without a record map the branch ends right after the SQL and any snapshot deletion.
        if (param.getRecordMap() == null) {
            return;
        }
        for (Map.Entry<String, List<Object>> records : param.getRecordMap().entrySet()) {
            // 键：核销类别id#核销记录标识
            String[] key = records.getKey().split("#");
            // For a key such as "123#rec", the records are loaded from entity rec by the listed
            // ids and passed on with write-off type id 123.
            WfPluginExtFactory.endWriteBack(param.getDbRout(), load(key[1], records.getValue()), Long.valueOf(key[0]),
                    param.getWfExtParams());
        }
    }
}
