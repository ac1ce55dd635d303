/*
 * Extension hooks for the manual write-off workbench, covering default filters, extra filter
 * fields, prompt texts, bill filters, entry value adjustment, request parameters and the current
 * write-off field. Only two methods have defaults: the three-argument dealFieldsValueByBiz does
 * nothing, and manualWriteOffField returns null.
 */
package kd.mpscmm.mscommon.writeoff.form.manual;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * 手工核销工作台扩展：工作台表单上配置的插件实现本接口，由工作台插件逐个调用
 */
public interface IWfManualExtService {

    /**
     * 参与方默认查询条件（过滤条件json），未设置查询条件时使用
     */
    String addDefaultPageFilterConditon(IFormView view, String curEntryKey);

    /**
     * 查询条件界面增加的过滤字段
     */
    List<Map<String, Object>> addFilterGrid(String entityNumber);

    /**
     * 主方辅方核销数不一致时的确认提示，%s为核销字段名称
     */
    String wfManualConfirmMessage();

    /**
     * 查询条件缺少组织和日期时的提示
     */
    String wfQueryCheckMessage(String entityName, String entityNumber);

    /**
     * 追加参与方单据的过滤条件，pageData含model、view
     */
    void addBillFilter(String curEntryKey, String entityNumber, List<QFilter> billFilters,
            Map<String, Object> pageData);

    /**
     * 参与方分录数据加载前按业务调整取值
     */
    void dealFieldsValueByBiz(TableValueSetter tableValueSetter, String curEntryKey);

    /**
     * 参与方分录数据加载前按业务调整取值（可读取界面）
     */
    default void dealFieldsValueByBiz(TableValueSetter tableValueSetter, String curEntryKey, IFormView view) {
    }

    /**
     * 核销请求的扩展参数
     */
    void putWfParam(Map<String, Object> params, IFormView view);

    /**
     * 参与方的本次核销数界面字段（替代“主字段_cur后缀”），为空时使用默认字段
     */
    default String manualWriteOffField(Long wfTypeId, String suffix) {
        return null;
    }
}
