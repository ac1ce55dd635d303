/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a drop-down field with its items.
 */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {

    public ComboProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }

    private List<ValueMapItem> comboItems = new ArrayList<>(16);

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    @Override
    public String getFilterControlType() {
        return "enum";
    }
}
