/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): reads the in-process KDTX log and retries failed branches
 * (see ECGlobalSession).
 */
package kd.bos.kdtx.sdk.api;

import java.util.List;

import kd.bos.kdtx.common.entity.TxLogInfo;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;

public class KdtxBusinessHelper {

    public static void manuallyRetry(String scenesCode, String businessId) {
        ECGlobalSession.retry(scenesCode, businessId);
    }

    public static List<TxLogInfo> queryTxLogInfo(String scenesCode, String businessId) {
        return ECGlobalSession.queryLogs(scenesCode, businessId);
    }
}
