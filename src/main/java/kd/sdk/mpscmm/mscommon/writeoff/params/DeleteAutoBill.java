/*
 * Collects the generated bills to delete during un-write-off, keeping at most one entry per bill
 * id.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import java.util.ArrayList;
import java.util.List;

/**
 * 反核销时收集的需删除的自动生成单据
 */
public class DeleteAutoBill {

    private final List<AutoBillConf> autoBillConfigs = new ArrayList<>(16);

    /**
     * 登记一张待删除的自动生成单据，同一单据只登记一次
     */
    public void add(String billType, Long wfTypeId, Long id) {
        // Ids are compared across all bill types, so id 7 registered for one type blocks id 7 for
        // any other type; a null id is ignored.
        if (id == null || getAllAutoBilId().contains(id)) {
            return;
        }
        autoBillConfigs.add(new AutoBillConf(billType, wfTypeId, id));
    }

    public List<AutoBillConf> getAutoBillConfigs() {
        return autoBillConfigs;
    }

    /**
     * 已登记的全部自动单据id
     */
    public List<Long> getAllAutoBilId() {
        // Builds a new list in registration order on each call, so changing it leaves the
        // registered configs untouched.
        List<Long> ids = new ArrayList<>(autoBillConfigs.size());
        for (AutoBillConf conf : autoBillConfigs) {
            ids.add(conf.getId());
        }
        return ids;
    }
}
