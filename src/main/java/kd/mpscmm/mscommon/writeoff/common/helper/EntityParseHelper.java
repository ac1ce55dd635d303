/*
 * Resolves dotted property paths against entity metadata and builds a tree of selectable fields
 * for a bill. buildBillTreeNodes calls buildFldTreeNodes for a flat node list, then links the
 * nodes by parent id under one root. Field nodes come from buildFldTreeNode, which uses
 * isMatchType to filter by property class or base data type. buildBDFldRefPropNodes recurses into
 * base data references, and buildPKFldTreeNode adds primary key and sequence nodes. All methods
 * are static and keep no shared state; the last two look up a record type's direct parent
 * template.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

public class EntityParseHelper {

	/**
	 * find the properties by the full name
	 *
	 * @param fullPropName company.item.amount
	 * @return
	 */
	public static Map<String, IDataEntityProperty> findPropertys(EntityType mainType, String fullPropName) {
		// Insertion order keeps the keys in path order, and each key maps to its resolved property
		// or to null.
		Map<String, IDataEntityProperty> props = new LinkedHashMap<String, IDataEntityProperty>(16);
		// The entity's own name or "billhead" resolves to the primary key, keyed by the input
		// string exactly as given.
		if (mainType.getName().equalsIgnoreCase(fullPropName) || "billhead".equalsIgnoreCase(fullPropName)) {
			props.put(fullPropName, mainType.getPrimaryKey());
			return props;
		}
		IDataEntityProperty prop = null;
		String[] keys = fullPropName.split("\\.");
		// the key values which can't be matched.
		List<String> unknowKeys = new ArrayList<String>(10);
		// Every segment starts out unknown, and front segments are removed as they resolve, so
		// whatever remains is always a trailing suffix of the path.
		for (int i = 0; i < keys.length; i++) {
			unknowKeys.add(keys[i]);
		}
		String key = keys[0];
		int nextKeyIndex = 1;
		// A single segment is mapped to its property or to null, and nothing is left unknown.
		if (keys.length == 1) {
			prop = mainType.findProperty(key);
			if (prop != null) {
				props.put(key, prop);
			} else {
				props.put(key, null);
			}
			unknowKeys.clear();
		} else if (keys.length > 1) {
			prop = mainType.findProperty(key);
			// An unknown first segment records the whole path with null, and resolution stops
			// there.
			if (prop == null) {
				props.put(fullPropName, null);
				unknowKeys.clear();
			} else {
				props.put(key, prop);
				unknowKeys.remove(0);

				String keyTemp = keys[nextKeyIndex];
				// When the first segment is an entry, the second is looked up on the main type by
				// its plain name and then as "entry.field". The index advances even on failure,
				// but a failed lookup leaves prop null, so the base data steps below are skipped.
				if (prop instanceof EntryProp) {
					prop = mainType.findProperty(keyTemp);
					if (prop == null) {
						prop = mainType.findProperty(key + "." + keyTemp);
					}
					nextKeyIndex++;
					if (prop != null) {
						props.put(keyTemp, prop);
						unknowKeys.remove(0);
					}
				}

				// The next segment is resolved on the referenced base data type, matching the
				// primary key by name before trying findProperty. For example,
				// "company.item.amount" with two base data hops yields company, item and amount,
				// and nothing unknown.
				if (prop instanceof BasedataProp && (keys.length > nextKeyIndex)) {
					keyTemp = keys[nextKeyIndex];
					nextKeyIndex++;
					BasedataProp bdPropTemp = (BasedataProp) prop;
					MainEntityType baseEntityType = (MainEntityType) bdPropTemp.getComplexType();
					if (baseEntityType.getPrimaryKey().getName().equals(keyTemp)) {
						prop = baseEntityType.getPrimaryKey();
					} else {
						prop = baseEntityType.findProperty(keyTemp);
					}

					if (prop != null) {
						props.put(keyTemp, prop);
						unknowKeys.remove(0);
					}

					// A second base data hop is taken at most; any segments beyond it stay
					// unknown.
					if (prop instanceof BasedataProp && (keys.length > nextKeyIndex)) {
						String keyStr = keys[nextKeyIndex];
						nextKeyIndex++;
						BasedataProp bdPropTmp = (BasedataProp) prop;
						MainEntityType baseEntityTypeTmp = (MainEntityType) bdPropTmp.getComplexType();
						if (baseEntityTypeTmp.getPrimaryKey().getName().equals(keyStr)) {
							prop = baseEntityTypeTmp.getPrimaryKey();
						} else {
							prop = baseEntityTypeTmp.findProperty(keyStr);
						}

						if (prop != null) {
							props.put(keyStr, prop);
							unknowKeys.remove(0);
						}
					}
				}
			}
		}
		// Unresolved trailing segments are joined back with dots. For "a.b.c" where only a plain
		// field a resolves, the map gets a, then "b.c" mapped to null.
		if (unknowKeys.size() > 0) {
			props.put(StringUtils.join(unknowKeys, "."), null);
		}
		return props;
	}

	/**
	 *
	 * @param parameter
	 * @return
	 */
	public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
		MainEntityType mainType = parameter.getMainType();
		// The root has an empty parent id and the main entity name as its id, which is the parent
		// id that buildFldTreeNodes gives to entity nodes.
		TreeNode billNode = new TreeNode("", mainType.getName(), mainType.getDisplayName().toString());
		billNode.setIsOpened(true);

		List<TreeNode> fldNodes = buildFldTreeNodes(parameter);

		// Linking needs unique ids: a duplicate id keeps only the later node in the map, so the
		// children of both attach to it. Nodes whose parent id is not in the map are hung under
		// the root with their parent id rewritten.
		Map<String, TreeNode> nodeMap = new HashMap<>(16);
		for (TreeNode node : fldNodes) {
			nodeMap.put(node.getId(), node);
		}
		for (TreeNode node : fldNodes) {
			TreeNode parentNode = nodeMap.get(node.getParentid());
			if (parentNode == null) {
				node.setParentid(billNode.getId());
				billNode.addChild(node);
			} else {
				parentNode.addChild(node);
			}
		}

		return billNode;
	}

	/**
	 * build field tree nodes
	 *
	 * @param parameter
	 * @return
	 */
	public static List<TreeNode> buildFldTreeNodes(BillTreeBuildParameter parameter) {
		List<TreeNode> nodes = new ArrayList<TreeNode>(10);
		MainEntityType mainType = parameter.getMainType();
		HashSet<String> selectedEntity = new HashSet<String>(16);
		selectedEntity.addAll(parameter.getSelectedEntity());
		// An empty selection means every entity of the bill is included.
		if (selectedEntity.size() == 0) {
			selectedEntity = new HashSet<String>(16);
			for (String entityKey : mainType.getAllEntities().keySet()) {
				selectedEntity.add(entityKey);
			}
		}
		for (java.util.Map.Entry<String, EntityType> entry : mainType.getAllEntities().entrySet()) {
			if (!selectedEntity.contains(entry.getKey())) {
				continue;
			}
			EntityType entityType = entry.getValue();
			// Link entries are never shown.
			if (entityType instanceof LinkEntryType) {
				continue;
			}
			String proKeyPrefix = "";
			String entityNodeId = entityType.getName();
			String entityNodeName = "";
			// Fixed ids replace entity names: "billhead" for the header, "billentrykey" for an
			// entry directly under the header and "billsubentrykey" for a subentry under an entry.
			// Other types keep their own name.
			if (entityType instanceof MainEntityType) {
				entityNodeName = ResManager.loadKDString("单据头", "EntityParseHelper_0", "mpscmm-mscommon-writeoff");
				entityNodeId = "billhead";
			} else {
				if(entityType.getDisplayName()!=null) {
					entityNodeName = entityType.getDisplayName().toString();
				}
			}
			if (entityType instanceof EntryType && entityType.getParent() instanceof MainEntityType) {
				entityNodeId = "billentrykey";
			} else if (entityType instanceof SubEntryType && entityType.getParent() instanceof EntryType) {
				entityNodeId = "billsubentrykey";
			}

			TreeNode entityNode = new TreeNode(mainType.getName(), entityNodeId, entityNodeName);
			entityNode.setIsOpened(true);
			List<TreeNode> entityFldNodes = new ArrayList<TreeNode>(10);
			// Primary key nodes are added before the entity's fields.
			if (parameter.isIncludePKField()) {
				buildPKFldTreeNode(entityType, entityNode, entityFldNodes, parameter);
			}
			// When the target is an entry, the entity node is always added, along with any primary
			// key nodes and its sequence node, and no fields are scanned.
			if (parameter.getMatchedProperty() instanceof EntryProp) {
				nodes.add(entityNode);
				IDataEntityProperty seqProp = entityType.getProperty("seq");
				if (seqProp != null) {
					TreeNode seqNode = buildFldTreeNode(seqProp, parameter.getMatchedProperty(), parameter.getMatchedClassType(), entityNode, entityType.getName(), parameter.isDynamicText());
					if (seqNode != null) {
						seqNode.setText(
								CommonUtils.strConnect(entityType.getDisplayName().toString(),
										ResManager.loadKDString(".序号", "EntityParseHelper_1", "mpscmm-mscommon-writeoff")));
						entityFldNodes.add(seqNode);
					}
				}
				nodes.addAll(entityFldNodes);
				continue;
			}
			for (IDataEntityProperty property : entityType.getFields().values()) {
				boolean matched = false;
				// Fields without a physical alias are skipped when only physical fields are
				// wanted. id and seq are left out here because buildPKFldTreeNode handles them.
				if (parameter.isOnlyPhysicsField() && StringUtils.isBlank(property.getAlias())) {
					continue;
				}
				if (("id".equalsIgnoreCase(property.getName())) || ("seq").equalsIgnoreCase(property.getName())) {
					continue;
				}

				TreeNode fldNode = buildFldTreeNode(property, parameter.getMatchedProperty(), parameter.getMatchedClassType(), entityNode, proKeyPrefix, parameter.isDynamicText());
				if (fldNode != null) {
					entityFldNodes.add(fldNode);
					matched = true;
				}

				// A base data field that does not match still gets an unfiltered node to act as
				// parent for its referenced fields. That node is added only when at least one
				// referenced field matches, so matching subfields stay reachable.
				if (property instanceof BasedataProp) {
					if (fldNode == null) {
						fldNode = buildFldTreeNode(property, null, null, entityNode, proKeyPrefix, parameter.isDynamicText());
					}
					String proName = property.getName();
					BasedataProp bdProp = (BasedataProp) property;
					MainEntityType bdType = (MainEntityType) bdProp.getComplexType();
					List<TreeNode> refNodes = buildBDFldRefPropNodes(bdType, parameter.getMatchedProperty(), parameter.getMatchedClassType(), fldNode, proName, parameter.isDynamicText());
					if (refNodes.size() > 0) {
						entityFldNodes.addAll(refNodes);
						if (!matched) {
							entityFldNodes.add(fldNode);
						}
					}
				}
			}
			// An entity with no matching field gets no node.
			if (entityFldNodes.size() > 0) {
				nodes.add(entityNode);
				nodes.addAll(entityFldNodes);
			}
		}
		return nodes;
	}

	/**
	 * @param bdType
	 * @param matchedProperty
	 * @param matchedClassType
	 * @param bdFldNode
	 * @param prefix
	 * @return
	 */
	private static List<TreeNode> buildBDFldRefPropNodes(MainEntityType bdType, IDataEntityProperty matchedProperty, Class<?> matchedClassType, TreeNode bdFldNode, String prefix,
			boolean isDynamicText) {
		// The prefix is only the immediate parent property's name, so nested ids look like
		// "parent.child" rather than the full path. Entry properties of base data types are
		// skipped.
		List<TreeNode> refNodes = new ArrayList<TreeNode>(10);
		for (IDataEntityProperty property : bdType.getFields().values()) {
			if (property instanceof EntryProp) {
				continue;
			}
			TreeNode fldNode = buildFldTreeNode(property, matchedProperty, matchedClassType, bdFldNode, prefix, isDynamicText);
			boolean matched = false;
			if (fldNode != null) {
				refNodes.add(fldNode);
				matched = true;
			}
			if (property instanceof BasedataProp) {
				if (fldNode == null) {
					fldNode = buildFldTreeNode(property, null, null, bdFldNode, prefix, isDynamicText);
				}
				BasedataProp bdPropTmp = (BasedataProp) property;
				MainEntityType bdTypeTmp = (MainEntityType) bdPropTmp.getComplexType();
				String prefixTmp = property.getName();
				// The recursion repeats the same rule as the entity level: an unmatched base data
				// node is kept only when something below it matches. Children are listed before
				// that parent, which does not matter because linking is done by id.
				List<TreeNode> refNodesTmp = buildBDFldRefPropNodes(bdTypeTmp, matchedProperty, matchedClassType, fldNode, prefixTmp, isDynamicText);
				if (refNodesTmp.size() > 0) {
					refNodes.addAll(refNodesTmp);
					if (!matched) {
						refNodes.add(fldNode);
					}
				}
			}
		}
		return refNodes;
	}

	static TreeNode buildFldTreeNode(IDataEntityProperty fldProperty, IDataEntityProperty matchedProperty, Class<?> matchedClassType, TreeNode parentNode, String prefix,
			boolean isDynamicText) {
		// Returns null when the property fails the type filter. For prefix "company", name
		// "number" and dynamic text, the id is "{company.number}". The label falls back to the
		// property name when no display name exists.
		TreeNode fldNode = null;
		boolean isMatch = isMatchType(fldProperty, matchedProperty, matchedClassType);
		DynamicProperty prop = (DynamicProperty) fldProperty;
		if (isMatch && prop != null) {
			String fullPropName = StringUtils.isBlank(prefix) ? prop.getName() : prefix + "." + prop.getName();
			String fldNodeId = fullPropName;
			if (isDynamicText) {
				fldNodeId = "{" + fullPropName + "}";
			}
			String fldNodeName = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();
			fldNode = new TreeNode(parentNode.getId(), fldNodeId, fldNodeName);
			fldNode.setIsOpened(false);
		}
		return fldNode;
	}

	static void buildPKFldTreeNode(EntityType entityType, TreeNode entityNode, List<TreeNode> entityFldNodes, BillTreeBuildParameter parameter) {
		// On the header the primary key is built without a prefix. On entries both the key and seq
		// are prefixed with the entity name, and each label is the entity display name joined to a
		// localized suffix.
		if (entityType instanceof MainEntityType) {
			TreeNode idNode = buildFldTreeNode(entityType.getPrimaryKey(), parameter.getMatchedProperty(), parameter.getMatchedClassType(), entityNode, "", parameter.isDynamicText());
			if (idNode != null) {
				idNode.setText(CommonUtils.strConnect(entityType.getDisplayName().toString(),
						ResManager.loadKDString(".内码", "EntityParseHelper_2", "mpscmm-mscommon-writeoff")));
				entityFldNodes.add(idNode);
			}
		} else {
			TreeNode idNode = buildFldTreeNode(entityType.getPrimaryKey(), parameter.getMatchedProperty(), parameter.getMatchedClassType(), entityNode, entityType.getName(),
					parameter.isDynamicText());
			if (idNode != null) {
				idNode.setText(CommonUtils.strConnect(entityType.getDisplayName().toString(),
						ResManager.loadKDString(".内码", "EntityParseHelper_2", "mpscmm-mscommon-writeoff")));
				entityFldNodes.add(idNode);
			}
			IDataEntityProperty seqProp = entityType.getProperty("seq");
			if (seqProp != null) {
				TreeNode seqNode = buildFldTreeNode(seqProp, parameter.getMatchedProperty(), parameter.getMatchedClassType(), entityNode, entityType.getName(), parameter.isDynamicText());
				if (seqNode != null) {
					seqNode.setText(
							CommonUtils.strConnect(entityType.getDisplayName().toString(),
									ResManager.loadKDString(".序号", "EntityParseHelper_1", "mpscmm-mscommon-writeoff")));
					entityFldNodes.add(seqNode);
				}
			}
		}
	}

	static boolean isMatchType(IDataEntityProperty fldProperty, IDataEntityProperty matchedProperty, Class<?> matchedClassType) {
		// Both filters must pass, and a null filter passes everything. Two base data properties
		// match when their base entity ids are equal ignoring case. Otherwise fldProperty must be
		// an instance of matchedProperty's runtime class, so a subclass of it also matches.
		boolean isMatch = true;
		if (matchedClassType != null) {
			if (!matchedClassType.isInstance(fldProperty)) {
				isMatch = false;
			}
		}
		if (matchedProperty != null) {
			if (matchedProperty instanceof BasedataProp && fldProperty instanceof BasedataProp) {
				BasedataProp bdProp1 = (BasedataProp) matchedProperty;
				BasedataProp bdProp2 = (BasedataProp) fldProperty;
				if (!StringUtils.equalsIgnoreCase(bdProp1.getBaseEntityId(), bdProp2.getBaseEntityId())) {
					isMatch = false;
				}
			} else {
				if (!matchedProperty.getClass().isInstance(fldProperty)) {
					isMatch = false;
				}
			}
		}
		return isMatch;
	}

	public static boolean isLeftRightRecord(String recordTypeName) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(recordTypeName);
		// The inherit path is used as an entity id, and only the direct parent is checked against
		// the two template names.
		String inheritPath = dataEntityType.getInheritPath();
		if (inheritPath != null) {
			dataEntityType = EntityMetadataCache.getDataEntityTypeById(inheritPath);
			if ("msmod_leftrighwfrecordtpl".equals(dataEntityType.getName())
					|| "msmod_leftrtamounttpl".equals(dataEntityType.getName())) {
				return true;
			}
		}
		return false;
	}

	public static MainEntityType getInheritEntity(String entity) {
		// Returns the direct parent entity, or null when the entity inherits from nothing.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entity);
		String inheritPath = dataEntityType.getInheritPath();
		if (inheritPath != null) {
			return EntityMetadataCache.getDataEntityTypeById(inheritPath);
		}
		return null;
	}
}
