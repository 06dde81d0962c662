// Stand-in for the host's request context: user, tenant, account and trace from system properties with defaults.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private final String traceId = UUID.randomUUID().toString();

    /**
     * Every thread shares this one instance here, unlike the host, where get returns the current
     * thread's request context.
     */
    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Long.getLong("hrbm.userId", 1L);
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    public String getUserName() {
        return System.getProperty("hrbm.userName", "administrator");
    }

    public String getTenantId() {
        return System.getProperty("hrbm.tenantId", "tenant");
    }

    public String getAccountId() {
        return System.getProperty("hrbm.accountId", "account");
    }

    public String getTraceId() {
        return traceId;
    }

    public String getLang() {
        return "zh_CN";
    }
}
