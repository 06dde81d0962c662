/*
 * Chooses the validator implementation for a stored validator record. Type 1 becomes a
 * BizRuleDataFixValidatorBo built from the non-empty rule strings of the record's entries. Any
 * other type value becomes a MicroserviceDataFixValidatorBo configured by the record's validator
 * JSON. Both receive the same bean, so the caller only has to call exec.
 */
package kd.hdtc.hrbm.business.domain.datafix.bo.validator;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.validate.DataFixValidateBean;
import kd.hr.hbp.common.util.HRStringUtils;

public class DataFixValidatorFactory {

    public static final AbstractDataFixValidatorBo getDataFixValidatorBo(DynamicObject validatorDyn,
                                                                         DataFixValidateBean dataFixValidateBean) {
        String type = validatorDyn.getString("validatortype");
        if (StringUtils.equals("1", type)) {
            List<String> validationStrList = validatorDyn
                .getDynamicObjectCollection("validatorentryentity").stream()
                .map(data -> data.getString("validatorrule"))
                .filter(HRStringUtils::isNotEmpty).collect(Collectors.toList());
            return new BizRuleDataFixValidatorBo(validationStrList, dataFixValidateBean);
        }
        String paramStr = validatorDyn.getString("validator");
        return new MicroserviceDataFixValidatorBo(paramStr, dataFixValidateBean);
    }
}
