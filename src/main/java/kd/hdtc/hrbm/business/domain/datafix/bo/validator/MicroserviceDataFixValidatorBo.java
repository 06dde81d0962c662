/*
 * Hands validation to a remote business service. exec first reads cloudId, appId and service from
 * the JSON parameter string. If fix records exist, it then calls that service's method with the
 * whole bean as the single argument and returns the result cast to DataFixValidateResult.
 */
package kd.hdtc.hrbm.business.domain.datafix.bo.validator;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrdbs.business.servicehelper.MSServiceHelper;
import kd.hdtc.hrdbs.common.exception.HRDBSBizException;
import kd.hdtc.hrdbs.common.util.JsonUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.validate.DataFixValidateBean;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.validate.DataFixValidateResult;

public class MicroserviceDataFixValidatorBo extends AbstractDataFixValidatorBo {

    private static final Log LOG = LogFactory.getLog(MicroserviceDataFixValidatorBo.class);

    private String paramStr;

    private String cloudId;

    private String appId;

    private String service;

    public MicroserviceDataFixValidatorBo(String paramStr, DataFixValidateBean dataFixValidateBean) {
        super(dataFixValidateBean);
        this.paramStr = paramStr;
    }

    /**
     * Name of the remote method, fixed to validate; a subclass can use another name by overriding
     * getMServiceMethod.
     */
    private String method = "validate";

    @Override
    public DataFixValidateResult exec() {
        // Returns null without any remote call when the parameter string is empty or there are no
        // records.
        if (parseConfig() && validateBizData()) {
            return doMServiceExec();
        }
        return null;
    }

    private DataFixValidateResult doMServiceExec() {
        return doExec(cloudId, appId, service);
    }

    protected DataFixValidateResult doExec(String cloudId, String appId, String service) {
        return (DataFixValidateResult)MSServiceHelper.invokeBizService(cloudId, appId, service, getMServiceMethod(),
                new Object[] {dataFixValidateBean});
    }

    protected String getMServiceMethod() {
        return method;
    }

    /**
     * A key missing from the JSON leaves its matching field null rather than failing. An
     * HRDBSBizException raised while parsing is logged and replaced with a localized parse-error
     * exception, so a malformed parameter stops exec instead of returning null.
     */
    protected boolean parseConfig() {
        if (StringUtils.isEmpty(paramStr)) {
            LOG.warn("validatorConfig is null");
            return false;
        }
        try {
            Map<String, String> micConfigMap = JsonUtils.castType(paramStr, Map.class);
            cloudId = micConfigMap.get("cloudId");
            appId = micConfigMap.get("appId");
            service = micConfigMap.get("service");
            return true;
        } catch (HRDBSBizException ex) {
            LOG.error(ex.getMessage());
            String message = ResManager.loadKDString("业务校验参数解析错误", "MicroserviceDataFixValidatorBo_1", "hdtc-hrbm-business");
            throw new HRDBSBizException(message);
        }
    }

}
