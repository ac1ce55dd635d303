/*
 * Collects failure messages keyed by bill id, type id, object id and scheme id joined with " - ",
 * with absent parts printed as "null". Messages are appended to the list MapUtils.mapGetListValue
 * returns for the key, and keys keep insertion order.
 */
package kd.mpscmm.mscommon.writeoff.common.log;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;

/**
 * 核销执行信息：记录单据、核销对象未能核销的原因
 * 键为“单据id - 核销类型id - 核销对象id - 核销方案id”
 */
public class WriteOffExeucteInfo {

    private final Map<String, List<String>> executeFailInfos = new LinkedHashMap<>(16);

    public void addInfo(Object billPk, Long wfTypeId, String msg) {
        addInfo(billPk, wfTypeId, null, null, msg);
    }

    public void addInfo(Object billPk, Long wfTypeId, Object wfObjPk, Long schemeId, String msg) {
        // For example, bill 1 and type 2 with no object or scheme give the key "1 - 2 - null -
        // null".
        String key = billPk + " - " + wfTypeId + " - " + wfObjPk + " - " + schemeId;
        MapUtils.mapGetListValue(executeFailInfos, key).add(msg);
    }

    public void addInfo(List<WriteOffObject> objs, String msg) {
        addInfo(objs, null, msg);
    }

    public void addInfo(List<WriteOffObject> objs, Long schemeId, String msg) {
        // Adds the same message once per object, keyed by that object's own bill id, type id and
        // object id.
        for (WriteOffObject obj : objs) {
            addInfo(obj.getWriteOffBillPk(), obj.getTypeConfig().getId(), obj.getWriteOffObjectPk(), schemeId, msg);
        }
    }

    /**
     * Returns the live map, so the caller sees later additions and can change it.
     */
    public Map<String, List<String>> getExecuteFailInfos() {
        return executeFailInfos;
    }
}
