// Stand-in for hrdbs' micro-service bus: calls a service registered in this JVM under (cloud, app, service, method); an unknown one fails.
package kd.hdtc.hrdbs.business.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.exception.KDBizException;

public class MSServiceHelper {
    private static final Map<String, Function<Object[], Object>> SERVICES = new ConcurrentHashMap<>();

    private MSServiceHelper() {
    }

    /** Registers (or replaces) the handler of one service method; whoever plays the other app calls this. */
    public static void register(String cloudId, String appId, String serviceName, String methodName,
                                Function<Object[], Object> handler) {
        if (handler == null) {
            throw new IllegalArgumentException("No handler given for " + key(cloudId, appId, serviceName, methodName));
        }
        SERVICES.put(key(cloudId, appId, serviceName, methodName), handler);
    }

    /** Removes the handler of one service method, if any. */
    public static void unregister(String cloudId, String appId, String serviceName, String methodName) {
        SERVICES.remove(key(cloudId, appId, serviceName, methodName));
    }

    /** Calls the registered handler with the arguments and returns what it returns. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        String key = key(cloudId, appId, serviceName, methodName);
        Function<Object[], Object> handler = SERVICES.get(key);
        if (handler == null) {
            throw new KDBizException("No micro-service registered as " + key);
        }
        return handler.apply(params == null ? new Object[0] : params);
    }

    private static String key(String cloudId, String appId, String serviceName, String methodName) {
        return cloudId + "/" + appId + "/" + serviceName + "." + methodName;
    }
}
