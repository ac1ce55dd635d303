/*
 * Column selection that hides assistant properties and any property whose name is in an exclusion
 * set. Because it extends SimpleStrategy, base data nodes get no sub-field children and link
 * entries are rejected.
 */
package kd.mpscmm.mscommon.writeoff.common.cols;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.AssistantProp;

public class ExcludeFieldStrategy extends SimpleStrategy {

    private Set<String> excludFields = new HashSet<String>(16);

    public ExcludeFieldStrategy() {

    }

    public ExcludeFieldStrategy(Collection<String> excludes) {
        addExcludFields(excludes);
    }

    /**
     * The collection must not be null. For a dotted entry such as "entry.material", both
     * "material" and the full string are stored. filterPro compares only getName(), so it is the
     * last segment that actually matches.
     */
    public final void addExcludFields(Collection<String> excludFields) {
        for (String excludField : excludFields)
        {
            if (StringUtils.isNotEmpty(excludField))
            {
                String[] split = excludField.split("\\.");
                if (split.length > 1)
                {
                    this.excludFields.add(split[split.length - 1]);
                }
            }
        }
        this.excludFields.addAll(excludFields);
    }

    @Override
    public boolean filterPro(IDataEntityProperty pro) {
        // Assistant properties are always excluded, whatever the exclusion set holds.
        if (pro instanceof AssistantProp)
        {
            return false;
        }
        String proName = pro.getName();
        boolean isMatch = true;
        if (excludFields.contains(proName))
        {
            isMatch = false;
        }
        return isMatch;
    }
}
