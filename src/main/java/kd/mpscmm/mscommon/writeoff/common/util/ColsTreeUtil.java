/*
 * Turns the value returned by the field tree selection form into a fastjson JSONArray of selected
 * nodes.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.form.events.ClosedCallBackEvent;

/**
 * 字段树选择界面返回值解析
 */
public class ColsTreeUtil {

    /**
     * 所选节点数组（元素含id、text），未选择时为空
     */
    public static JSONArray parseReturnData(ClosedCallBackEvent e) {
        Object data = e.getReturnData();
        // Null comes back as null, and an array is returned unchanged.
        if (data == null || data instanceof JSONArray) {
            return (JSONArray) data;
        }
        if (data instanceof String) {
            // An empty string means nothing was selected and gives null. Any other string is
            // parsed as JSON array text.
            return ((String) data).isEmpty() ? null : JSON.parseArray((String) data);
        }
        // Any other object is converted by fastjson, and a single object result is wrapped into a
        // one-element array.
        Object json = JSON.toJSON(data);
        if (json instanceof JSONArray) {
            return (JSONArray) json;
        }
        JSONArray array = new JSONArray();
        array.add(json);
        return array;
    }
}
