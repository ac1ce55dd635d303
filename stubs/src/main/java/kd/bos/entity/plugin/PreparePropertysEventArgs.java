/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): lets a plug-in add the fields it needs loaded.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
