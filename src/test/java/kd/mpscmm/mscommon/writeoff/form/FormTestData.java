/*
 * Provides the sample-data and field-tree helpers shared by the form tests. wfType and config save
 * configuration records to the host database and return their ids, so a test can link a rule to a
 * write-off type. pickField, find, lastShown and lastMessage act as the user on a field tree that
 * a form has opened, and read back what the form showed.
 */
package kd.mpscmm.mscommon.writeoff.form;

import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.basedata;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.save;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormHost;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;

/**
 * 配置表单测试的样例数据（存入宿主数据库）与字段树选择。
 */
final class FormTestData {

    private FormTestData() {
    }

    /** 核销类别，参与单据为所给别名。 */
    static long wfType(long... aliasIds) {
        // Each alias id becomes one writeoffbillentry row, in the order given. With no ids, the
        // type has no bill rows.
        DynamicObject type = basedata("msmod_writeofftype");
        for (long aliasId : aliasIds) {
            type.getDynamicObjectCollection("writeoffbillentry").addNew().set("wfbillalias", aliasId);
        }
        return save(type).getLong("id");
    }

    /** 按核销类别配置的资料（方案、规则等）。 */
    static long config(String entity, String typeKey, long typeId) {
        DynamicObject obj = basedata(entity);
        // typeKey is the field that points to the write-off type, because not every config entity
        // uses the same key.
        obj.set(typeKey, typeId);
        return save(obj).getLong("id");
    }

    /** 用户在打开的字段树中选中标识为 fieldId 的字段并确定：返回 [{id,text}]。 */
    static void pickField(FormView parent, FormShowParameter tree, String fieldId) {
        // The tree form receives its nodes as a JSON string in the "jsonTree" custom parameter.
        String json = tree.getCustomParam("jsonTree");
        JSONObject node = find(JSONObject.parseObject(json), fieldId);
        // A missing field fails the test and quotes the whole tree, so the available ids are
        // visible.
        if (node == null) {
            throw new AssertionError("字段树中没有 " + fieldId + "：" + json);
        }
        JSONObject picked = new JSONObject();
        picked.put("id", node.getString("id"));
        picked.put("text", node.getString("text"));
        JSONArray data = new JSONArray();
        data.add(picked);
        // Closing the tree form with a one-element array of {id, text} hands the choice back to
        // the parent form.
        FormHost.open(tree, parent).close(data.toJSONString());
    }

    /**
     * Searches depth-first in pre-order, so it returns the first node whose id matches, or null. A
     * node without "children" is treated as a leaf.
     */
    static JSONObject find(JSONObject node, String id) {
        if (id.equals(node.getString("id"))) {
            return node;
        }
        JSONArray children = node.getJSONArray("children");
        for (int i = 0; children != null && i < children.size(); i++) {
            JSONObject found = find(children.getJSONObject(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static String lastMessage(FormView view) {
        // The view must have at least one message, otherwise the index is -1 and get throws.
        return view.getMessages().get(view.getMessages().size() - 1).text();
    }

    static FormShowParameter lastShown(FormView view) {
        // The view must have shown at least one form, otherwise the index is -1 and get throws.
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }
}
