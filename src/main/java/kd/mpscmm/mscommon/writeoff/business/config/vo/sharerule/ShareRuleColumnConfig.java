package kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule;

/**
 * 分摊规则字段配置
 */
public class ShareRuleColumnConfig {

}
