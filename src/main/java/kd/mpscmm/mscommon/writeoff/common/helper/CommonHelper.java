/*
 * Small shared write-off utilities. They derive a string key from a bill's primary key, make sure
 * the request context has a user id, hand extension parameters to write-off plugins, and build
 * QFilters that match every row or no row.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * 核销中常用的方法
 *
 */
public class CommonHelper {

    /**
     * 从业务单据中获取业务单据唯一标识
     *
     * @param wfBillObject
     */
    public static String getWfBillKey(DynamicObject wfBillObject) {
        // A null bill gives a null key; otherwise the primary key is turned into a string with
        // String.valueOf.
        return wfBillObject == null ? null : String.valueOf(wfBillObject.getPkValue());
    }

    public static void setUserId(){
        RequestContext requestContext = RequestContext.get();
        // A user id is set only when the current request context has none, so an existing id is
        // never replaced.
        if (requestContext.getUserId() == null){
            requestContext.setUserId("1");
        }
    }

    /**
     * 设置扩展属性
     * @param typeConfig 核销类型配置信息
     * @param plugin 各个wf的插件
     */
    @Deprecated
    public static void setExtParam(WriteOffTypeConfig typeConfig, IWriteOffBasePlugin plugin){
        // The plugin's current map is captured before setMap replaces it, then its entries are
        // merged into the config's parameters. Equal keys take the plugin's old values.
        Map<String,Object> map = plugin.getMap();
        plugin.setMap(typeConfig.getWfExtParams());
        typeConfig.getWfExtParams().putAll(map);
    }

    /**
     * 设置扩展属性
     * @param plugin 各个wf的插件
     */
    public static void setExtParam(IWriteOffBasePlugin plugin, Map<String,Object> wfExtParams){
        plugin.setMap(wfExtParams);
    }

    /**
     * 获取全查过滤器
     * @return 过滤器
     */
    public static QFilter getAllFilter(){
        // The condition 1 = 1 holds for every row.
        return new QFilter("1", "=", 1);
    }

    /**
     * 获取全不查过滤器
     * @return 过滤器
     */
    public static QFilter getEmptyFilter(){
        // The condition 1 != 1 holds for no row.
        return new QFilter("1", "!=", 1);
    }
}
