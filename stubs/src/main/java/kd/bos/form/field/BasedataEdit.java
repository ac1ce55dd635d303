/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the edit control of a base-data field. Opening its F7 list
 * (FormView.selectF7) or the record behind it (FormView.viewF7Detail) first asks the registered listeners.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private final List<BeforeF7ViewDetailListener> viewListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public void addBeforeF7ViewDetailListener(BeforeF7ViewDetailListener listener) {
        viewListeners.add(listener);
    }

    /** 打开 F7 列表前：返回列表参数（监听者可加过滤），被取消时返回 null。 */
    public ListShowParameter beforeF7Select(int row) {
        IDataEntityProperty prop = getModel().getProperty(key);
        ListShowParameter p = new ListShowParameter();
        if (prop instanceof BasedataProp) {
            p.setBillFormId(((BasedataProp) prop).getBaseEntityId());
        }
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, prop, p, row);
        for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(e);
            if (e.isCancel()) {
                return null;
            }
        }
        return p;
    }

    /** 查看资料详情前：被监听者取消时返回 false。 */
    public boolean beforeF7ViewDetail(Object pkId) {
        BeforeF7ViewDetailEvent e = new BeforeF7ViewDetailEvent(this, pkId);
        for (BeforeF7ViewDetailListener l : new ArrayList<>(viewListeners)) {
            l.beforeF7ViewDetail(e);
        }
        return !e.isCancel();
    }
}
