/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a filter as the filter grid saves it: rows of
 * (leftBracket, fieldName, compareType, value list, rightBracket, logic to the next row). JSON shape:
 * {"filterRow":[{"leftBracket":"(","fieldName":"billstatus","compareType":"=","value":[{"value":"C"}],
 *   "rightBracket":"","logic":"and"}]}. compareType: = != <> > >= < <= in, not in, like, not like, llike
 * (starts with), rlike (ends with), is null, is not null, currentuser; logic: and | or (also 0 | 1).
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }
}
