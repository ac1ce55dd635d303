/*
 * Stand-in for the Kingdee Cosmic platform (kd.bos): calls a micro-service in-process. The service class is found
 * in the classpath registry kdservices.properties (every copy is read), lines cloud/app/ServiceName=impl.Class;
 * the class is instantiated (no-arg) and the named public method whose parameters accept the arguments is called.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDException;
import kd.bos.util.ResourceRegistry;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object service = newService(cloudId, appId, serviceName);
        Object[] args = params == null ? new Object[0] : params;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && accepts(m.getParameterTypes(), args)) {
                try {
                    return m.invoke(service, args);
                } catch (InvocationTargetException e) {
                    Throwable t = e.getCause();
                    if (t instanceof RuntimeException) {
                        throw (RuntimeException) t;
                    }
                    throw new KDException(t.getMessage() == null ? t.toString() : t.getMessage());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new KDException("service " + cloudId + "/" + appId + "/" + serviceName + " has no method " + methodName
                + " for " + args.length + " argument(s)");
    }

    /** 按注册表实例化服务：cloud/app/ServiceName=实现类 */
    public static Object newService(String cloudId, String appId, String serviceName) {
        String key = cloudId + "/" + appId + "/" + serviceName;
        String cls = ResourceRegistry.get("kdservices.properties", key);
        if (cls == null) {
            throw new KDException("service not registered in kdservices.properties: " + key);
        }
        try {
            return Class.forName(cls.split(",")[0].trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create service " + key + " (" + cls + ")", e);
        }
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !box(types[i]).isInstance(args[i])) {
                return false;
            }
            if (args[i] == null && types[i].isPrimitive()) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == int.class) {
            return Integer.class;
        }
        if (c == long.class) {
            return Long.class;
        }
        if (c == boolean.class) {
            return Boolean.class;
        }
        if (c == double.class) {
            return Double.class;
        }
        return c == char.class ? Character.class : Number.class;
    }
}
