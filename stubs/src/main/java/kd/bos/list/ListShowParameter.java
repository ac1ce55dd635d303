/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the parameters a list of the entity billFormId is opened with
 * (filter, panels, linked pks).
 */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean showFilter = true;
    private boolean showQuickFilter = true;
    private LinkQueryPkIdCollection linkQueryPkIdCollection;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    /**
     * This flag is only stored in this stub and nothing reads it, whereas the platform's list
     * hides its filter panel when it is false.
     */
    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    public LinkQueryPkIdCollection getLinkQueryPkIdCollection() {
        return linkQueryPkIdCollection;
    }

    public void setLinkQueryPkIdCollection(LinkQueryPkIdCollection linkQueryPkIdCollection) {
        this.linkQueryPkIdCollection = linkQueryPkIdCollection;
    }
}
