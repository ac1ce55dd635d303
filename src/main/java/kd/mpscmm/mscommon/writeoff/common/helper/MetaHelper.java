/*
 * Builds a tree of a main entity's fields for display and serializes it to JSON. The root node has
 * id "0" and the entity's display name. Header fields are added under the root by the strategy.
 * Entry fields go under one node per entry; those nodes are created on first use and cached in a
 * per-call map keyed by entry name, and sub-entry nodes are nested under their parent entry node.
 * The public builders share this walk and differ only in how fields are filtered: by type code
 * from getProDataType, by excluded field names, by the parent entity's key, or by compatibility
 * with sample properties through compareDataType.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.cols.DefaultSelectStrategy;
import kd.mpscmm.mscommon.writeoff.common.cols.IColsSelectStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.PropertyDataType;

/**
 * @Description 正文页面单据实体树形结构工具类
 */
public class MetaHelper {

	/**
	 * Decides how nodes are built and which entries are shown; the constructor makes sure it is
	 * never null.
	 */
	private IColsSelectStrategy strategy;
	/**
	 * Entity whose fields are walked; never null, because the main constructor rejects null.
	 */
	private MainEntityType meta;

	/**
	 * 属于同一父类的属性视为相同数据类型
	 */
	private static final Class<?>[] superClass = new Class[]{AmountProp.class, IntegerProp.class, QtyProp.class, TextProp.class,DateTimeProp.class};

	/**
	 * All other constructors delegate here, so the null check and the default strategy apply to
	 * every instance.
	 */
	public MetaHelper(IColsSelectStrategy strategy, MainEntityType meta) {
		if (meta == null) {
			throw new KDBizException(ResManager.loadKDString("MetaHelper:传入的实体对象不能为空",
					"MetaHelper_0", "scmc-sbs-form", new Object[0]));
		}
		this.meta = meta;
		// A null strategy falls back to DefaultSelectStrategy, so the builders never need to
		// null-check it.
		this.strategy = strategy == null ? new DefaultSelectStrategy() : strategy;
	}

	public MetaHelper(IColsSelectStrategy strategy, String metaNo) {
		// The entity is looked up by its number; if the lookup yields null, the delegated
		// constructor throws KDBizException.
		this(strategy, MetadataServiceHelper.getDataEntityType(metaNo));
	}

	public MetaHelper(String metaNo) {
		this(null, metaNo);
	}

	public MetaHelper(MainEntityType meta) {
		this(null, meta);
	}

	/**
	 * The same id serves as the root's id and as the parent id given to every entry node in
	 * getEntryNode.
	 */
	private String getRootId() {
		return "0";
	}

	/**
	 * @Description 构建实体结构树，entryKey 不为空时只展示该实体下的字段
	 */
	public String buildTree2JSON(String entryKey, PropertyDataType... showDataTypes) {
		// A null entryKey means no restriction by parent entity; an empty showDataTypes means no
		// type filter.
		return SerializationUtils.toJsonString(buildTree(entryKey,showDataTypes));
	}

	/**
	 * @param showDataTypes 只展示参数中数据类型的字段，为空时展示全部字段。
	 */
	public String buildTree2JSON(PropertyDataType... showDataTypes) {
		return SerializationUtils.toJsonString(buildTree(showDataTypes));
	}
	/**
	 * Each path such as "entry.qty" is cut to its last segment, "qty", and fields with that name
	 * are then left out of the tree.
	 */
	public String buildTree2JSON(List<String> filterFileds,PropertyDataType... showDataTypes) {
		List<String> filterFieldNames = buildFilterField(filterFileds);
		return SerializationUtils.toJsonString(buildTreeFilteField(filterFieldNames,showDataTypes));
	}

	/**
	 * Keeps only fields that compareDataType finds compatible with at least one of otherPros; with
	 * no arguments every field is kept.
	 */
	public String buildTreeJSON(IDataEntityProperty... otherPros){
		return SerializationUtils.toJsonString(build2Tree(otherPros));
	}

	/**
	 * @Description
	 * 	将需要过滤的entrykey.entryFileds ，转换成相同的字段集合
	 *
	 * @return java.util.List<java.lang.String> 返回 最后一个字段名称，
	 */
	private List<String> buildFilterField(List<String> filterFields) {
		// Null or empty input gives an empty list, which the tree builder treats as no exclusions.
		List<String> list = new ArrayList<>();
		if (!CollectionUtils.isEmpty(filterFields)) {

			for (String field : filterFields) {
				// Null entries are skipped rather than added.
				if (field != null) {
					String[] fields = field.split("\\.");
					// Only the last segment is kept, so "a.b.qty" becomes "qty". A name then
					// matches that field in the header and in every entry alike.
					if (fields.length>1){
						//获取最后一个 字段名称
						String endField = fields[fields.length - 1];
						list.add(endField);
					}else {
						list.add(field);
					}
				}
			}
		}
		return list;
	}

	/**
	 * Walks all fields once. Each kept field is attached to the root, to its entry node, or to its
	 * sub-entry node depending on what its parent entity is.
	 */
	public TreeNode build2Tree(IDataEntityProperty... otherPros){
		Map<String, IDataEntityProperty> allFields = meta.getAllFields();
		Map<String, TreeNode> nodeMap = new HashMap<>(16);
		String rootId = getRootId();
		TreeNode root = new TreeNode(null, rootId, meta.getDisplayName().getLocaleValue());
		nodeMap.put(rootId, root);
		root.setIsOpened(true);
		IDataEntityType parent = null;
		exit:
		for (IDataEntityProperty pro : allFields.values()) {

			// The labelled continue skips the field as soon as no sample property matches it.
			if (otherPros.length!=0){
				boolean isShow = false;
				for (IDataEntityProperty otherPro : otherPros) {
					if (compareDataType(pro,otherPro)){
						isShow = true;
						break;
					}
				}
				if (!isShow){
					continue exit;
				}
			}

			// Fields whose parent is neither the main entity nor an entry fit no branch below and
			// get no node.
			parent = pro.getParent();
			if (parent instanceof MainEntityType) {
				strategy.buildNode4Head(root, pro);
			} else if (parent instanceof EntryType && parent.getParent() instanceof MainEntityType) {
				// The strategy can exclude a whole entry; all of that entry's fields are then
				// skipped and no node is made for it.
				if (!strategy.filterEntryPro((EntryType)parent)) {
					continue;
				}
				// A cached node is reused. A new one is registered and attached only on that
				// entry's first kept field, so each entry appears once however many fields it has.
				TreeNode entryNode = this.getEntryNode(nodeMap, parent);
				strategy.buildNode4Entry(entryNode, pro);
				if (!nodeMap.containsKey(entryNode.getId())) {
					nodeMap.put(entryNode.getId(), entryNode);
					root.addChild(entryNode);
				}
			} else if (parent instanceof EntryType && parent.getParent() instanceof EntryType) {
				EntryType grandParent = (EntryType)parent.getParent();
				// Only the sub-entry itself is passed to filterEntryPro; its parent entry is not
				// checked here.
				if (!strategy.filterEntryPro((EntryType)parent)) {
					continue;
				}
				TreeNode subEntryNode = this.getEntryNode(nodeMap, parent);
				TreeNode entryNode = this.getEntryNode(nodeMap, grandParent);
				strategy.buildNode4Entry(entryNode, subEntryNode, pro);
				// The parent entry is attached to the root before the sub-entry is attached to it.
				// If the parent entry already exists from its own fields, only the sub-entry is
				// added.
				if (!nodeMap.containsKey(entryNode.getId())) {
					nodeMap.put(entryNode.getId(), entryNode);
					root.addChild(entryNode);
				}
				if (!nodeMap.containsKey(subEntryNode.getId())) {
					nodeMap.put(subEntryNode.getId(), subEntryNode);
					entryNode.addChild(subEntryNode);
				}
			}
		}
		return root;
	}

	/**
	 * Same walk as build2Tree. Fields whose name appears in filterFileds are dropped first, and
	 * the rest must match a requested type code.
	 */
	public TreeNode buildTreeFilteField(List<String> filterFileds,PropertyDataType... showDataTypes) {
		Map<String, IDataEntityProperty> allFields = meta.getAllFields();
		Map<String, TreeNode> nodeMap = new HashMap<>();
		String rootId = getRootId();
		TreeNode root = new TreeNode(null, rootId, meta.getDisplayName().getLocaleValue());
		nodeMap.put(rootId, root);
		root.setIsOpened(true);
		IDataEntityType parent = null;
        exit:
		for (IDataEntityProperty pro : allFields.values()) {
			if (!CollectionUtils.isEmpty(filterFileds)) {
				// Matching is by the bare field name from getName, which is why buildTree2JSON
				// first reduces paths to their last segment.
				if (filterFileds.contains(pro.getName())){
					continue exit;
				}
			}
			if (showDataTypes.length!=0){
				boolean isShow = false;
				// Example: a QtyProp field yields "qty" and is kept only if some requested
				// PropertyDataType returns "qty" from getDataType.
				String proDataType = getProDataType(pro);
				for (PropertyDataType dataTypeEnum : showDataTypes) {
					String dataType = dataTypeEnum.getDataType();
					if (dataType.equals(proDataType)){
						isShow =true;
						break;
					}
				}
				if (!isShow){
					continue exit;
				}
			}
			parent = pro.getParent();
			if (parent instanceof MainEntityType) {
				strategy.buildNode4Head(root, pro);
			} else if (parent instanceof EntryType && parent.getParent() instanceof MainEntityType) {
				if (!strategy.filterEntryPro((EntryType)parent)) {
					continue;
				}
				TreeNode entryNode = this.getEntryNode(nodeMap, parent);
				strategy.buildNode4Entry(entryNode, pro);
				if (!nodeMap.containsKey(entryNode.getId())) {
					nodeMap.put(entryNode.getId(), entryNode);
					root.addChild(entryNode);
				}
			} else if (parent instanceof EntryType && parent.getParent() instanceof EntryType) {
				EntryType grandParent = (EntryType)parent.getParent();
				if (!strategy.filterEntryPro((EntryType)parent)) {
					continue;
				}
				TreeNode subEntryNode = this.getEntryNode(nodeMap, parent);
				TreeNode entryNode = this.getEntryNode(nodeMap, grandParent);
				strategy.buildNode4Entry(entryNode, subEntryNode, pro);
				if (!nodeMap.containsKey(entryNode.getId())) {
					nodeMap.put(entryNode.getId(), entryNode);
					root.addChild(entryNode);
				}
				if (!nodeMap.containsKey(subEntryNode.getId())) {
					nodeMap.put(subEntryNode.getId(), subEntryNode);
					entryNode.addChild(subEntryNode);
				}
			}
		}
		return root;
	}

	/**
	 * Like buildTree without a key, but a non-null entryKey also keeps only fields whose direct
	 * parent entity has that name.
	 */
	public TreeNode buildTree(String entryKey ,PropertyDataType... showDataTypes) {
		Map<String, IDataEntityProperty> allFields = meta.getAllFields();
		Map<String, TreeNode> nodeMap = new HashMap<>(16);
		String rootId = getRootId();
		TreeNode root = new TreeNode(null, rootId, meta.getDisplayName().getLocaleValue());
		nodeMap.put(rootId, root);
		root.setIsOpened(true);
		IDataEntityType parent = null;
		exit:
		for (IDataEntityProperty pro : allFields.values()) {
			if (showDataTypes.length!=0){
				boolean isShow = false;
				String proDataType = getProDataType(pro);
				for (PropertyDataType dataTypeEnum : showDataTypes) {
					String dataType = dataTypeEnum.getDataType();
					if (dataType.equals(proDataType)){
						isShow =true;
						break;
					}
				}
				if (!isShow){
					continue exit;
				}
			}
			parent = pro.getParent();
			// The check runs after the type filter. Passing the main entity's name keeps header
			// fields only; passing a sub-entry's name keeps its fields, which still nest under
			// their parent entry node.
			String name = parent.getName();
			if (entryKey!=null&&!name.equals(entryKey) ){
				continue exit;
			}
			if (parent instanceof MainEntityType) {
				strategy.buildNode4Head(root, pro);
			} else if (parent instanceof EntryType && parent.getParent() instanceof MainEntityType) {
				if (!strategy.filterEntryPro((EntryType)parent)) {
					continue;
				}
				TreeNode entryNode = this.getEntryNode(nodeMap, parent);
				strategy.buildNode4Entry(entryNode, pro);
				if (!nodeMap.containsKey(entryNode.getId())) {
					nodeMap.put(entryNode.getId(), entryNode);
					root.addChild(entryNode);
				}
			} else if (parent instanceof EntryType && parent.getParent() instanceof EntryType) {
				EntryType grandParent = (EntryType)parent.getParent();
				if (!strategy.filterEntryPro((EntryType)parent)) {
					continue;
				}
				TreeNode subEntryNode = this.getEntryNode(nodeMap, parent);
				TreeNode entryNode = this.getEntryNode(nodeMap, grandParent);
				strategy.buildNode4Entry(entryNode, subEntryNode, pro);
				if (!nodeMap.containsKey(entryNode.getId())) {
					nodeMap.put(entryNode.getId(), entryNode);
					root.addChild(entryNode);
				}
				if (!nodeMap.containsKey(subEntryNode.getId())) {
					nodeMap.put(subEntryNode.getId(), subEntryNode);
					entryNode.addChild(subEntryNode);
				}
			}
		}
		return root;
	}

	/**
	 * Walks every field. The type filter is the only restriction, and an empty showDataTypes keeps
	 * every field.
	 */
	public TreeNode buildTree(PropertyDataType... showDataTypes) {
		Map<String, IDataEntityProperty> allFields = meta.getAllFields();
		Map<String, TreeNode> nodeMap = new HashMap<>(16);
		String rootId = getRootId();
		TreeNode root = new TreeNode(null, rootId, meta.getDisplayName().getLocaleValue());
		nodeMap.put(rootId, root);
		root.setIsOpened(true);
		IDataEntityType parent = null;
		exit:
		for (IDataEntityProperty pro : allFields.values()) {
			if (showDataTypes.length!=0){
				boolean isShow = false;
				String proDataType = getProDataType(pro);
				for (PropertyDataType dataTypeEnum : showDataTypes) {
					String dataType = dataTypeEnum.getDataType();
					if (dataType.equals(proDataType)){
						isShow =true;
						break;
					}
				}
				if (!isShow){
					continue exit;
				}
			}
			parent = pro.getParent();
			if (parent instanceof MainEntityType) {
				strategy.buildNode4Head(root, pro);
			} else if (parent instanceof EntryType && parent.getParent() instanceof MainEntityType) {
				if (!strategy.filterEntryPro((EntryType)parent)) {
					continue;
				}
				TreeNode entryNode = this.getEntryNode(nodeMap, parent);
				strategy.buildNode4Entry(entryNode, pro);
				if (!nodeMap.containsKey(entryNode.getId())) {
					nodeMap.put(entryNode.getId(), entryNode);
					root.addChild(entryNode);
				}
			} else if (parent instanceof EntryType && parent.getParent() instanceof EntryType) {
				EntryType grandParent = (EntryType)parent.getParent();
				if (!strategy.filterEntryPro((EntryType)parent)) {
					continue;
				}
				TreeNode subEntryNode = this.getEntryNode(nodeMap, parent);
				TreeNode entryNode = this.getEntryNode(nodeMap, grandParent);
				strategy.buildNode4Entry(entryNode, subEntryNode, pro);
				if (!nodeMap.containsKey(entryNode.getId())) {
					nodeMap.put(entryNode.getId(), entryNode);
					root.addChild(entryNode);
				}
				if (!nodeMap.containsKey(subEntryNode.getId())) {
					nodeMap.put(subEntryNode.getId(), subEntryNode);
					entryNode.addChild(subEntryNode);
				}
			}
		}
		return root;
	}

	/**
	 * Returns the cached node for the entry name, or makes a new expanded one, but never stores
	 * it. The caller must put it in nodeMap and attach it, or the next call makes a duplicate.
	 */
	private TreeNode getEntryNode(Map<String, TreeNode> nodeMap, IDataEntityType entryPro) {
		String entryName = entryPro.getName();
		TreeNode entryNode = nodeMap.get(entryName);
		if (entryNode == null) {
			// Every new node gets the root id as parent id, including sub-entry nodes that are
			// later attached under an entry node.
			entryNode = strategy.getTreeNode(this.getRootId(), entryName, entryPro.getDisplayName().toString());
			entryNode.setIsOpened(true);
		}

		return entryNode;
	}

	/**
	 * @Description 对比两个数据类型是否相同
	 * @return boolean true=相同，false=不相同
	 */
	public static boolean compareDataType(IDataEntityProperty property, IDataEntityProperty otherProperty) {
		// These kinds are tested before the base-data rule, so a property of one of them matches
		// only a property of the same kind.
		if (property instanceof ItemClassProp) {
			return otherProperty instanceof ItemClassProp;
		}
		if (property instanceof MaterielProp) {
			return otherProperty instanceof MaterielProp;
		}
		if (property instanceof FlexProp) {
			return otherProperty instanceof FlexProp;
		}
		// Base-data properties match only when both refer to the same base entity id. Two
		// references to different base entities are not equal even though both are BasedataProp.
		if (property instanceof BasedataProp) {
			boolean isBaseDataType = otherProperty instanceof BasedataProp;
			if (!isBaseDataType) {
				return false;
			} else {
				BasedataProp pro = (BasedataProp)property;
				String baseEntityId = pro.getBaseEntityId();
				BasedataProp otherProp = (BasedataProp)otherProperty;
				String otherEntityId = otherProp.getBaseEntityId();
				return baseEntityId.equals(otherEntityId);
			}
		}
		// Properties that both fall under one of the listed classes count as the same type even
		// when their concrete classes differ.
		if (isSameSuperClass(property, otherProperty, superClass)) {
			return true;
		}
		// Otherwise the concrete classes must be identical.
		return property.getClass().equals(otherProperty.getClass());
	}

	/**
	 * Returns true as soon as one listed class is assignable from both objects' classes, and false
	 * for an empty list.
	 */
	private static boolean isSameSuperClass(Object sourceProp, Object targetProp, Class<?>... classes) {
		Class<?> targetClass = targetProp.getClass();
		Class<?> sourceClass = sourceProp.getClass();
		for (Class<?> clazz : classes) {
			if (clazz.isAssignableFrom(targetClass) && clazz.isAssignableFrom(sourceClass)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return java.lang.String
	 * @Description 获取数据类型
	 */
	public static String getProDataType(IDataEntityProperty property) {
		// Tests run top to bottom and the first match wins, so a property that passes several
		// instanceof checks gets the code of the earliest one. For example, LargeTextProp is
		// tested before TextProp.
		if (property instanceof BooleanProp) {
			return "boolean";
		}
		if (property instanceof LargeTextProp) {
			return ((LargeTextProp)property).getClientType();
		}
		if (property instanceof TextProp) {
			return "simpleText";
		}
		if (property instanceof AmountProp) {
			return "amount";
		}
		if (property instanceof BigIntProp) {
			return "long";
		}
		if (property instanceof IntegerProp) {
			return "int";
		}
		if (property instanceof QtyProp) {
			return "qty";
		}
		if (property instanceof DecimalProp) {
			return "othernumber";
		}
		if (property instanceof DateProp) {
			// Date, org, user and combo properties take their code from the property's own filter
			// control type rather than a fixed string.
			return ((DateProp)property).getFilterControlType();
		}
		if (property instanceof MaterielProp) {
			return "material";
		}
		if (property instanceof OrgProp) {
			return ((OrgProp) property).getFilterControlType();
		}
		if (property instanceof UserProp) {
			return ((UserProp) property).getFilterControlType();
		}
		if (property instanceof ItemClassProp) {
			return "multibasedata";
		}
		if (property instanceof ComboProp) {
			return ((ComboProp) property).getFilterControlType();
		}
		if (property instanceof FlexProp) {
			return "flex";
		}
		if (property instanceof BasedataProp) {
			return "otherbasedata";
		}

		// Any other property gets "unknown". With a non-empty showDataTypes it is kept only if
		// some requested type also returns "unknown".
		return "unknown";
	}

}
