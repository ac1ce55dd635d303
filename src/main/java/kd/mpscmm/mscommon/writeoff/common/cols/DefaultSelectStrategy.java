/*
 * Builds a tree of selectable columns from entity property metadata, with header properties placed
 * under a root node and entry properties under an entry node. Node ids and texts are joined with
 * dots along the path, so a child's id records its ancestry. For a base data property, a node is
 * created and then filled with child nodes for fields of the referenced base data entity, looked
 * up through MetadataServiceHelper. Which properties and sub-fields appear is decided by the hooks
 * inherited from IColsSelectStrategy: fixedFilter, filterPro, filterBaseDataPro and the two
 * getNeedColsOfBaseData overloads.
 */
package kd.mpscmm.mscommon.writeoff.common.cols;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class DefaultSelectStrategy implements IColsSelectStrategy {

    @Override
    public TreeNode buildNode4BaseData(TreeNode parentNode, TreeNode entryNode, BasedataProp pro,
        boolean needBaseDataSubAttr) {
        // A rejected base data property yields null rather than a node, and callers pass that
        // value on as it is.
        if (!filterBaseDataPro(pro))
        {
            return null;
        }
        TreeNode baseDataNode = null;
        if (needBaseDataSubAttr)
        {
            // With sub-attributes the id spans three levels. For example, parent "bill", entry
            // "entry" and property "material" give the id "bill.entry.material" under the parent
            // id "entry".
            baseDataNode = getLowerTreeNode(parentNode, entryNode, pro);
        }
        else
        {
            baseDataNode = getTreeNode(entryNode.getId(), pro.getName(), pro.getDisplayName().getLocaleValue());
        }
        // Flex properties stay as leaf nodes and never get base data sub-field children.
        if (pro instanceof FlexProp)
        {
            return baseDataNode;
        }

        fillBaseDataTree(baseDataNode, pro.getBaseEntityId(), pro);

        return baseDataNode;
    }

    @Override
    public TreeNode buildNode4BaseData(TreeNode parentNode, BasedataProp pro, boolean needBaseDataSubAttr) {
        if (!filterBaseDataPro(pro))
        {
            return null;
        }
        // Without sub-attributes the node id is just the property name, placed directly under
        // parentNode's id.
        TreeNode baseDataNode = null;
        if (needBaseDataSubAttr)
        {
            baseDataNode = getLowerTreeNode(parentNode, pro);
        }
        else
        {
            baseDataNode = getTreeNode(parentNode.getId(), pro.getName(), pro.getDisplayName().getLocaleValue());
        }
        if (pro instanceof FlexProp)
        {
            return baseDataNode;
        }

        fillBaseDataTree(baseDataNode, pro.getBaseEntityId(), pro);

        return baseDataNode;
    }

    private TreeNode getTreeNode(String parentId, IDataEntityProperty pro) {
        return getTreeNode(parentId, pro.getName(), pro.getDisplayName().getLocaleValue());
    }

    /**
     * Adds one child per selected field of the base data entity. A blank entity id leaves the node
     * without children.
     */
    private void fillBaseDataTree(TreeNode baseDataNode, String baseDataNo, BasedataProp basedataProp) {
        if (StringUtils.isBlank(baseDataNo))
        {
            return;
        }
        MainEntityType type = MetadataServiceHelper.getDataEntityType(baseDataNo);

        Map<String, IDataEntityProperty> fields = type.getFields();
        Set<String> cols = getNeedColsOfBaseData(baseDataNo);
        Set<String> addCols = getNeedColsOfBaseData(baseDataNo, basedataProp);

        // Merges the two column sets. A non-null first set is extended in place with the second,
        // and null from both means there is no column restriction.
        if (cols == null)
        {
            cols = addCols;
        }
        else if (addCols != null)
        {
            cols.addAll(addCols);
        }
        // 子层级
        if (cols == null)
        {
            for (IDataEntityProperty pro : fields.values())
            {
                if (!fixedFilter(pro))
                {
                    continue;
                }
                baseDataNode.addChild(getLowerTreeNode(baseDataNode, pro));
            }
        }
        else
        {
            for (String col : cols)
            {
                IDataEntityProperty pro = fields.get(col);
                // Requested column names that the base entity does not declare are skipped
                // silently.
                if (pro == null)
                {
                    continue;
                }
                if (!fixedFilter(pro))
                {
                    continue;
                }
                baseDataNode.addChild(getLowerTreeNode(baseDataNode, pro));
            }
        }
    }

    /**
     * Builds a child one level below the given node, for example node "material" and field
     * "number" give the id "material.number" with parent id "material".
     */
    private TreeNode getLowerTreeNode(TreeNode baseDataNode, IDataEntityProperty pro) {
        String parentId = baseDataNode.getId();
        String parentText = baseDataNode.getText();
        return getTreeNode(parentId, parentId + "." + pro.getName(), parentText + "." + pro.getDisplayName());
    }

    /**
     * Builds a child that carries both ancestors in its id, "grandparent.parent.name", while still
     * using the immediate parent's id as its parent id.
     */
    private TreeNode getLowerTreeNode(TreeNode parentbaseDataNode, TreeNode baseDataNode, IDataEntityProperty pro) {
        String grandParentId = parentbaseDataNode.getId();
        String grandparentText = parentbaseDataNode.getText();
        String parentId = baseDataNode.getId();
        String parentText = baseDataNode.getText();
        return getTreeNode(parentId, grandParentId + "." + parentId + "." + pro.getName(),
            grandparentText + "." + parentText + "." + pro.getDisplayName());
    }

    @Override
    public void buildNode4Head(TreeNode root, IDataEntityProperty pro) {
        // Both filters must pass, fixedFilter first and then the strategy-specific filterPro.
        if (!fixedFilter(pro))
        {
            return;
        }
        if (!filterPro(pro))
        {
            return;
        }
        TreeNode node = null;
        if (pro instanceof BasedataProp)
        {
            // Header base data nodes use the plain property name as their id, because false is
            // passed for needBaseDataSubAttr.
            node = buildNode4BaseData(root, (BasedataProp)pro, false);
        }
        else
        {
            node = getTreeNode(root.getId(), pro);
        }
        root.addChild(node);
    }

    @Override
    public void buildNode4Entry(TreeNode entryNode, IDataEntityProperty pro) {
        if (!fixedFilter(pro))
        {
            return;
        }
        if (!filterPro(pro))
        {
            return;
        }
        TreeNode node = null;
        if (pro instanceof BasedataProp)
        {
            // Entry base data nodes pass true, so their id is prefixed with the entry node's id.
            node = buildNode4BaseData(entryNode, (BasedataProp)pro, true);
        }
        else
        {
            node = getLowerTreeNode(entryNode, pro);
        }
        entryNode.addChild(node);
    }

    @Override
    public void buildNode4Entry(TreeNode parentEntryNode, TreeNode entryNode, IDataEntityProperty pro) {
        if (!fixedFilter(pro))
        {
            return;
        }
        if (!filterPro(pro))
        {
            return;
        }
        TreeNode node = null;
        if (pro instanceof BasedataProp)
        {
            node = buildNode4BaseData(parentEntryNode, entryNode, (BasedataProp)pro, true);
        }
        else
        {
            node = getLowerTreeNode(parentEntryNode, entryNode, pro);
        }
        entryNode.addChild(node);
    }

}
