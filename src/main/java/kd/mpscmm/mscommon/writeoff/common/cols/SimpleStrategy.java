/*
 * Narrows the default strategy by rejecting entries whose class is exactly LinkEntryType. It also
 * returns empty, non-null column sets, so fillBaseDataTree adds no sub-field children under base
 * data nodes.
 */
package kd.mpscmm.mscommon.writeoff.common.cols;

import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.property.BasedataProp;

public class SimpleStrategy extends DefaultSelectStrategy {

    /**
     * 禁用
     */
    @Override
    public boolean filterEntryPro(EntryType pro) {
        // The check is an exact class comparison, so subclasses of LinkEntryType still pass.
        if (pro.getClass().equals(LinkEntryType.class))
        {
            return false;
        }
        return true;
    }

    /**
     * 禁用
     */
    @Override
    public Set<String> getNeedColsOfBaseData(String baseDataNo) {
        return new HashSet<>();
    }

    /**
     * 禁用
     */
    @Override
    public Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {
        return new HashSet<>();
    }

}
