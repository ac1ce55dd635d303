/*
 * Holds the field tree, as a JSON string, that is passed to the field selection page.
 */
package kd.mpscmm.mscommon.writeoff.common.consts;

/**
 * 字段树选择页面参数
 */
public class SelectParams {

    /** 字段树JSON **/
    private String jsonTree;

    public String getJsonTree() {
        return jsonTree;
    }

    public void setJsonTree(String jsonTree) {
        this.jsonTree = jsonTree;
    }
}
