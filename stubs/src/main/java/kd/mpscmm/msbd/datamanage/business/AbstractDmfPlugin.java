/*
 * Stand-in for the outside module kd.mpscmm.msbd (data management framework): base of an inspection plug-in.
 * inspect(entity, filters) does the framework's part: asks the plug-in for its fields (onPreparePropertys), reads
 * the entity's rows with them and hands them to exeInspectUnitExtPlugin, returning the errors found.
 */
package kd.mpscmm.msbd.datamanage.business;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;

public abstract class AbstractDmfPlugin implements Serializable {

    private static final long serialVersionUID = 1L;

    private final InspectOptionInfo inspectOptionInfo = new InspectOptionInfo();

    public List<OperateErrorInfo> inspect(String entityNumber, QFilter[] filters) {
        PreparePropertysEventArgs e = new PreparePropertysEventArgs();
        onPreparePropertys(e);
        String fields = e.getFieldKeys().isEmpty() ? "id" : String.join(",", e.getFieldKeys());
        try (DataSet rows = QueryServiceHelper.queryDataSet(getClass().getName(), entityNumber, fields, filters, null)) {
            return exeInspectUnitExtPlugin(rows);
        }
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public InspectOptionInfo getInspectOptionInfo() {
        return inspectOptionInfo;
    }

    /** 基类不做检查，由插件追加检查结果 */
    public List<OperateErrorInfo> exeInspectUnitExtPlugin(DataSet args) {
        return new ArrayList<>(16);
    }

    protected OperateErrorInfo getExpMsg(String title, String message, String billId, String entryId, String billNo) {
        return new OperateErrorInfo(title, ErrorLevel.Error, billId, billNo + ": " + message + " (" + entryId + ")");
    }
}
