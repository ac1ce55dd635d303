/*
 * Runs the reversal write-back of an un-write-off on the parameter's database route. The reversal
 * SQL runs first. Then, for each key of the record map, the serialized record strings are rebuilt
 * and passed with the key's type id to the end-write-back extensions.
 */
package kd.mpscmm.mscommon.writeoff.mservice.kdtx;

import java.util.Arrays;
import java.util.Map;

import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.UnWfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.helper.DynamicSerializeHelper;

/**
 * 分支 msmod_backwf_writeback：在单据库执行冲回语句，再对核销记录执行反核销结束反写扩展（endWriteBack）
 */
public class ReWfBackWriteService {

    public void execute(BackWfParam param) {
        AbstractWfKdtxService.executeSql(param.getDbRout(), param.getParam());
        if (param.getRecordMap() == null) {
            return;
        }
        for (Map.Entry<String, String[]> records : param.getRecordMap().entrySet()) {
            // 键：核销类别id#核销记录标识
            String[] key = records.getKey().split("#");
            // Records arrive as serialized strings rather than ids, so they are rebuilt from the
            // key's second part and the string array instead of being loaded from the database.
            UnWfPluginExtFactory.endWriteBack(param.getDbRout(),
                    Arrays.asList(DynamicSerializeHelper.deserializeTwo(key[1], records.getValue())), Long.valueOf(key[0]));
        }
    }
}
