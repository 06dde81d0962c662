/*
 * Syncs salary file extension fields to the salary service: it builds the parameters with
 * simplePackageRpcParam, calls syncSalaryFileExtField and returns the response for doOperate.
 */
package kd.hdtc.hrbm.business.domain.task.impl.swc;

import java.util.Map;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

import org.apache.commons.collections.MapUtils;

public class SWCSalaryFileAddFieldOpServiceImpl extends AbstractSwcOperateService {

    @Override
    protected Map<String, Object> doBizOperate(Map<String, Object> runParamMap) {
        Map<String, Object> rpcParam = simplePackageRpcParam(runParamMap);
        // Only the empty result carries success=true, so a run without data returns here without
        // the remote call.
        if (MapUtils.getBooleanValue(rpcParam, "success", false)) {
            return rpcParam;
        }
        // 调用接口
        return (Map<String, Object>) HRMServiceHelper.invokeBizService("swc", "hsas", "ISalaryFileService", "syncSalaryFileExtField", new Object[]{rpcParam});
    }

}
