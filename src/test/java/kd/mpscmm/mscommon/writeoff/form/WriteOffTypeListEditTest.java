/*
 * Checks the trackwfdatabase operation of the write-off type list. For the selected type, it opens
 * botp_lookuptracker in list mode with a linknodes parameter holding a Base64-encoded,
 * Java-serialized list of BFRowLinkDownNode. The test decodes that list and maps each BFRowId to
 * "entity#billId" through the table definitions. The expected tree is one root node for the type,
 * whose children are exactly the scheme, match rule and record field group saved for it.
 */
package kd.mpscmm.mscommon.writeoff.form;

import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.basedata;
import static kd.mpscmm.mscommon.writeoff.example.WriteOffSample.save;
import static kd.mpscmm.mscommon.writeoff.form.FormTestData.config;
import static kd.mpscmm.mscommon.writeoff.form.FormTestData.lastShown;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.form.FormHost;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

/**
 * 核销类别列表：追踪所选核销类别的配置资料，在关联查询中按核销类别分组显示。
 */
class WriteOffTypeListEditTest {

    /**
     * A second type with its own scheme is saved but not selected, so that scheme must stay out of
     * the tree. The record field group points at the type through wftype, while the other two
     * configs use writeofftype.
     */
    @Test
    void traceOpensLookupTrackerWithConfigRecords() throws Exception {
        long typeId = save(basedata("msmod_writeofftype")).getLong("id");
        long schemeId = config("msmod_scheme", "writeofftype", typeId);
        long ruleId = config("msmod_matchrule", "writeofftype", typeId);
        long groupId = config("msmod_recordfieldgroup", "wftype", typeId);
        config("msmod_scheme", "writeofftype", save(basedata("msmod_writeofftype")).getLong("id"));
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("msmod_writeofftype");
        FormView view = FormHost.open(list);

        view.selectListRows(typeId);
        view.invokeOperation("trackwfdatabase");

        FormShowParameter tracker = lastShown(view);
        assertEquals("botp_lookuptracker", tracker.getFormId());
        assertEquals("true", tracker.getCustomParam("lookuptracker_use_list"));
        FormHost.open(tracker, view);
        String base64 = tracker.getCustomParam("linknodes");
        @SuppressWarnings("unchecked")
        List<BFRowLinkDownNode> nodes = (List<BFRowLinkDownNode>) new ObjectInputStream(
            new ByteArrayInputStream(Base64.getDecoder().decode(base64))).readObject();
        // A single root node, since only the selected type is traced.
        assertEquals(1, nodes.size());
        assertEquals("msmod_writeofftype#" + typeId, key(nodes.get(0).getRowId()));
        Set<String> records = new HashSet<>();
        // The children of the root are the keys of getTNodes, turned into the same entity#id form
        // as the expected set.
        for (BFRowId rowId : nodes.get(0).getTNodes().keySet()) {
            records.add(key(rowId));
        }
        assertEquals(Set.of("msmod_scheme#" + schemeId, "msmod_matchrule#" + ruleId,
            "msmod_recordfieldgroup#" + groupId), records);
    }

    /**
     * Builds keys such as msmod_scheme#id by looking up the entity number behind the row's table
     * id and appending the bill id.
     */
    private static String key(BFRowId rowId) {
        return ConvertMetaServiceHelper.loadTableDefine(rowId.getTableId()).getEntityNumber() + "#" + rowId.getBillId();
    }
}
