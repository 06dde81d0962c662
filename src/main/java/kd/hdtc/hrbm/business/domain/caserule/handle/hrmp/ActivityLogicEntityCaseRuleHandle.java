/*
 * Generates an ISV entity from an activity logic entity and records the result.
 * generateRunParamStr loads the logic entity and puts its metadata parameter into the JSON,
 * together with the entity's number, name and menu location. The app id in that JSON is read back
 * from the parameter's base part. handleBaseParam fills that base part: the parent entity and
 * model type come from the template mapping, the app id from the logic entity number, and the
 * business unit from that app's apphome form. endOperate runs after generation: it marks the logic
 * entity as created, upserts its relation to the generated entity, refreshes prop technical info
 * from that entity and saves entity cards.
 */
package kd.hdtc.hrbm.business.domain.caserule.handle.hrmp;

import com.google.common.base.Splitter;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.FormMetadata;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.caserule.handle.AbstractCaseRuleHandle;
import kd.hdtc.hrbm.business.domain.model.IEntityCardDomainService;
import kd.hdtc.hrbm.business.domain.model.ILogicEntityDomainService;
import kd.hdtc.hrbm.business.domain.model.IPropDomainService;
import kd.hdtc.hrbm.business.domain.model.entity.ILogicEntityRelEntityService;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.pojo.metadata.BaseParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenParam;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.JsonUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class ActivityLogicEntityCaseRuleHandle extends AbstractCaseRuleHandle {
    /**
     * Suffix appended to the app id to find the app home form that carries the business unit.
     */
    private static final String APPHOME = "_apphome";

    private static final Log LOGGER = LogFactory.getLog(ActivityLogicEntityCaseRuleHandle.class);

    private final ILogicEntityDomainService logicEntityDomainService = ServiceFactory.getService(ILogicEntityDomainService.class);

    private final ILogicEntityRelEntityService logicEntityRelEntityService =
            ServiceFactory.getService(ILogicEntityRelEntityService.class);

    private final IPropDomainService propDomainService = ServiceFactory.getService(IPropDomainService.class);

    private final IEntityCardDomainService entityCardDomainService = ServiceFactory.getService(IEntityCardDomainService.class);

    @Override
    public String generateRunParamStr(DynamicObject caseManageData) {
        DynamicObject caseDataDynamicObject = logicEntityDomainService.getLogicEntityInfoById(getCaseDataId(caseManageData));
        Map<String, Object> result = initResultMap(caseDataDynamicObject);
        MetadataGenParam metadataGenParam = buildMetadataGenParam(caseDataDynamicObject);
        // 取逻辑实体自己的字段
        result.put("data", metadataGenParam);
        // Every run of this handler uses the same fixed mapping rule.
        result.put("mappingRule", "generate_isv_entity");
        result.put("appId", metadataGenParam.getBaseParam().getAppId());
        // The business entity number and the logic entity number are both taken from the logic
        // entity's own number.
        result.put("bizEntityNumber", caseDataDynamicObject.getString("number"));
        result.put("logicEntityNumber", caseDataDynamicObject.getString("number"));
        result.put("logicEntityName", caseDataDynamicObject.getString("name"));
        DynamicObject menuLocal = caseDataDynamicObject.getDynamicObject("menulocal");
        // Menu keys are added only when a menu location is set: the owning app's number and the
        // menu's own number.
        if (menuLocal != null) {
            result.put("menuLocal", menuLocal.getDynamicObject("app").getString("number"));
            result.put("menuLocalNumber", menuLocal.getString("number"));
        }
        return JsonUtils.toStr(result);
    }

    @Override
    protected void handleBaseParam(BaseParam baseParam, DynamicObject logicEntityDy) {
        DynamicObject templateMapping = logicEntityDy.getDynamicObject("template");
        // Without a template mapping there is no parent to inherit from, so generation stops with
        // a business exception.
        if (HRObjectUtils.isEmpty(templateMapping)) {
            throw new HDTCBizException(ResManager.loadKDString("未匹配到继承模版。请查看当前逻辑实体是否存在模版映射。",
                    "LogicEntityCaseRuleHandle_0", "hdtc-hrbm-business"));
        }
        // The mapping's template.id is used as a form number, and that form supplies the model
        // type and the parent entity id.
        FormMetadata formMetadata = MetadataUtils.getFormMetadataByNumber(templateMapping.getString("template.id"));
        baseParam.setModelType(formMetadata.getModelType());
        baseParam.setParentId(formMetadata.getEntityId());
        String appId = getAppId(logicEntityDy.getString("number"));
        baseParam.setAppId(appId);
        // The app home form is looked up by the derived app id; if it is missing, a business
        // exception stops the run before the business unit is set.
        FormMetadata appHomeMetadata =
                MetadataUtils.getFormMetadataByNumber(appId + ActivityLogicEntityCaseRuleHandle.APPHOME);
        if (appHomeMetadata == null) {
            throw new HDTCBizException(ResManager.loadKDString("未找到功能分组。请查看当前主逻辑实体是否存在功能分组。",
                    "LogicEntityCaseRuleHandle_1", "hdtc-hrbm-business"));
        }
        // The business unit comes from the inherited bizUnitEntityService, keyed by the app home
        // form id and its bizapp id; an app home without one is refused the same way.
        Optional<String> metadataBizUnit = bizUnitEntityService.getMetadataBizUnit(appHomeMetadata.getId(), appHomeMetadata.getBizappId());
        baseParam.setBizUnitId(metadataBizUnit.orElseThrow(() -> new HDTCBizException(ResManager.loadKDString("未找到功能分组。请查看当前主逻辑实体是否存在功能分组。",
                "LogicEntityCaseRuleHandle_1", "hdtc-hrbm-business"))));
    }

    @Override
    public void endOperate(DynamicObject extCaseManageDynamicObject, Map<String, Object> runContextMap) {
        // Processing stops silently when the logic entity cannot be reloaded or the run context is
        // empty; in both cases cusstatus stays unchanged.
        DynamicObject caseData = logicEntityDomainService.getLogicEntityInfoById(getCaseDataId(extCaseManageDynamicObject));
        if (HRObjectUtils.isEmpty(caseData)) {
            LOGGER.info("LogicEntityCaseRuleHandle.endOperate is end, because caseData is empty");
            return;
        }
        if (CollectionUtils.isEmpty(runContextMap)) {
            LOGGER.info("LogicEntityCaseRuleHandle.endOperate is end, because runContextMap is empty");
            return;
        }
        // 创建成功修改标识位
        caseData.set("cusstatus", "1");
        logicEntityDomainService.saveLogicEntity(caseData);
        String entityNumber = (String) runContextMap.get("resultEntityNumber");
        if (HRStringUtils.isEmpty(entityNumber)) {
            LOGGER.info("LogicEntityCaseRuleHandle.saveLogicEntityRel is end, because entityNumber is null");
            return;
        }
        // If the generated entity cannot be resolved, the relation, props and cards are left
        // untouched.
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        if (mainEntityType == null) {
            LOGGER.info("LogicEntityCaseRuleHandle.saveLogicEntityRel is end, because mainEntityType is null");
            return;
        }
        saveLogicEntityRel(caseData, mainEntityType);

        // All props of the logic entity are reloaded, updated with technical info from the
        // generated entity and saved in one batch.
        List<DynamicObject> propInfoList = propDomainService.getPropInfobyLogicEntityId(caseData.getLong("id"));
        updateTechPropInfo(propInfoList, mainEntityType);
        propDomainService.batchSaveProp(propInfoList);
        // 保存逻辑实体和实体的卡片信息
        saveEntityCardAndRelEntityCard(caseData.getLong("id"), entityNumber);
    }

    /**
     * Kept as a protected step so that subclasses can change how cards are saved.
     */
    protected void saveEntityCardAndRelEntityCard(long logicEntityId, String metaNumber) {
        entityCardDomainService.saveEntityCardAndRelEntityCard(logicEntityId, metaNumber);
    }

    private void saveLogicEntityRel(DynamicObject caseData, MainEntityType mainEntityType) {
        DynamicObject[] logicEntityRels =
                logicEntityRelEntityService.queryLogicEntityRelByLogicEntityId(caseData.getLong("id"));
        DynamicObject logicEntityRel;
        // Upsert: when no relation exists, a new one gets creator and create time; otherwise only
        // the first existing relation is updated with modifier and modify time.
        if (HRArrayUtils.isEmpty(logicEntityRels)) {
            logicEntityRel = logicEntityRelEntityService.generateEmptyDynamicObject();
            logicEntityRel.set("logicentity", caseData);
            logicEntityRel.set("creator_id", RequestContext.get().getCurrUserId());
            logicEntityRel.set("createtime", new Date());
        } else {
            logicEntityRel = logicEntityRels[0];
            logicEntityRel.set("modifier_id", RequestContext.get().getCurrUserId());
            logicEntityRel.set("modifytime", new Date());
        }
        // The metadata number, display name and table alias are overwritten on every run from the
        // generated entity.
        logicEntityRel.set("metadatanum", mainEntityType.getName());
        logicEntityRel.set("metadataname", mainEntityType.getDisplayName());
        logicEntityRel.set("table", mainEntityType.getAlias());
        logicEntityRelEntityService.save(logicEntityRel);
    }

    private String getAppId(String number) {
        // Splits on underscores and drops empty parts: "ab_cd" gives "ab" and "x_ab_cd" gives
        // "ab"; any other part count is logged and yields an empty app id.
        List<String> resultList = Splitter.on("_").trimResults().omitEmptyStrings().splitToList(number);
        if (resultList.size() == 2) {
            return resultList.get(0);
        } else if (resultList.size() == 3) {
            return resultList.get(1);
        }
        LOGGER.info("the number is {}", number);
        return "";
    }
}
