/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): BOTP row links. ConvertServiceHelper.push records a link from
 * each source row to the target row made from it (kept for the life of the JVM); the trackers answer from them
 * with trees: link-up nodes are the asked rows with their source rows (recursively up), link-down nodes the asked
 * rows with their target rows (recursively down). Asked rows: of the entity's table for entryKey (the head when
 * empty), by bill ids and/or row ids; the 3-argument forms take bill ids when entryKey is empty, else row ids.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;

public class BFTrackerServiceHelper {

    /** 关联记录：{源行, 目标行} */
    private static final List<BFRowId[]> LINKS = Collections.synchronizedList(new ArrayList<>());

    public static void addLink(BFRowId source, BFRowId target) {
        LINKS.add(new BFRowId[] {source, target});
    }

    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityNumber, String entryKey, Long[] ids) {
        boolean head = entryKey == null || entryKey.isEmpty();
        return loadLinkUpNodes(entityNumber, entryKey, head ? ids : null, head ? null : ids, null);
    }

    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds,
            List<String> srcEntities) {
        List<BFRowLinkUpNode> nodes = new ArrayList<>();
        for (BFRowId row : rows(entityNumber, entryKey, billIds, entryIds, 1)) {
            BFRowLinkUpNode node = upNode(row);
            node.getSNodes().values().removeIf(n -> !entityIn(n.getRowId(), srcEntities));
            if (!node.getSNodes().isEmpty()) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    public static List<BFRowLinkDownNode> loadLinkDownNodes(String entityNumber, String entryKey, Long[] entryIds) {
        boolean head = entryKey == null || entryKey.isEmpty();
        return loadLinkDownNodes(entityNumber, entryKey, head ? entryIds : null, head ? null : entryIds, null);
    }

    public static List<BFRowLinkDownNode> loadLinkDownNodes(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds,
            List<String> targetEntities) {
        List<BFRowLinkDownNode> nodes = new ArrayList<>();
        for (BFRowId row : rows(entityNumber, entryKey, billIds, entryIds, 0)) {
            BFRowLinkDownNode node = downNode(row);
            node.getTNodes().values().removeIf(n -> !entityIn(n.getRowId(), targetEntities));
            if (!node.getTNodes().isEmpty()) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    /** side 0: 作为源的行；1: 作为目标的行 */
    private static List<BFRowId> rows(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds, int side) {
        Long mainTable = ConvertMetaServiceHelper.loadTableDefine(entityNumber, entityNumber).getTableId();
        Long table = entryKey == null || entryKey.isEmpty() ? null
                : ConvertMetaServiceHelper.loadTableDefine(entityNumber, entryKey).getTableId();
        Map<BFRowId, BFRowId> found = new LinkedHashMap<>();
        synchronized (LINKS) {
            for (BFRowId[] link : LINKS) {
                BFRowId r = link[side];
                if (r.getMainTableId().equals(mainTable) && (table == null || table.equals(r.getTableId()))
                        && (billIds == null || billIds.length == 0 || Arrays.asList(billIds).contains(r.getBillId()))
                        && (entryIds == null || entryIds.length == 0 || Arrays.asList(entryIds).contains(r.getEntryId()))) {
                    found.put(r, r);
                }
            }
        }
        return new ArrayList<>(found.keySet());
    }

    private static BFRowLinkUpNode upNode(BFRowId row) {
        BFRowLinkUpNode node = new BFRowLinkUpNode(row);
        for (BFRowId[] link : snapshot()) {
            if (link[1].equals(row)) {
                node.getSNodes().put(link[0], upNode(link[0]));
            }
        }
        return node;
    }

    private static BFRowLinkDownNode downNode(BFRowId row) {
        BFRowLinkDownNode node = new BFRowLinkDownNode(row);
        for (BFRowId[] link : snapshot()) {
            if (link[0].equals(row)) {
                node.getTNodes().put(link[1], downNode(link[1]));
            }
        }
        return node;
    }

    private static List<BFRowId[]> snapshot() {
        synchronized (LINKS) {
            return new ArrayList<>(LINKS);
        }
    }

    private static boolean entityIn(BFRowId row, List<String> entities) {
        if (entities == null) {
            return true;
        }
        TableDefine t = ConvertMetaServiceHelper.loadTableDefine(row.getMainTableId());
        return t != null && entities.contains(t.getEntityNumber());
    }
}
