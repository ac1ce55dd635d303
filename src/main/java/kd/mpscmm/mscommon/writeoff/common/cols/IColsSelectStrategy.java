/*
 * Defines the strategy contract for building column-selection tree nodes. Implementers supply the
 * header, entry and base data node builders, and the default methods provide overridable filters,
 * column sets for base data sub-fields and the node factory. Each filter returns true when a
 * property should be kept.
 */
package kd.mpscmm.mscommon.writeoff.common.cols;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;

import org.apache.commons.lang3.StringUtils;

public interface IColsSelectStrategy {

    void buildNode4Head(TreeNode root, IDataEntityProperty pro);

    void buildNode4Entry(TreeNode entryNode, IDataEntityProperty pro);

    /**
     * The default ignores the parent entry node, so only strategies that override this method
     * build three-level ids.
     */
    default void buildNode4Entry(TreeNode parentEntryNode, TreeNode entryNode, IDataEntityProperty pro) {
        buildNode4Entry(entryNode, pro);
    }

    /**
     * 
     * @param parentNode 父节点
     * @param needBaseDataSubAttr 基础资料是否需要子属性
     */
    TreeNode buildNode4BaseData(TreeNode parentNode, BasedataProp pro, boolean needBaseDataSubAttr);

    /**
     * 
     * @param parentNode 父节点
     * @param entryNode 当前分录结点
     */
    default TreeNode buildNode4BaseData(TreeNode parentNode, TreeNode entryNode, BasedataProp pro,
        boolean needBaseDataSubAttr) {
        return buildNode4BaseData(entryNode, pro, needBaseDataSubAttr);
    }

    /**
     * 固定的过滤规则
     * 
     * @return true 通过，继续执行; false 不通过，跳出本次循环
     */
    default boolean fixedFilter(IDataEntityProperty pro)
    {
        // Only properties with a non-blank alias pass, and multi-select base data properties are
        // always rejected.
        if (StringUtils.isNotBlank(pro.getAlias()) && !(pro instanceof MulBasedataProp))
        {
            return true;
        }
        return false;
    }

    /**
     * 对基础资料进行过滤 </br>
     * 默认为true
     */
    default boolean filterBaseDataPro(BasedataProp pro) {
        return true;
    }

    default boolean filterEntryPro(EntryType pro) {
        return true;
    }

    /**
     * 对有些属性做过滤 默认为true
     * 
     * @return true 通过，继续执行; false 不通过，跳出本次循环
     */
    default boolean filterPro(IDataEntityProperty pro) {
        return true;
    }

    /**
     * 子类可以覆盖此方法。确保返回值为 空集合或者指定的字段集合
     */
    default Set<String> getNeedColsOfBaseData(String baseDataNo) {
        // Returning null here lets DefaultSelectStrategy treat the column set as unrestricted when
        // the other overload also returns null.
        return null;
    }

    /**
     * 子类可以覆盖此方法。确保返回值为 空集合或者指定的字段集合
     * 
     * @param baseDataNo 父类的基础资料编码
     * @param basedataProp 当前基础资料的属性
     */
    default Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {
        // By default a new set holding "name" and "number" is returned, so base data nodes get at
        // most these two children.
        Set<String> cols = new HashSet<>();
        cols.add("name");
        cols.add("number");
        return cols;
    }

    /**
     * All nodes are created through this hook, so a strategy can override it to change how nodes
     * are built.
     */
    default TreeNode getTreeNode(String parentId, String id, String text) {
        return new TreeNode(parentId, id, text);
    }
}
