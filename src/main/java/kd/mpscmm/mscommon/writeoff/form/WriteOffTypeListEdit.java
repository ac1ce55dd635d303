/*
 * List plugin that, for the "trackwfdatabase" operation, builds a link-tracking tree from each
 * successfully processed type record to the records of six entities that reference it. It then
 * opens "botp_lookuptracker" in a new tab with the serialized nodes. getTypeToDatas loads the
 * referencing records of one entity and groups their nodes by the referenced type id. createNode
 * builds row-id nodes, using a per-instance cache of table ids.
 */
package kd.mpscmm.mscommon.writeoff.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.lang.NounLang;

/**
 * @Description
 * 几乎所有的类型都引用了单据类型，可以通过这个来追踪数据
 */
public class WriteOffTypeListEdit extends AbstractListPlugin {

    /**
     * Maps entity name to table id. createNode fills it lazily, so each entity's table definition
     * is loaded once per plugin instance.
     */
    private Map<String, Long> entityToTableId = new HashMap<>(16);


    /**
     * Each pair gives an entity and the field in it that references the type. Adding a pair adds
     * that entity to the tracking tree.
     */
    private static final String[][] DATA_INFO = {{"msmod_scheme", "writeofftype"},
        {"msmod_matchrule", "writeofftype"},
        {"msmod_rewriterule", "writeofftype"},
        {"msmod_sharerule", "writeofftype"},
        {"msmod_schemeset", "writeofftype"},
        {"msmod_recordfieldgroup", "wftype"}};

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);


        if ("trackwfdatabase".equals(e.getOperateKey())) {
            trackWfDataBase(e);
        }


    }

    /**
     * 显示追踪数据
     */
    private void trackWfDataBase(AfterDoOperationEventArgs e) {

        // Only the primary keys the operation succeeded on are tracked.
        List<Object> wfTypeIds = e.getOperationResult().getSuccessPkIds();

        // Holds one map per DATA_INFO pair, in the same order, each keyed by type id.
        List<Map<Long, List<BFRowLinkDownNode>>> trackDatas = new ArrayList<>(16);
        // 这里用列举的方式， 没有显示的子单据显示时就不需要引用
        for (String[] dataInfo : DATA_INFO) {
            Map<Long, List<BFRowLinkDownNode>> typeToData = this.getTypeToDatas(wfTypeIds, dataInfo[0], dataInfo[1]);
            trackDatas.add(typeToData);
        }

        List<BFRowLinkDownNode> nodes = new ArrayList<>(16);
        for (Object wftypeId : wfTypeIds) {
            // Each id is cast to Long, so the operation's primary keys must be Long values.
            BFRowLinkDownNode wftypeNode = this.createNode("msmod_writeofftype", (Long) wftypeId);
            Map<BFRowId, BFRowLinkDownNode> targetNodes = new HashMap<>(16);
            wftypeNode.setTNodes(targetNodes);
            for (Map<Long, List<BFRowLinkDownNode>> trackDataMap : trackDatas) {
                // The lookup uses the raw id object, while the maps are keyed by getLong values,
                // so the two match only when the id is a Long; a type with no references is
                // skipped.
                List<BFRowLinkDownNode> datanodes = trackDataMap.get(wftypeId);
                if (datanodes == null) {
                    continue;
                }
                for (BFRowLinkDownNode datanode : datanodes) {
                    // Children are keyed by row id, so a duplicate row id overwrites the earlier
                    // node.
                    targetNodes.put(datanode.getRowId(), datanode);
                }
            }
            nodes.add(wftypeNode);
        }


        FormShowParameter showParameter = new FormShowParameter();
        // The flag is passed as the string "true", not as a boolean.
        showParameter.getCustomParams().put("lookuptracker_use_list", String.valueOf(true));
        showParameter.setFormId("botp_lookuptracker");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The whole node list is serialized to a Base64 string under "linknodes".
        String linkNodesJson = SerializationUtils.serializeToBase64(nodes);
        showParameter.getCustomParams().put("linknodes", linkNodesJson);
        showParameter.setCaption(NounLang.trackWFBaseData());
        this.getView().showForm(showParameter);
    }

    public BFRowLinkDownNode createNode(String entity, Long pkId) {
        Long tableId = this.entityToTableId.get(entity);
        if (tableId == null) {
            TableDefine wftTableDefine = EntityMetadataCache.loadTableDefine(entity, entity);
            tableId = wftTableDefine.getTableId();
            this.entityToTableId.put(entity, tableId);
        }

        // The same table id and primary key fill both pairs of the row id.
        BFRowId bfRowId = new BFRowId(tableId, pkId, tableId, pkId);

        return new BFRowLinkDownNode(bfRowId);
    }


    private Map<Long, List<BFRowLinkDownNode>> getTypeToDatas(Collection<Object> writeTypeIds,
                                                              String dataEntity,
                                                              String writeOffKey) {
        // 一条单据对应一个单据类型
        Map<Object, DynamicObject> wfBaseDatas
            = BusinessDataServiceHelper.loadFromCache(dataEntity, new QFilter(writeOffKey, "in", writeTypeIds).toArray());
        Map<Long, List<BFRowLinkDownNode>> typeToNodes = new HashMap<>(16);

        for (DynamicObject wfBaseData : wfBaseDatas.values()) {
            DynamicObject wfTypeObj = wfBaseData.getDynamicObject(writeOffKey);
            // Records whose reference field is empty are left out of the tree.
            if (wfTypeObj != null) {
                // The cache key is the loaded record's runtime entity name, which may differ from
                // the DATA_INFO name.
                BFRowLinkDownNode node = this.createNode(wfBaseData.getDataEntityType().getName(), wfBaseData.getLong("id"));
                MapUtils.mapGetListValue(typeToNodes, wfTypeObj.getLong("id")).add(node);
            }
        }

        return typeToNodes;
    }


}
