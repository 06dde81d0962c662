/*
 * Generates a standalone ISV entity for a logic entity and records it afterwards.
 * generateRunParamStr builds the generation input from the logic entity itself and adds naming,
 * classification, field and menu details to the JSON. endOperate takes the generated entity number
 * from runContextMap, marks the logic entity, then saves its relation, property tech info and
 * entity cards against that entity. Unlike CommonEntryCaseRuleHandle, it keeps no state between
 * calls.
 */
package kd.hdtc.hrbm.business.domain.caserule.handle;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.model.IEntityCardDomainService;
import kd.hdtc.hrbm.business.domain.model.ILogicEntityDomainService;
import kd.hdtc.hrbm.business.domain.model.IPropDomainService;
import kd.hdtc.hrbm.business.domain.model.ITempMappingDomainService;
import kd.hdtc.hrbm.business.domain.model.entity.ILogicEntityRelEntityService;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenParam;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.JsonUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class LogicEntityCaseRuleHandle extends AbstractCaseRuleHandle {

    private static final Log LOG = LogFactory.getLog(LogicEntityCaseRuleHandle.class);

    private final ILogicEntityDomainService logicEntityDomainService
            = ServiceFactory.getService(ILogicEntityDomainService.class);

    private final ILogicEntityRelEntityService logicEntityRelEntityService
            = ServiceFactory.getService(ILogicEntityRelEntityService.class);

    private final IPropDomainService propDomainService
            = ServiceFactory.getService(IPropDomainService.class);

    private final ITempMappingDomainService tempMappingDomainService
            = ServiceFactory.getService(ITempMappingDomainService.class);

    private final IEntityCardDomainService entityCardDomainService
            = ServiceFactory.getService(IEntityCardDomainService.class);


    @Override
    public String generateRunParamStr(final DynamicObject caseManageData) {
        // There is no parent check here, because the logic entity itself is the source of the
        // metadata.
        final DynamicObject caseDataDynamicObject = this.logicEntityDomainService.getLogicEntityInfoById(this.getCaseDataId(caseManageData));

        final Map<String, Object> result = initResultMap(caseDataDynamicObject);

        final MetadataGenParam metadataGenParam = this.buildMetadataGenParam(caseDataDynamicObject);

        result.put("data", metadataGenParam);
        // This mapping rule marks whole-entity generation, as opposed to the "extEntity" rule of
        // CommonEntryCaseRuleHandle.
        result.put("mappingRule", "generate_isv_entity");
        result.put("appId", metadataGenParam.getBaseParam().getAppId());
        result.put("bizEntityNumber", caseDataDynamicObject.getDynamicObject("bizobj").getString("number"));
        result.put("logicEntityNumber", caseDataDynamicObject.getString("number"));
        result.put("logicEntityName", caseDataDynamicObject.getString("name"));
        // The classification is resolved from the template mapping id through getPersonClassify.
        result.put("classify", this.getPersonClassify(caseDataDynamicObject.getLong("template.id")));
        // The field list is repeated at the top level, next to the full input under "data".
        result.put("fieldList", metadataGenParam.getFieldParamList());
        result.put("mulline", caseDataDynamicObject.getBoolean("mulline"));
        final DynamicObject menuLocal = caseDataDynamicObject.getDynamicObject("menulocal");
        // Menu keys are added only when a menu location is set. "menuLocal" carries the number of
        // that menu's app, and "menuLocalNumber" carries the menu's own number.
        if (menuLocal != null){
            result.put("menuLocal", menuLocal.getDynamicObject("app").getString("number"));
            result.put("menuLocalNumber", menuLocal.getString("number"));
            result.put("pubMenuLocal", caseDataDynamicObject.getBoolean("pubmenulocal"));
        }


        return JsonUtils.toStr(result);
    }

    @Override
    public void endOperate(final DynamicObject extCaseManageDynamicObject, final Map<String, Object> runContextMap) {
        final DynamicObject caseData = this.logicEntityDomainService.getLogicEntityInfoById(this.getCaseDataId(extCaseManageDynamicObject));
        if (HRObjectUtils.isEmpty(caseData)) {
            LOG.info("LogicEntityCaseRuleHandle.endOperate is end, because caseData is empty");
            return;
        }
        if (CollectionUtils.isEmpty(runContextMap)) {
            LOG.info("LogicEntityCaseRuleHandle.endOperate is end, because runContextMap is empty");
            return;
        }
        //更新扩展实体状态
        caseData.set("cusstatus", "1");
        // Saved before the entity number checks, so a missing result still leaves the status set.
        this.logicEntityDomainService.saveLogicEntity(caseData);
        // The generated entity number is expected under "resultEntityNumber"; because of the cast,
        // a non-string value throws ClassCastException.
        final String entityNumber = (String) runContextMap.get("resultEntityNumber");
        if (HRStringUtils.isEmpty(entityNumber)) {
            LOG.info("LogicEntityCaseRuleHandle.saveLogicEntityRel is end, because entityNumber is null");
            return;
        }
        final MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        if (mainEntityType == null) {
            LOG.info("LogicEntityCaseRuleHandle.saveLogicEntityRel is end, because mainEntityType is null");
            return;
        }
        this.saveLogicEntityRel(caseData, mainEntityType);
        final List<DynamicObject> propInfoList = this.propDomainService.getPropInfobyLogicEntityId(caseData.getLong("id"));
        this.updateTechPropInfo(propInfoList, mainEntityType);
        this.propDomainService.batchSaveProp(propInfoList);
        // Goes through the protected method so that subclasses can change how cards are saved.
        this.saveEntityCardAndRelEntityCard(caseData.getLong("id"), entityNumber);
    }

    protected void saveEntityCardAndRelEntityCard(final long logicEntityId, final String metaNumber) {
        this.entityCardDomainService.saveEntityCardAndRelEntityCard(logicEntityId, metaNumber);
    }

    /**
     * Reuses the first existing relation or creates one, then points it at the generated entity.
     * The entity name becomes the metadata number, its display name is stored, and its alias
     * becomes the table.
     */
    private void saveLogicEntityRel(final DynamicObject caseData, final MainEntityType mainEntityType) {
        final DynamicObject[] logicEntityRels = this.logicEntityRelEntityService.queryLogicEntityRelByLogicEntityId(caseData.getLong("id"));
        DynamicObject logicEntityRel;
        if (HRArrayUtils.isEmpty(logicEntityRels)) {
            logicEntityRel = this.logicEntityRelEntityService.generateEmptyDynamicObject();
            logicEntityRel.set("logicentity", caseData);
            logicEntityRel.set("creator_id", RequestContext.get().getCurrUserId());
            logicEntityRel.set("createtime", new Date());
        } else {
            logicEntityRel = logicEntityRels[0];
            logicEntityRel.set("modifier_id", RequestContext.get().getCurrUserId());
            logicEntityRel.set("modifytime", new Date());
        }
        logicEntityRel.set("metadatanum", mainEntityType.getName());
        logicEntityRel.set("metadataname", mainEntityType.getDisplayName());
        logicEntityRel.set("table", mainEntityType.getAlias());
        this.logicEntityRelEntityService.save(logicEntityRel);
    }

    /**
     * Delegates to the template mapping service; the id passed in comes from "template.id".
     */
    private String getPersonClassify(final Long tempMappingId) {
        return this.tempMappingDomainService.getPersonClassify(tempMappingId);
    }
}
