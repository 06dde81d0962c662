// Stand-in for hbp's micro-service helper: calls go through the stand-in service bus (MSServiceHelper).
package kd.hr.hbp.business.servicehelper;

import kd.hdtc.hrdbs.business.servicehelper.MSServiceHelper;

public class HRMServiceHelper {
    private HRMServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return MSServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, params);
    }
}
