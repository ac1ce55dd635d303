/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the open style of a shown form; the host records it with the
 * show parameter.
 */
package kd.bos.form;

public class OpenStyle {

    private ShowType showType = ShowType.MainNewTabPage;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
