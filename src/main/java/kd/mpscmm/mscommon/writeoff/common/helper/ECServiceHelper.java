package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.List;

import kd.bos.context.KdtxRequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

public class ECServiceHelper
{

    private static final Log logger = LogFactory.getLog(ECServiceHelper.class);

    /**
     * DB route key used by every overload that takes no dbRoute.
     */
    private static final String DB_ROUTE_KEY = "scm";

    /**
     * execute
     * @param scenesCode
     * @param branchScenesCode
     * @param cloudId
     * @param appId
     * @param serviceName
     * @param param
     * @throws KDException
     */
    public static void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String serviceName, Param param)
            throws KDException
    {
        execute(scenesCode, branchScenesCode, cloudId, appId, DB_ROUTE_KEY, serviceName, param);
    }

    /**
     * 
     * @param scenesCode
     * @param branchScenesCode
     * @param cloudId
     * @param appId
     * @param serviceName
     * @param businessInfo
     * @param param
     * @param bizId
     * @throws Exception
     */
    public static void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String serviceName,
            List<String> businessInfo, String bizId, Param param)
            throws Exception
    {
        // Here bizId comes before param, but the dbRoute overload it forwards to takes param
        // before bizId. Keep both orders in mind when adding or swapping arguments.
        execute(scenesCode, branchScenesCode, cloudId, appId, DB_ROUTE_KEY, serviceName, businessInfo, param, bizId, true);
    }

    /**
     * 
     * @param scenesCode
     * @param branchScenesCode
     * @param cloudId
     * @param appId
     * @param serviceName
     * @param businessInfo
     * @param param
     * @param bizId
     * @param isAysnc
     * @throws Exception
     */
    public static void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String serviceName,
            List<String> businessInfo, String bizId, Param param, boolean isAysnc)
            throws Exception
    {
        execute(scenesCode, branchScenesCode, cloudId, appId, DB_ROUTE_KEY, serviceName, businessInfo, param, bizId, isAysnc);
    }

    /**
     * execute
     * @param scenesCode
     * @param branchScenesCode
     * @param cloudId
     * @param appId
     * @param dbRoute
     * @param serviceName
     * @param param
     * @throws KDException
     */
    public static void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String dbRoute, String serviceName,
            Param param)
            throws KDException
    {
        // bizId is null and async is true.
        execute(scenesCode, branchScenesCode, cloudId, appId, dbRoute, serviceName, param, null, true);
    }

    /**
     * execute(specify the default scm db)
     * @param scenesCode
     * @param branchScenesCode
     * @param cloudId
     * @param appId
     * @param serviceName
     * @param param
     * @param bizId
     * @throws KDException
     */
    public static void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String serviceName, Param param,
            String bizId)
            throws KDException
    {
        execute(scenesCode, branchScenesCode, cloudId, appId, DB_ROUTE_KEY, serviceName, param, bizId, true);
    }

    /**
     * execute
     * @param scenesCode
     * @param branchScenesCode
     * @param cloudId
     * @param appId
     * @param dbRoute
     * @param serviceName
     * @param param
     * @param bizId
     * @throws KDException
     */
    public static void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String dbRoute, String serviceName,
            Param param, String bizId)
            throws KDException
    {
        execute(scenesCode, branchScenesCode, cloudId, appId, dbRoute, serviceName, param, bizId, true);
    }

    /**
     * execute(businessInfo-specify the businessType: ECServiceHelperExt in default;)
     * @param scenesCode
     * @param branchScenesCode
     * @param cloudId
     * @param appId
     * @param dbRoute
     * @param serviceName
     * @param businessInfo
     * @param param
     * @param bizId
     * @throws Exception
     */
    public static void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String dbRoute, String serviceName,
            List<String> businessInfo, Param param, String bizId)
            throws Exception
    {
        execute(scenesCode, branchScenesCode, cloudId, appId, dbRoute, serviceName, businessInfo, param, bizId, true);
    }

    /**
     * execute
     * @param scenesCode
     * @param branchScenesCode
     * @param cloudId
     * @param appId
     * @param dbRoute
     * @param serviceName
     * @param businessInfo
     * @param param
     * @param bizId
     * @param isAysnc
     * @throws KDException
     */
    public static void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String dbRoute, String serviceName,
            List<String> businessInfo, Param param, String bizId, boolean isAysnc)
            throws KDException
    {
        // Registration is allowed only inside an open transaction. Outside one this throws a
        // RuntimeException before any session call is made.
        if (!TX.inTX())
        {
            throw new RuntimeException(ResManager.loadKDString("最终一致性服务必须在事务内注册", "ECServiceHelper_1", "bos-kdtx-sdk"));
        }

        // A new global session is begun only when the current request context reports itself
        // committed, so scenesCode and dbRoute take effect only on this path. Otherwise they are
        // ignored and register is called directly.
        if (KdtxRequestContext.get().isCommitted())
        {
            logger.info("执行ECServiceHelper.execute.begin,xid:" + KdtxRequestContext.get().getXid());
            ECGlobalSession.begin(scenesCode, DBRoute.of(dbRoute));
        }

        // Steps keep this order: begin (when needed), register, then business type and info, then
        // the async flag.
        ECGlobalSession.register(cloudId, appId, serviceName, param, branchScenesCode, bizId);

        // A null or empty businessInfo leaves business type and info unset. Any non-empty list
        // sets the type to "ECServiceHelperExt".
        if (!CollectionUtils.isEmpty(businessInfo))
        {
            ECGlobalSession.setBusinessType("ECServiceHelperExt");
            ECGlobalSession.setBusinessInfo(businessInfo);
        }

        // Set on every call, including the default true supplied by overloads that take no flag.
        ECGlobalSession.setAsync(isAysnc);
    }

    /**
     * execute
     * @param scenesCode
     * @param branchScenesCode
     * @param cloudId
     * @param appId
     * @param dbRoute
     * @param serviceName
     * @param param
     * @param bizId
     * @param isAysnc
     * @throws KDException
     */
    public static void execute(String scenesCode, String branchScenesCode, String cloudId, String appId, String dbRoute, String serviceName,
            Param param, String bizId, boolean isAysnc)
            throws KDException
    {
        // Passes null businessInfo, so this path never sets a business type.
        execute(scenesCode, branchScenesCode, cloudId, appId, dbRoute, serviceName, null, param, bizId, isAysnc);
    }
}
