/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): KDTX eventual-consistency transactions, run in-process.
 * begin(scenesCode, route) opens a global transaction (xid in KdtxRequestContext) inside the current database
 * transaction (TX); register(cloud, app, service, param, branchScenesCode, bizId) adds a branch; the param is
 * copied by Java serialization at registration. When that TX commits, the branches run in registration order,
 * each in its own TX.requiresNew(); on rollback they are dropped. Branch service: the class registered in
 * kdservices.properties as cloud/app/ServiceName=impl.Class (as for DispatchServiceHelper), created with its
 * no-arg constructor; its public method execute(P) is called, P being the Param (sub)class registered. An
 * exception fails the branch: it and the branches after it wait for KdtxBusinessHelper.manuallyRetry(scenes,
 * businessId). Async and sync sessions both run at commit in the committing thread; a failure is logged, never
 * thrown to the committer. Every step is kept in the transaction log (KdtxBusinessHelper.queryTxLogInfo), found by
 * the branches' bizId or the session's business info.
 */
package kd.bos.kdtx.sdk.session.ec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.TriggerType;
import kd.bos.kdtx.common.constant.TxOperationResult;
import kd.bos.kdtx.common.entity.TxLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class ECGlobalSession {

    private static final Log logger = LogFactory.getLog(ECGlobalSession.class);

    private static final List<ECGlobalSession> SESSIONS = Collections.synchronizedList(new ArrayList<>());

    private static final ThreadLocal<ECGlobalSession> CURRENT = new ThreadLocal<>();

    private final String xid = UUID.randomUUID().toString();

    private final String scenesCode;

    private final List<Branch> branches = new ArrayList<>();

    private final List<TxLogInfo> logs = new ArrayList<>();

    private List<String> businessInfo = new ArrayList<>();

    private String businessType;

    private boolean async = true;

    private int next;

    private ECGlobalSession(String scenesCode) {
        this.scenesCode = scenesCode;
    }

    public static void begin(String scenesCode, DBRoute route) {
        if (!TX.inTX()) {
            throw new KDException("KDTX global transaction " + scenesCode + " must begin inside a transaction");
        }
        ECGlobalSession session = new ECGlobalSession(scenesCode);
        session.logs.add(new TxLogInfo(scenesCode, ActionType.BEGIN.getValue(), null, TriggerType.AUTO.getValue(),
                TxOperationResult.SUCCESS.getValue()));
        CURRENT.set(session);
        KdtxRequestContext.get().setXid(session.xid);
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onEnded(boolean rollbacked) {
                CURRENT.remove();
                KdtxRequestContext.get().setXid(null);
                if (!rollbacked) {
                    SESSIONS.add(session);
                    session.run(TriggerType.AUTO);
                }
            }
        });
    }

    public static void register(String cloudId, String appId, String serviceName, Param param, String branchScenesCode, String bizId) {
        current().branches.add(new Branch(cloudId, appId, serviceName, copy(param), branchScenesCode, bizId));
    }

    public static void setAsync(boolean async) {
        current().async = async;
    }

    public static void setBusinessType(String type) {
        current().businessType = type;
    }

    public static void setBusinessInfo(List<String> info) {
        current().businessInfo = new ArrayList<>(info);
    }

    /** 按场景和业务标识查询事务日志 */
    public static List<TxLogInfo> queryLogs(String scenesCode, String businessId) {
        List<TxLogInfo> result = new ArrayList<>();
        for (ECGlobalSession s : sessions(scenesCode, businessId)) {
            result.addAll(s.logs);
        }
        return result;
    }

    /** 从失败的分支起重新执行 */
    public static void retry(String scenesCode, String businessId) {
        for (ECGlobalSession s : sessions(scenesCode, businessId)) {
            s.run(TriggerType.MANUAL);
        }
    }

    private static List<ECGlobalSession> sessions(String scenesCode, String businessId) {
        List<ECGlobalSession> result = new ArrayList<>();
        synchronized (SESSIONS) {
            for (ECGlobalSession s : SESSIONS) {
                if (s.scenesCode.equals(scenesCode) && (s.businessInfo.contains(businessId)
                        || s.branches.stream().anyMatch(b -> businessId.equals(b.bizId)))) {
                    result.add(s);
                }
            }
        }
        return result;
    }

    private static ECGlobalSession current() {
        ECGlobalSession session = CURRENT.get();
        if (session == null) {
            throw new KDException("no KDTX global transaction: call ECGlobalSession.begin first");
        }
        return session;
    }

    private synchronized void run(TriggerType trigger) {
        ActionType action = trigger == TriggerType.AUTO ? ActionType.COMMIT : ActionType.RETRY;
        while (next < branches.size()) {
            Branch b = branches.get(next);
            TxLogInfo log = new TxLogInfo(scenesCode, action.getValue(), b.branchScenesCode, trigger.getValue(),
                    TxOperationResult.WAITING.getValue());
            logs.add(log);
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    b.execute();
                } catch (RuntimeException e) {
                    tx.markRollback();
                    throw e;
                }
                log.finish(TxOperationResult.SUCCESS.getValue());
                next++;
            } catch (RuntimeException e) {
                log.finish(TxOperationResult.FAIL.getValue());
                logger.error("KDTX branch " + b.branchScenesCode + " of " + scenesCode + " (" + businessType
                        + (async ? ", async" : "") + ") failed", e);
                return;
            }
        }
    }

    private static Param copy(Param param) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(param);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (Param) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new KDException("KDTX param " + param.getClass().getName() + " cannot be serialized: " + e);
        }
    }

    private static final class Branch {

        private final String cloudId;

        private final String appId;

        private final String serviceName;

        private final Param param;

        private final String branchScenesCode;

        private final String bizId;

        Branch(String cloudId, String appId, String serviceName, Param param, String branchScenesCode, String bizId) {
            this.cloudId = cloudId;
            this.appId = appId;
            this.serviceName = serviceName;
            this.param = param;
            this.branchScenesCode = branchScenesCode;
            this.bizId = bizId;
        }

        void execute() {
            Object service = DispatchServiceHelper.newService(cloudId, appId, serviceName);
            for (Method m : service.getClass().getMethods()) {
                if ("execute".equals(m.getName()) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isInstance(param)) {
                    try {
                        m.invoke(service, param);
                        return;
                    } catch (InvocationTargetException e) {
                        Throwable t = e.getCause();
                        throw t instanceof RuntimeException ? (RuntimeException) t : new KDException(String.valueOf(t));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            throw new KDException(service.getClass().getName() + " has no public execute(" + param.getClass().getSimpleName() + ")");
        }
    }
}
