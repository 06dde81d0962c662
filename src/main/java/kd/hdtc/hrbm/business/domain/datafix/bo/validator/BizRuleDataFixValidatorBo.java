/*
 * Runs condition rules against fix records by turning the rules into a temporary platform
 * operation. exec parses the stored JSON rule strings into ConditionValidation objects in
 * validationList and checks that records exist. doExec then builds a do-nothing operation
 * definition that carries those validations, registers it on the records' form, runs it over all
 * records, and collects the failures for each record before removing the definition again. A
 * static helper reuses the same parsing to gather the field names that a scene's rules refer to.
 */
package kd.hdtc.hrbm.business.domain.datafix.bo.validator;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFValidatorEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.JsonUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hr.hbp.business.util.hdtc.hrbm.datafix.DataFixFormPageDealUtil;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.validate.DataFixValidateBean;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.validate.DataFixValidateResult;
import kd.hr.hbp.common.util.HRStringUtils;

public class BizRuleDataFixValidatorBo extends AbstractDataFixValidatorBo {
    private static final Log LOG = LogFactory.getLog(BizRuleDataFixValidatorBo.class);

    /**
     * Raw JSON rule strings; when this is null or empty there is nothing to check.
     */
    private List<String> validationStrList;

    /**
     * Only parseValidation fills this list, and each call appends to it, so calling it twice on
     * one instance repeats every rule.
     */
    private List<ConditionValidation> validationList = new ArrayList<>(10);

    public BizRuleDataFixValidatorBo(List<String> validationStrList,
                                     DataFixValidateBean dataFixValidateBean) {
        super(dataFixValidateBean);
        this.validationStrList = validationStrList;
    }

    @Override
    public DataFixValidateResult exec() {
        parseValidation();
        if (CollectionUtils.isNotEmpty(validationList) && validateBizData()) {
            return doBizValidationExec();
        }
        return null;
    }

    private DataFixValidateResult doBizValidationExec() {
        return doExec(dataFixValidateBean.getFixDynamicObjectList(), validationList);
    }

    protected DataFixValidateResult doExec(List<DynamicObject> entityList,
                                           List<ConditionValidation> validationList) {
        // The form id comes from the first record, so the list must not be empty and all records
        // are taken to share that entity type.
        String formId = entityList.get(0).getDataEntityType().getName();
        DataFixValidateResult dataFixValidateResult = new DataFixValidateResult();
        // A millisecond timestamp makes the key distinct for each run. Any leftover definition
        // under the same key is deleted before the new one is registered.
        String opKey = "datafix_rulevalidator" + new Date().getTime();
        DataFixFormPageDealUtil.deleteDfOpInfoSingle(formId, opKey);

        JSONObject opDataJson = new JSONObject();
        opDataJson.put("opMessageEnable", false);
        opDataJson.put("saveAndSubmit", false);
        opDataJson.put("confirmMsg", new LocaleString(""));
        opDataJson.put("plugins", new Arrays[0]);
        String name = ResManager.loadKDString("数据修复操作", "BizRuleDataFixValidatorBo_0", "hdtc-hrbm-business");
        opDataJson.put("name", new LocaleString(name));
        opDataJson.put("refreshFields", new Arrays[0]);
        opDataJson.put("logEnable", false);

        List<Map<String, Object>> validatorList = new ArrayList<>(validationList.size());
        // Each rule becomes a validator map that is forced to enabled, so the operation applies it
        // whatever its stored state.
        validationList.stream().forEach(data -> {
            Map<String, Object> validMap = data.createValidate();
            validMap.put("enabled", true);
            validatorList.add(validMap);
        });
        opDataJson.put("validations", validatorList);
        opDataJson.put("successMsg", new LocaleString(""));
        // The operation type does no work of its own, so running it only runs the attached
        // validations.
        opDataJson.put("type", "donothing");
        opDataJson.put("key", opKey);
        DataFixFormPageDealUtil.addDfOpInfoSingle(formId, opKey, opDataJson.toJSONString());

        try {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", Boolean.TRUE.toString());
            OperationResult operationResult = OperationServiceHelper.executeOperate(opKey, formId,
                entityList.toArray(new DynamicObject[0]), option);
            // When the operation fails without any per-record details, its overall message becomes
            // the error result. Per-record errors are then added below, keyed by each record's
            // primary key.
            if (!operationResult.isSuccess()
                && CollectionUtils.isEmpty(operationResult.getAllErrorOrValidateInfo())) {
                dataFixValidateResult.setErrorResult(operationResult.getMessage());
            }
            operationResult.getAllErrorOrValidateInfo().forEach(
                errorInfo -> dataFixValidateResult.addErrorInfo(errorInfo.getPkValue(), errorInfo.getMessage()));
        } finally {
            // Removes the temporary definition so that it does not stay registered on the form
            // after the run, also when the run throws.
            DataFixFormPageDealUtil.deleteDfOpInfoSingle(formId, opKey);
        }
        return dataFixValidateResult;
    }

    /**
     * A string that fails to parse is logged and dropped, so one bad rule does not stop the
     * others. If every string fails, validationList stays empty and exec returns null.
     */
    protected void parseValidation() {
        if (CollectionUtils.isEmpty(validationStrList)) {
            LOG.warn("conditionStrList is null");
            return;
        }

        validationStrList.stream().forEach(validationStr -> {
            try {
                ConditionValidation validation = JsonUtils.castType(validationStr,
                    ConditionValidation.class);
                validationList.add(validation);
            } catch (Exception ex) {
                LOG.error("parseCondition error,validationStr:{}", validationStr);
            }

        });
    }

    /**
     * Gathers the variable names used by the condition expressions of every enabled type-1
     * validator in a scene. For example, rules using fields a and b, then b and c, yield the set
     * {a, b, c}.
     */
    public static Set<String> getConditionFieldSetBySceneId(long sceneId) {
        IDFValidatorEntityService dFValidatorEntityService =
            ServiceFactory.getService(IDFValidatorEntityService.class);
        DynamicObject[] validators = dFValidatorEntityService.getAllEnableBySceneId(sceneId);
        Set<String> conditionFieldSet = new HashSet<>(16);
        // Only validators of type 1 carry condition rules; all other validators are skipped here.
        Arrays.stream(validators)
            .filter(data -> StringUtils.equals("1", data.getString("validatortype")))
            .forEach(validatorDyn -> {
                // 获取校验规则子集合
                List<String> validationStrList = validatorDyn
                    .getDynamicObjectCollection("validatorentryentity").stream()
                    .map(data -> data.getString("validatorrule")).filter(HRStringUtils::isNotEmpty)
                    .collect(Collectors.toList());
                // A throwaway instance with an empty bean is created only so that parseValidation
                // can be reused on this validator's rule strings.
                BizRuleDataFixValidatorBo bizRuleDataFixValidatorBo =
                    new BizRuleDataFixValidatorBo(validationStrList, new DataFixValidateBean());
                bizRuleDataFixValidatorBo.parseValidation();
                if (CollectionUtils.isEmpty(bizRuleDataFixValidatorBo.validationList)) {
                    return;
                }
                bizRuleDataFixValidatorBo.validationList.stream().forEach(condition -> {
                    BOSExpression expression = new BOSExpression(condition.getExpression());
                    // An expression that fails to parse, or that refers to no variables, adds
                    // nothing to the set.
                    if (!expression.isError() && !CollectionUtils.isEmpty(expression.getVars())) {
                        conditionFieldSet.addAll(expression.getVars());
                    }
                });
            });
        return conditionFieldSet;
    }
}
