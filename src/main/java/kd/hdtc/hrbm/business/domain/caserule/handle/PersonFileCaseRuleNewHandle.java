/*
 * Builds the JSON run parameters for generating a person-file entity from a business model.
 * generateRunParamStr loads the logic entity and derives the model number and app id from the
 * bizmodel number. It decides whether the generated entity inherits from a single-line template,
 * then adds the person classification from the template mapping and a field list built from the
 * entity's props. Prop selection and per-field table-field handling override hooks of
 * AbstractCaseRuleHandle, and getOtherParamMap is an empty hook that subclasses can use to add
 * keys.
 */
package kd.hdtc.hrbm.business.domain.caserule.handle;

import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.common.metadatafield.FieldTypeEnum;
import kd.hdtc.hrbm.business.domain.model.ILogicEntityDomainService;
import kd.hdtc.hrbm.business.domain.model.IPropDomainService;
import kd.hdtc.hrbm.business.domain.model.ITempMappingDomainService;
import kd.hdtc.hrdbs.common.pojo.metadata.FieldParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenParam;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.JsonUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * 人员档案实体
 */
public class PersonFileCaseRuleNewHandle extends AbstractCaseRuleHandle {

    private static final Log LOG = LogFactory.getLog(PersonFileCaseRuleNewHandle.class);
    private final ITempMappingDomainService tempMappingDomainService =
            ServiceFactory.getService(ITempMappingDomainService.class);

    protected final IPropDomainService propDomainService = ServiceFactory.getService(IPropDomainService.class);
    /**
     * Template numbers searched for in the generated entity's inherit path; containing any one of
     * them marks the entity as single-line.
     */
    private static final Set<String> SINGLE_LINE_TEMPLATE_SET =
            ImmutableSet.of("21ZNULG+9Q7D", "21YR3KJ5/NUQ", "3WTHZC5GT6Z5", "3WTITBQR9I40");

    private final ILogicEntityDomainService logicEntityDomainService =
            ServiceFactory.getService(ILogicEntityDomainService.class);

    @Override
    public String generateRunParamStr(DynamicObject caseManageData) {
        // The bizmodel reference only supplies the id; the full logic entity fetched here feeds
        // the initial map, the classification lookup and the field list.
        DynamicObject caseData = caseManageData.getDynamicObject("bizmodel");
        DynamicObject caseDataDynamicObject = logicEntityDomainService.getLogicEntityInfoById(caseData.get("id"));
        // Falls back to an empty number when the bizmodel reference or its number is missing, and
        // every later lookup uses that value.
        String modelEntityNumber = Optional.ofNullable(caseManageData)
                .map(it -> it.getDynamicObject("bizmodel"))
                .map(it -> it.getString("number"))
                .orElse("");
        Map<String, Object> paramMap = initResultMap(caseDataDynamicObject);
        paramMap.put("modelEntityNumber", modelEntityNumber);
        paramMap.put("modelNumber", getModelNumber(modelEntityNumber));
        paramMap.put("appId",
                Optional.ofNullable(MetadataUtils.getMainEntityType(modelEntityNumber))
                        .map(it -> it.getAppId())
                        .orElse(""));
        // Besides the map flag, the inherited isMulline state of this handler instance is set to
        // the opposite, so the base class sees the same single-line choice.
        boolean isSingle = isSingleLineTable(modelEntityNumber);
        paramMap.put("isSingleLineTable", isSingle);
        isMulline = !isSingle;
        // Person-file generation always reports isEmployee as false.
        paramMap.put("isEmployee", false);
        paramMap.put("classify", getPersonClassify(caseDataDynamicObject.getLong("template.id")));
        paramMap.put("sourceData", buildSourceMetadataGen(caseDataDynamicObject));
        Map<String, Object> otherParamMap = getOtherParamMap(caseDataDynamicObject, modelEntityNumber);
        // The default getOtherParamMap returns null, so nothing is merged unless a subclass
        // overrides it.
        if (!CollectionUtils.isEmpty(otherParamMap)) {
            paramMap.putAll(otherParamMap);
        }

        // The case rule JSON is merged last, so any of its keys overwrites a computed value of the
        // same name, such as appId.
        paramMap.putAll(JsonUtils.castType(caseManageData.getString("caserule"), Map.class));
        return JsonUtils.toStr(paramMap);
    }

    private String getPersonClassify(Long tempMappingId) {
        return tempMappingDomainService.getPersonClassify(tempMappingId);
    }

    private MetadataGenParam buildSourceMetadataGen(DynamicObject bizModelDy) {
        MetadataGenParam metadataGenParam = new MetadataGenParam();
        List<DynamicObject> propDyList = getPropInfoList(bizModelDy.getLong("id"));
        fillMetadataGenFieldParam(metadataGenParam, propDyList);
        return metadataGenParam;
    }

    @Override
    protected List<DynamicObject> getPropInfoList(Long logicEntityId) {
        // Only props with proptype 10 and cusstatus 1 are kept, minus the id, person, issingle and
        // description keys, ordered by index.
        QFilter qFilter = new QFilter("proptype", "=", "10");
        qFilter.and("cusstatus", "=", "1");
        qFilter.and("propkey", "not in", Arrays.asList("id", "person", "issingle", "description"));
        return propDomainService.getPropsByEntityIdAndQFilter(logicEntityId, qFilter, "index");
    }

    @Override
    protected void fillFieldParam(FieldParam fieldParam, DynamicObject field) {
        // The stored table field is copied only for multi-basedata fields or props with that
        // specific isv value; other fields keep whatever table field the FieldParam already has.
        if (FieldTypeEnum.MULBASEDATAFIELD.getType().equals(fieldParam.getType())
                || "kingdee".equals(field.getString("isv"))) {
            fieldParam.setTableField(field.getString("tablefield"));
        }
    }

    protected Map<String, Object> getOtherParamMap(DynamicObject bizModelDy, String modelEntityNumber) {
        return null;
    }

    @Override
    public void endOperate(DynamicObject extCaseManageDynamicObject, Map<String, Object> runContextMap) {
    }

    /**
     * 判断是否单行模板
     *
     * <p>选择了单行模板，按单行模算
     *
     * @param modelEntityNumber 已生成的实体编码
     * @return boolean
     */
    private boolean isSingleLineTable(String modelEntityNumber) {
        // An unknown or empty entity number yields false; otherwise a plain substring match on the
        // inherit path decides.
        return Optional.ofNullable(MetadataUtils.getMainEntityType(modelEntityNumber))
                .map(it -> it.getInheritPath())
                .map(it -> SINGLE_LINE_TEMPLATE_SET.stream().anyMatch(tpl -> it.contains(tpl)))
                .orElse(false);
    }

    /**
     * Keeps the text after the last underscore, e.g. "ab_cd_x12" gives "x12"; with no underscore
     * lastIndexOf returns -1, so the whole number is kept.
     */
    private static String getModelNumber(String modelEntityNumber) {
        return Optional.ofNullable(modelEntityNumber).map(it -> it.substring(it.lastIndexOf("_") + 1)).orElse("");
    }
}
