/*
 * Extends the logic-entity case rule for salary file attached information. Before delegating to
 * the superclass, it parses the logic entity's template mappingrule JSON to choose the field
 * container. It then re-parses the superclass's run-parameter JSON and adds the extension number,
 * name, template id and the parsed template rule. The base parameters take their app id from the
 * parent form's biz app. Basedata fields that point at one specific base entity are moved into
 * "fs_hideninfo". containNumber is assigned before the superclass call, so any container lookup
 * made during that call already sees the template's value.
 */
package kd.hdtc.hrbm.business.domain.caserule.handle.swc;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.util.StringUtils;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.caserule.handle.LogicEntityCaseRuleHandle;
import kd.hdtc.hrbm.business.domain.model.ILogicEntityDomainService;
import kd.hdtc.hrbm.common.constant.swc.SWCBaseConstants;
import kd.hdtc.hrdbs.common.pojo.metadata.BaseParam;
import kd.hdtc.hrdbs.common.pojo.metadata.FieldParam;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.util.HRJSONUtils;

/**
 * 定调薪附加信息 特殊处理
 */
public class SalaryFileAttachInfoRuleHandle extends LogicEntityCaseRuleHandle implements SWCBaseConstants {

    private final ILogicEntityDomainService logicEntityDomainService =
        ServiceFactory.getService(ILogicEntityDomainService.class);

    // 从template的mappingRule中取出container
    private String containNumber;

    /**
     * Fallback container, used when the template gives none or its rule cannot be parsed.
     */
    private static final String CONTAIN_NUMBER = "advconap";

    @Override
    public String generateRunParamStr(DynamicObject caseManageData) {

        // 逻辑实体对象
        DynamicObject logicEntityDy = this.logicEntityDomainService.getLogicEntityInfoById(getCaseDataId(caseManageData));
        // When the template has no mapping rule, containNumber is not assigned here and
        // templateMappingParam stays null.
        String templateMappingRule = logicEntityDy.getString("template.mappingrule");
        Map<String, Object> templateMappingParam = null;
        if (!StringUtils.isEmpty(templateMappingRule)) {
            try {
                // 常用信息配置模板的mappingrule，用来设置一些元数据的信息
                templateMappingParam = HRJSONUtils.cast(templateMappingRule, HashMap.class);
                // A rule without a "containNumber" key sets the field to null, and
                // getContainNumber then falls back to "advconap". A parse failure sets the
                // fallback directly and leaves templateMappingParam null, so no rule is forwarded.
                containNumber = (String)templateMappingParam.get("containNumber");
            } catch (IOException ex) {
                containNumber = CONTAIN_NUMBER;
            }
        }

        // 父类方法生成运行参数
        String runParamStr = super.generateRunParamStr(caseManageData);

        try {
            // Parses the superclass output back into a map so the extra keys can be added. If
            // parsing or serializing fails, the unchanged superclass string is returned.
            Map<String, Object> bizParams = HRJSONUtils.cast(runParamStr, HashMap.class);
            bizParams.put("bizExtNumber", logicEntityDy.getString("number"));
            bizParams.put("bizExtName", logicEntityDy.getString("name"));
            bizParams.put("templateId", logicEntityDy.getLong("template.id"));
            if (templateMappingParam != null) {
                bizParams.put("templateMappingRule", templateMappingParam);
            }
            return HRJSONUtils.toString(bizParams);
        } catch (IOException e) {
            return runParamStr;
        }
    }

    /**
     * After the superclass fills the base parameters, the app id is replaced by the biz app number
     * of the parent form taken from "pid". If that form's metadata is not found, the superclass's
     * app id is kept.
     */
    @Override
    protected void handleBaseParam(BaseParam baseParam, DynamicObject logicEntityDy) {
        super.handleBaseParam(baseParam, logicEntityDy);
        DynamicObject mainEntity = logicEntityDy.getDynamicObject("pid");
        String parentNumber = mainEntity.getString("number");
        FormMetadata formMetadata = MetadataUtils.getFormMetadataByNumber(parentNumber);
        if (formMetadata == null) {
            return;
        }
        baseParam.setAppId(formMetadata.getBizappNumber());
    }

    @Override
    protected void fillFieldParam(FieldParam fieldParam, DynamicObject field) {
        // Only basedata fields are considered. A field with no rule map, or with any other
        // BaseEntityId, keeps the container it already has.
        if ("BasedataField".equals(fieldParam.getType())) {
            Map<String, Object> ruleMap = fieldParam.getFieldRuleMap();
            if (ruleMap == null) {
                return;
            }
            if ("03C2PLSXOEZS".equals(ruleMap.get("BaseEntityId"))) {
                fieldParam.setContainerNumber("fs_hideninfo");
            }
        }
    }

    @Override
    protected String getContainNumber() {
        // Both null and empty values fall back to "advconap".
        if (StringUtils.isEmpty(this.containNumber)) {
            return CONTAIN_NUMBER;
        }
        return this.containNumber;
    }

}
