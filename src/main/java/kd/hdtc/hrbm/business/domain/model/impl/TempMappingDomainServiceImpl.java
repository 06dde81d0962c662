/*
 * Looks up template-mapping records, which link a template to a JSON mapping rule, through the
 * entity service held in a field. A record can be found by a fixed number chosen from the page id,
 * by an exact rule key built as personType|mulLine, by id, or by a substring of the rule text.
 * Other methods read the linked template's id or turn the rule's personType into a classification
 * string.
 */
package kd.hdtc.hrbm.business.domain.model.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.model.ITempMappingDomainService;
import kd.hdtc.hrbm.business.domain.model.entity.ITempMappingEntityService;
import kd.hdtc.hrbm.common.constant.TempMappingConstants;
import kd.hdtc.hrdbs.common.constants.QFilterConstants;
import kd.hdtc.hrdbs.common.util.HDTCArrayUtils;
import kd.hdtc.hrdbs.common.util.JsonUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class TempMappingDomainServiceImpl implements ITempMappingDomainService {

    ITempMappingEntityService tempMappingEntityService = ServiceFactory.getService(ITempMappingEntityService.class);

    @Override
    public String generateRuleStr(String personType, String mulLine) {
        return personType + "|" + mulLine;
    }

    @Override
    public DynamicObject getTempMapping(String pidNumber, boolean mulLine) {
        if (StringUtils.isEmpty(pidNumber)) {
            return null;
        }
        String tempMappingNumber = getTempMappingNumber(pidNumber, mulLine);
        if (StringUtils.isNotEmpty(tempMappingNumber)) {
            QFilter numberFilter = new QFilter("number", "=", tempMappingNumber);
            return tempMappingEntityService.queryOne("id,template", new QFilter[]{numberFilter});
        }
        return null;
    }

    /**
     * Unknown page ids leave the empty string, which makes getTempMapping return null; only
     * hrpi_person and hrpi_employee depend on mulLine.
     */
    private String getTempMappingNumber(String pidNumber, boolean mulLine) {
        String tempMappingNumber = "";
        switch (pidNumber) {
            case "hcf_candidate":
                tempMappingNumber = "1060_S";
                break;
            case "hrpi_person":
                tempMappingNumber = mulLine ? "1020_S" : "1010_S";
                break;
            case "hrpi_employee":
                tempMappingNumber = mulLine ? "1040_S" : "1030_S";
                break;
            case "hrpi_depemp":
                tempMappingNumber = "1050_S";
                break;
            default:
                break;
        }
        return tempMappingNumber;
    }

    @Override
    public DynamicObject getTempMappingByRule(String ruleStr) {
        // Every enabled record is loaded and indexed in memory by its rule key, so the cost of one
        // lookup grows with the number of enabled mappings.
        DynamicObject[] tempMapping = tempMappingEntityService.query("template,mappingrule", new QFilter[]{QFilterConstants.Q_ENABLE});
        Map<String, DynamicObject> tempMappingMap = Arrays.stream(tempMapping)
                .filter(dynamicObject -> HRStringUtils.isNotEmpty(dynamicObject.getString("mappingrule")))
                .collect(Collectors.toMap(dy -> {
                    String mappingRule = dy.getString("mappingrule");
                    if (HRStringUtils.isEmpty(mappingRule)) {
                        return  "";
                    }
                    Map mappingRuleMap = JsonUtils.castType(mappingRule, Map.class);
                    return generateRuleStr((String) mappingRuleMap.get("personType"), (String) mappingRuleMap.get("mulLine"));
                }, d -> d, (v1, v2) -> v1));
        return tempMappingMap.get(ruleStr);
    }

    @Override
    public DynamicObject getTempMappingById(Long id) {
        return tempMappingEntityService.query("id,template", id);
    }

    @Override
    public String getBaseDataPlatTemplateIdById(boolean controlEntity) {
        Long templateId = TempMappingConstants.BASEDATA_TEMPLATE_ID;
        if (controlEntity) {
            templateId = TempMappingConstants.ORG_BASEDATA_TEMPLATE_ID;
        }
        return getPlatTemplateIdByTempMappingId(templateId);
    }

    @Override
    public String getPlatTemplateIdByTempMappingId(Long tempMappingId) {
        // Both null and 0 are treated as no mapping and return an empty string without running a
        // query.
        if (tempMappingId == null || tempMappingId == 0) {
            return "";
        }

        DynamicObject tempDyc = getTempMappingById(tempMappingId);
        // The mapping is read with its template reference, and the id of that template is returned
        // as a string; a missing mapping or one without a template also gives an empty string.
        DynamicObject templateEntity = tempDyc == null ? null : tempDyc.getDynamicObject("template");
        return templateEntity == null ? "" : templateEntity.getString("id");
    }

    @Override
    public String getPersonClassify(Long id) {
        DynamicObject tempMapping = tempMappingEntityService.query("id,template, mappingrule", id);
        // A missing record and an empty rule both collapse to the empty string, so both take the
        // default below.
        String mappingRule = Optional.ofNullable(tempMapping).map(dy -> dy.getString("mappingrule")).orElse("");
        if (HRStringUtils.isEmpty(mappingRule)) {
            return "perattached";
        }
        Map mappingRuleMap = JsonUtils.castType(mappingRule, Map.class);
        Object personType = mappingRuleMap.get("personType");
        // personType is compared as a string: a rule {"personType":"2"} gives empattached, while a
        // numeric 2 or any other value falls through to perattached.
        if ("1".equals(personType)) {
            return "perattached";
        } else if ("2".equals(personType)) {
            return "empattached";
        } else if ("3".equals(personType)) {
            return "depempattached";
        }
        return "perattached";

    }

    @Override
    public DynamicObject[] getTempMappingByMappingRule(String mappingRule) {

        // This is a substring match on the raw rule JSON, so a fragment matches every record whose
        // rule text contains it.
        QFilter filter = new QFilter("mappingrule", "like", "%" + mappingRule + "%");
        return tempMappingEntityService.query("template", new QFilter[]{filter});
    }

    @Override
    public List<DynamicObject> getTemplateByMappingRule(String mappingRule) {
        // When nothing matches, the shared immutable empty list is returned, so callers must not
        // add to it.
        List<DynamicObject> templateList = Collections.EMPTY_LIST;
        DynamicObject[] tempMappingArray = this.getTempMappingByMappingRule(mappingRule);
        if (HDTCArrayUtils.isEmpty(tempMappingArray)) {
            return templateList;
        }
        templateList = Arrays.stream(tempMappingArray).map(dy -> dy.getDynamicObject("template")).collect(Collectors.toList());
        return templateList;
    }
}
