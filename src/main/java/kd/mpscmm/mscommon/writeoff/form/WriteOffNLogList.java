/*
 * A list plugin for write-off logs (msmod_wf_nlog) that sorts the newest entries first. On the
 * againwf operation it retries one failed log: it validates the log, reruns
 * WriteOffService.startWriteOff in its own transaction, clears the log's error type, then
 * refreshes the list.
 */
package kd.mpscmm.mscommon.writeoff.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核销日志列表插件
 * 
 *
 */
public class WriteOffNLogList extends AbstractListPlugin {
	
	/**
	 * Blanks the error type of a single log. Because startAgainWriteOff requires a non-empty error
	 * type, a log cleared here cannot be retried again.
	 */
	private static final String sql = "update t_msmod_wfnlog set ferrortype = '' where fid = ? ";
	
	@Override
	public void setFilter(SetFilterEvent e) {
		e.setOrderBy("createdate desc ");
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String key = ((AbstractOperate) args.getSource()).getOperateKey();
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// Selected keys are read for every operation, but only againwf uses them.
		Object[] pks = selectedRows.getPrimaryKeyValues();
		switch (key) {
			case "againwf" :
				this.startAgainWriteOff(pks);
				break;
			default :
				break;
		}
		
	}
	
	private void startAgainWriteOff(Object[] pks) {
		// 是否是流程核销的才能核销
		// 核销失败的、核销失败类型不为空才能让核销
		// 只有一条数据才能核销
		if (pks == null || pks.length != 1) {
			// Rejects both an empty selection and a multi-row selection.
			throw new KDBizException(
					ResManager.loadKDString("不支持批量重试核销，请选择一行数据。", "WriteOffNLogList_1", "mpscmm-mscommon-writeoff"));
		}
		DBRoute scmRoute = new DBRoute("scm");
		QFilter qFilter = new QFilter("id", "in", pks);
		DynamicObject wfNlog = QueryServiceHelper.queryOne("msmod_wf_nlog",
				"id,srcbillentity,srcbillno,srcbillno_tag,srcbillid_tag,operate,errortype,wfmode",
				qFilter.toArray());
		if (wfNlog == null) {
			return;
		}
		String srcBillEntity = wfNlog.getString("srcbillentity");
		String billId = wfNlog.getString("srcbillid_tag");
		String operate = wfNlog.getString("operate");
		String errortype = wfNlog.getString("errortype");
		String wfmode = wfNlog.getString("wfmode");
		Object logId = wfNlog.get("id");
		// Only logs whose wfmode is "F" may be retried.
		if (!"F".equals(wfmode)) {
			throw new KDBizException(
					ResManager.loadKDString("核销方式为流程核销才允许重试核销。", "WriteOffNLogList_0", "mpscmm-mscommon-writeoff"));
		}
		if (StringUtils.isEmpty(errortype)) {
			throw new KDBizException(
					ResManager.loadKDString("核销失败类型为空，不允许重试核销。", "WriteOffNLogList_2", "mpscmm-mscommon-writeoff"));
		}
		// srcbillid_tag is a comma-separated id list, so "101,102" becomes [101, 102]. A
		// non-numeric part throws NumberFormatException before any write-off starts.
		String[] ids = billId.split(",");
		List<Object> idList = new ArrayList<>(16);
		for (String id : ids) {
			idList.add(Long.valueOf(id));
		}
		
		// requiresNew runs the service in a fresh transaction. On an exception the transaction is
		// marked for rollback and the exception rethrown, so the error type stays set and no
		// refresh happens.
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "WriteOffService",
						"startWriteOff", new Object[] {idList, srcBillEntity, operate});
			} catch (Exception e1) {
				txHandle.markRollback();
				throw e1;
			}
		}
		
		// The update runs only after the service returned without error. It goes through the scm
		// route by direct SQL.
		DB.execute(scmRoute, sql, new Object[] {logId});
		this.getView().invokeOperation("refresh");
		
	}
	
}
