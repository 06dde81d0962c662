/*
 * Builds run parameters for generating the onboarding-person entity and, after generation,
 * rebuilds its entity cards. generateRunParamStr resolves the extension metadata number of the
 * logic entity. It checks whether that number is a standard preset listed in OnBrdPersonEnum, and
 * whether the case rule differs from the enabled hom_peronbrdinfoconf configuration for that
 * object. It then attaches a field list that, for standard presets, keeps only fields owned by the
 * current ISV. endOperate depends on editEntityNumber and, optionally, oldEditEntityNumber being
 * present in the run context.
 */
package kd.hdtc.hrbm.business.domain.caserule.handle.hr;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.isv.ISVService;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.common.metadatafield.handle.IMetaDataFieldHandle;
import kd.hdtc.hrbm.business.common.metadatafield.handle.MetaDataFieldHandleFactory;
import kd.hdtc.hrbm.business.domain.caserule.handle.AbstractCaseRuleHandle;
import kd.hdtc.hrbm.business.domain.model.IEntityCardDomainService;
import kd.hdtc.hrbm.business.domain.model.ILogicEntityDomainService;
import kd.hdtc.hrbm.business.domain.model.IPropDomainService;
import kd.hdtc.hrbm.common.enums.OnBrdPersonEnum;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.pojo.metadata.FieldParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenParam;
import kd.hdtc.hrdbs.common.util.JsonUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;

public class OnBrdPersonCaseRuleHandle extends AbstractCaseRuleHandle {
    private final IPropDomainService propDomainService =
            ServiceFactory.getService(IPropDomainService.class);
    /**
     * Service over the onboarding configuration entity, queried by getShowChanged for the enabled
     * configuration of an object.
     */
    private final IBaseEntityService onBrdConfigService = CommonEntityServiceFactory.getEntityService("hom_peronbrdinfoconf");
    private final IEntityCardDomainService entityCardDomainService = ServiceFactory.getService(IEntityCardDomainService.class);

    private final ILogicEntityDomainService logicEntityDomainService = ServiceFactory.getService(ILogicEntityDomainService.class);

    @Override
    public String generateRunParamStr(DynamicObject caseManageData) {
        // The case rule JSON is parsed once and then both merged into the result and compared
        // against the enabled configuration.
        Map<String, Object> caseRuleMap = JsonUtils.castType(caseManageData.getString("caserule"), Map.class);
        DynamicObject bizModelDy = logicEntityDomainService.getLogicEntityInfoById(caseManageData.getDynamicObject("bizmodel").getLong("id"));

        String modelEntityNumber = getExtMetadataNumber(bizModelDy);
        Map<String, Object> paramMap = initResultMap(bizModelDy);
        String isStandardPreset = getIsStandardPreset(modelEntityNumber);
        paramMap.put("modelEntityNumber", modelEntityNumber);
        // 存储所有规则条件
        paramMap.putAll(caseRuleMap);
        paramMap.put("showChange", getShowChanged(modelEntityNumber, caseRuleMap));
        paramMap.put("isStandardPreset", isStandardPreset);
        // The app id is fixed to "hom" rather than derived from the entity.
        paramMap.put("appId", "hom");

        // 取逻辑实体自己的字段
        paramMap.put("data", buildSourceMetadataGen(bizModelDy, isStandardPreset));
        return JsonUtils.toStr(paramMap);
    }

    /**
     * 构建生成实体的参数；标准预置实体只保留当前ISV的字段
     */
    private MetadataGenParam buildSourceMetadataGen(DynamicObject bizModelDy, String isStandardPreset) {
        MetadataGenParam metadataGenParam = new MetadataGenParam();
        List<DynamicObject> propDyList = getPropInfoList(bizModelDy.getLong("id"));

        for (DynamicObject field : propDyList) {
            // A handler is picked per field type; when initBaseParam returns null no field is
            // added, but initBasePanel still runs for every prop.
            IMetaDataFieldHandle metaDataFieldHandle =
                    MetaDataFieldHandleFactory.getMetaDataFieldHandle(field.getString("fieldtype"));
            FieldParam fieldParam = metaDataFieldHandle.initBaseParam(field, getContainNumber());
            // For a non-preset entity ("0") every field is kept; for a standard preset ("1") only
            // fields whose isv equals the current ISV id are added.
            if (fieldParam != null
                    && ("0".equals(isStandardPreset) || ISVService.getISVInfo().getId().equals(field.getString("isv")))) {
                fillFieldParam(fieldParam, field);
                metadataGenParam.getFieldParamList().add(fieldParam);
            }

            metaDataFieldHandle.initBasePanel(field, metadataGenParam);
        }
        return metadataGenParam;
    }

    private String getIsStandardPreset(String modelEntityNumber) {
        // 判断是否为标准待入职子表 是："1"；否："0"
        String isStandardPreset = "0";
        // The number counts as a standard preset exactly when it maps to an OnBrdPersonEnum
        // constant.
        OnBrdPersonEnum personEnum = OnBrdPersonEnum.getEnumByHcfNumber(modelEntityNumber);
        if (personEnum != null) {
            isStandardPreset = "1";
        }
        return isStandardPreset;
    }

    private String getShowChanged(String modelEntityNumber, Map<String, Object> caseRuleMap) {
        // 判断规则与已启用的配置是否不同 是："1"；否："0"
        String showChange = "0";
        // Only the enabled configuration for this object is read; with none, the rule is reported
        // as unchanged.
        QFilter qFilter = new QFilter("obj", "=", modelEntityNumber);
        qFilter.and("enable", "=", "1");
        DynamicObject configDy = onBrdConfigService.queryOne("ismul,showtype", qFilter.toArray());
        if (configDy == null) {
            return showChange;
        }
        // The boolean ismul is turned into "1" or "0" to match the rule's string value, e.g. ismul
        // true against rule ismul "0" returns "1"; a rule value that is not an equal String, such
        // as a Boolean, also counts as changed.
        String mul = configDy.getBoolean("ismul") ? "1" : "0";
        if (!mul.equals(caseRuleMap.get("ismul"))) {
            return "1";
        }
        // showtype is compared the same way; only when both ismul and showtype match does the
        // result stay "0".
        if (!configDy.getString("showtype").equals(caseRuleMap.get("showtype"))) {
            return "1";
        }

        return showChange;
    }

    @Override
    protected void fillFieldParam(FieldParam fieldParam, DynamicObject field) {
        fieldParam.cancelAutoGenFieldName();
    }

    @Override
    protected List<DynamicObject> getPropInfoList(Long logicEntityId) {
        QFilter qFilter = new QFilter("proptype", "=", "10");
        qFilter.and("cusstatus", "=", "1");
        // Same prop filter as other handlers, but excluding the id, candidate and issingle keys.
        qFilter.and("propkey", "not in", Arrays.asList("id", "candidate", "issingle"));
        return propDomainService.getPropsByEntityIdAndQFilter(logicEntityId, qFilter, "index");
    }

    @Override
    public void endOperate(DynamicObject extCaseManageDynamicObject, Map<String, Object> runContextMap) {
        // 待入职业务需要修改卡片字段
        long bizModelId = extCaseManageDynamicObject.getLong("bizmodel.id");
        String oldEditEntityNumber = (String) runContextMap.get("oldEditEntityNumber");
        // Existing cards for this logic entity are deleted only when an earlier edit entity number
        // exists; cards are then saved for editEntityNumber in either case.
        if (StringUtils.isNotEmpty(oldEditEntityNumber)) {
            entityCardDomainService.deleteByLogicEntityIds(Sets.newHashSet(bizModelId));
        }
        String entityNumber = (String) runContextMap.get("editEntityNumber");
        entityCardDomainService.saveEntityCardAndRelEntityCard(bizModelId, entityNumber);
    }
}
