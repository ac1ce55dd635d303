/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the filter panel of a form over the entity set by
 * setBillFormId; a search (FormView.search) raises click(SearchClickEvent) on the registered listeners. The panel
 * keeps the filter of the last search as its current filter (empty before any search).
 */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;

public class FilterContainer extends Container {

    private LocaleString title;
    private String billFormId;
    private final List<SearchClickListener> listeners = new ArrayList<>();
    private ListFilterParameter filterParameter = new ListFilterParameter();
    private List<QFilter> fastQFilters = new ArrayList<>();

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void addSearchClickListener(SearchClickListener listener) {
        listeners.add(listener);
    }

    /** 用户点击搜索：过滤条件与快速过滤条件交给监听者。 */
    public void search(List<QFilter> filters, List<QFilter> fastFilters) {
        filterParameter = new ListFilterParameter();
        filterParameter.setQFilters(new ArrayList<>(filters));
        fastQFilters = new ArrayList<>(fastFilters);
        SearchClickEvent e = new SearchClickEvent(this, getFilterParameter(), getFastQFilters());
        for (SearchClickListener l : new ArrayList<>(listeners)) {
            l.click(e);
        }
    }

    /** 当前过滤条件（最近一次搜索的）。 */
    public ListFilterParameter getFilterParameter() {
        ListFilterParameter p = new ListFilterParameter();
        p.setQFilters(new ArrayList<>(filterParameter.getQFilters()));
        return p;
    }

    /** 当前快速过滤条件。 */
    public List<QFilter> getFastQFilters() {
        return new ArrayList<>(fastQFilters);
    }
}
