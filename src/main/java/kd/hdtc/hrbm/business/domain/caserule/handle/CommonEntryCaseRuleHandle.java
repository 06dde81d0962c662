/*
 * Turns a child logic entity that sits under a parent logic entity into run parameters that add an
 * entry table to the parent's form, then records the result after generation. generateRunParamStr
 * loads the logic entity and fills the instance fields from its parent and its own number. The
 * private builders then read those fields to produce a base param, four nested containers and one
 * entry with its fields. buildBaseParam also sets modelType, which buildContainerParam reads, so
 * the base param must be built first. endOperate reloads the logic entity on its own, marks it,
 * and saves the relation, property table names and entity cards against the parent entity.
 */
package kd.hdtc.hrbm.business.domain.caserule.handle;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.FormMetadata;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.common.metadatafield.handle.IMetaDataFieldHandle;
import kd.hdtc.hrbm.business.common.metadatafield.handle.MetaDataFieldHandleFactory;
import kd.hdtc.hrbm.business.domain.model.IEntityCardDomainService;
import kd.hdtc.hrbm.business.domain.model.ILogicEntityDomainService;
import kd.hdtc.hrbm.business.domain.model.IPropDomainService;
import kd.hdtc.hrbm.business.domain.model.entity.ILogicEntityRelEntityService;
import kd.hdtc.hrbm.common.utils.EntryFieldTypeUtil;
import kd.hdtc.hrdbs.business.domain.metadata.entity.IBizUnitEntityService;
import kd.hdtc.hrdbs.common.enums.MetadataGenTypeEnum;
import kd.hdtc.hrdbs.common.pojo.metadata.BaseParam;
import kd.hdtc.hrdbs.common.pojo.metadata.ContainerParam;
import kd.hdtc.hrdbs.common.pojo.metadata.EntryParam;
import kd.hdtc.hrdbs.common.pojo.metadata.FieldParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenParam;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.IsvUtils;
import kd.hdtc.hrdbs.common.util.JsonUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 普通分录逻辑实体
 *
 */
public class CommonEntryCaseRuleHandle extends AbstractCaseRuleHandle implements ICaseRuleHandle {

    private static final Log LOG = LogFactory.getLog(CommonEntryCaseRuleHandle.class);

    private final ILogicEntityDomainService logicEntityDomainService
            = ServiceFactory.getService(ILogicEntityDomainService.class);

    private final ILogicEntityRelEntityService logicEntityRelEntityService
            = ServiceFactory.getService(ILogicEntityRelEntityService.class);

    private final IEntityCardDomainService entityCardDomainService
            = ServiceFactory.getService(IEntityCardDomainService.class);

    private final IPropDomainService propDomainService
            = ServiceFactory.getService(IPropDomainService.class);

    private final IBizUnitEntityService iBizUnitEntityService
            = kd.hdtc.hrdbs.business.common.ServiceFactory.getService(IBizUnitEntityService.class);

    /**
     * Logic entity loaded by generateRunParamStr; the container, entry and field builders read its
     * maintitle, id and number, so it must be set before they run.
     */
    private DynamicObject logicEntityInfo;

    /**
     * Number of the metadata being extended, derived from the parent logic entity in
     * initMetadataInfo; buildBaseParam looks up its form by this number.
     */
    private String extMetaNumber;

    private String extMetaName;

    /**
     * Last dot-separated segment of the logic entity number; used as the entry key and as the
     * suffix of container numbers and of the table name.
     */
    private String entryNumber;

    /**
     * ISV of the parent logic entity; buildBaseParam uses it to choose between normal and
     * extension metadata.
     */
    private String isv;

    /**
     * Model type of the extended form, written in buildBaseParam and read afterwards by
     * buildContainerParam.
     */
    private String modelType;

    @Override
    public String generateRunParamStr(final DynamicObject caseManageData) {
        // Kept in a field so that the private builders called below can read it without
        // parameters.
        this.logicEntityInfo = this.logicEntityDomainService.getLogicEntityInfoById(this.getCaseDataId(caseManageData));
        final DynamicObject parentLogicEntityInfo = this.logicEntityInfo.getDynamicObject("pid");
        // A logic entity without a parent produces no run parameters, and the empty string is
        // returned instead of JSON.
        if (HRObjectUtils.isEmpty(parentLogicEntityInfo)) {
            return "";
        }
        // These two calls fill the fields that every builder depends on, so they must come before
        // buildMetadataGenParam.
        this.initMetadataInfo(parentLogicEntityInfo);
        this.setEntryNumber(this.logicEntityInfo.getString("number"));
        final Map<String, Object> result = initResultMap(logicEntityInfo);
        final MetadataGenParam metadataGenParam = this.buildMetadataGenParam(caseManageData);
        // "data" carries the full generation input, as the interface expects; the local built just
        // above supplies only the app id.
        result.put("data", this.buildMetadataGenParam(caseManageData));
        result.put("appId", metadataGenParam.getBaseParam().getAppId());
        // Fixed mapping rule for this handle; LogicEntityCaseRuleHandle sends
        // "generate_isv_entity" instead.
        result.put("mappingRule", "extEntity");
        result.put("entryKey", this.entryNumber);
        return JsonUtils.toStr(result);
    }

    @Override
    protected MetadataGenParam buildMetadataGenParam(DynamicObject caseData) {
        final MetadataGenParam metadataGenParam = new MetadataGenParam();
        final BaseParam baseParam = this.buildBaseParam();
        metadataGenParam.setBaseParam(baseParam);
        metadataGenParam.setContainerParamList(this.buildContainerParam());
        metadataGenParam.setEntryParamList(this.buildEntryParam());
        return metadataGenParam;
    }



    private BaseParam buildBaseParam() {
        final BaseParam baseParam = new BaseParam();
        // The extended form supplies the parent id, model type and app number of the generated
        // metadata.
        final FormMetadata formMetadata = MetadataUtils.getFormMetadataByNumber(this.extMetaNumber);
        baseParam.setMetadataName(this.extMetaName);
        baseParam.setMetadataNumber(this.extMetaNumber);
        baseParam.setParentId(formMetadata.getEntityId());
        this.modelType = formMetadata.getModelType();
        baseParam.setModelType(this.modelType);
        baseParam.setAppId(formMetadata.getBizappNumber());
        // Falls back to an empty string when the business unit lookup finds nothing.
        baseParam.setBizUnitId(this.iBizUnitEntityService.getMetadataBizUnit(formMetadata.getId(), formMetadata.getBizappId()).orElse(""));
        MetadataGenTypeEnum type = MetadataGenTypeEnum.EXTEND_METADATA;
        // Extension metadata is the default; only when the parent's ISV is the current ISV does
        // the type switch to normal metadata.
        if(IsvUtils.isCurrentIsv(this.isv)){
            type = MetadataGenTypeEnum.NORMAL_METADATA;
        }
        baseParam.setType(type);
        return baseParam;
    }

    /**
     * Builds a chain of containers: a flex panel under the form's content panel, an advanced
     * container inside it, and a child panel and a toolbar inside that. Each container names its
     * parent by number, so the numbers must stay in step.
     */
    private List<ContainerParam> buildContainerParam() {
        final List<ContainerParam> containerParamList = Lists.newArrayListWithCapacity(8);
        final ContainerParam baseContainerParam = new ContainerParam();
        baseContainerParam.setName(ResManager.loadKDString("扩展内容区", "CommonEntryCaseRuleHandle_1", "hdtc-hrbm-business"));
        baseContainerParam.setNumber("n_extinfo");
        baseContainerParam.setType("FlexPanelAp");
        // Bill forms get "contentpanel" as the parent; every other model type gets "conentpanel".
        baseContainerParam.setParentNumber("BillFormModel".equals(modelType) ? "contentpanel" : "conentpanel");
        baseContainerParam.setIndex(999);
        baseContainerParam.setCollapsible(false);
        Map<String, Object> containerMap = new HashMap<>();
        containerMap.put("Shrink", 0);
        baseContainerParam.setContainerRuleMap(containerMap);
        containerParamList.add(baseContainerParam);
        final ContainerParam advEntryContainerParam = new ContainerParam();
        // Numbers embed the entry number, so entry "abc" gives "adventry_abc", "advchdpl_abc" and
        // "advctlbarap_abc", and each entry gets its own containers.
        advEntryContainerParam.setNumber("adventry_".concat(this.entryNumber));
        advEntryContainerParam.setName(this.logicEntityInfo.getString("maintitle"));
        advEntryContainerParam.setCollapsible(Boolean.TRUE);
        advEntryContainerParam.setParentNumber(baseContainerParam.getNumber());
        advEntryContainerParam.setType("AdvConAp");
        containerParamList.add(advEntryContainerParam);
        final ContainerParam childPanelContainerParam = new ContainerParam();
        // buildEntryParam places the entry in this child panel by building the same number.
        childPanelContainerParam.setNumber("advchdpl_".concat(this.entryNumber));
        childPanelContainerParam.setName(ResManager.loadKDString("高级面板子容器", "CommonEntryCaseRuleHandle_2", "hdtc-hrbm-business"));
        childPanelContainerParam.setParentNumber(advEntryContainerParam.getNumber());
        childPanelContainerParam.setType("AdvConChildPanelAp");
        containerParamList.add(childPanelContainerParam);
        final ContainerParam toolBarContainerParam = new ContainerParam();
        toolBarContainerParam.setNumber("advctlbarap_".concat(this.entryNumber));
        toolBarContainerParam.setName(ResManager.loadKDString("高级面板工具栏", "CommonEntryCaseRuleHandle_3", "hdtc-hrbm-business"));
        toolBarContainerParam.setParentNumber(advEntryContainerParam.getNumber());
        toolBarContainerParam.setType("AdvConToolbarAp");
        toolBarContainerParam.setLocation("");
        toolBarContainerParam.setSuffix(this.entryNumber);
        containerParamList.add(toolBarContainerParam);
        return containerParamList;
    }

    /**
     * Returns a single entry in an immutable list. Its table name is "tk_" + current ISV + "_" +
     * entry number, the same formula that endOperate and saveLogicEntityRel write, so all three
     * must change together.
     */
    private List<EntryParam> buildEntryParam() {
        final EntryParam entryParam = new EntryParam();
        entryParam.setEntryName(this.logicEntityInfo.getString("maintitle"));
        entryParam.setContainerNumber("advchdpl_".concat(this.entryNumber));
        entryParam.setType("EntryEntity");
        // For example, ISV "isv" and entry "abc" give "tk_isv_abc".
        entryParam.setTableName("tk_".concat(IsvUtils.getCurrentISV()).concat("_").concat(this.entryNumber));
        entryParam.setEntryKey(this.entryNumber);
        // Each field keeps a reference back to this entry, so the entry exists before its field
        // list is built.
        entryParam.setFieldParamList(this.buildFieldParam(entryParam, this.logicEntityInfo));
        return ImmutableList.of(entryParam);
    }

    /**
     * Turns each property of the logic entity into a field through the handle registered for that
     * property's field type.
     */
    private List<FieldParam> buildFieldParam(final EntryParam entryParam, final DynamicObject logicEntityInfo) {
        final List<FieldParam> fieldParamList = new ArrayList<>(10);
        final List<DynamicObject> propInfoList = this.getPropInfoList(logicEntityInfo.getLong("id"));
        for (final DynamicObject field : propInfoList) {
            // The property keyed "id" is left out of the field list.
            if ("id".equals(field.getString("propkey"))) {
                continue;
            }
            final String fieldType = field.getString("fieldtype");
            final IMetaDataFieldHandle metaDataFieldHandle = MetaDataFieldHandleFactory.getMetaDataFieldHandle(fieldType);
            // A handle may return null for a property, and such properties are dropped.
            FieldParam fieldParam = metaDataFieldHandle.initBaseParam(field);
            if (fieldParam != null) {
                // The field type is mapped to its entry variant, and the field is placed in the
                // entry by the entry key.
                fieldParam.setType(EntryFieldTypeUtil.getEntryFieldTypeByFieldType(fieldType));
                fieldParam.setContainerNumber(entryParam.getEntryKey());
                fieldParam.setEntryParam(entryParam);
                fieldParamList.add(fieldParam);
            }
        }
        return fieldParamList;
    }

    @Override
    public void endOperate(final DynamicObject extCaseManageDynamicObject, final Map<String, Object> runContextMap) {
        final DynamicObject caseData = this.logicEntityDomainService.getLogicEntityInfoById(this.getCaseDataId(extCaseManageDynamicObject));
        if (HRObjectUtils.isEmpty(caseData)) {
            LOG.info("CommonEntryCaseRuleHandle.endOperate is end, because caseData is empty");
            return;
        }
        // An empty run context stops the method before anything is changed.
        if (CollectionUtils.isEmpty(runContextMap)) {
            LOG.info("CommonEntryCaseRuleHandle.endOperate is end, because runContextMap is empty");
            return;
        }
        //更新扩展实体状态
        caseData.set("cusstatus", "1");
        // The status is saved before the checks below, so a later early return still leaves the
        // entity marked.
        this.logicEntityDomainService.saveLogicEntity(caseData);
        // Recomputes the entry number because the field may be unset on this instance.
        this.setEntryNumber(caseData.getString("number"));
        // Unlike LogicEntityCaseRuleHandle, the entity number comes from the parent logic entity (the
        // metadata its entry was generated on), not from runContextMap.
        final String entityNumber = this.getExtMetadataNumber(caseData.getDynamicObject("pid"));
        if (HRStringUtils.isEmpty(entityNumber)) {
            LOG.info("CommonEntryCaseRuleHandle.saveLogicEntityRel is end, because entityNumber is null");
            return;
        }
        final MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        if (mainEntityType == null) {
            LOG.info("CommonEntryCaseRuleHandle.saveLogicEntityRel is end, because mainEntityType is null");
            return;
        }
        this.saveLogicEntityRel(caseData, mainEntityType);
        final List<DynamicObject> propInfoList = this.propDomainService.getPropInfobyLogicEntityId(caseData.getLong("id"));
        this.updateTechPropInfo(propInfoList, mainEntityType);
        // After updateTechPropInfo, each property's table is overwritten with the entry table
        // name, and all properties are then saved in one batch.
        for(DynamicObject propDynObj: propInfoList){
            propDynObj.set("table", "tk_".concat(IsvUtils.getCurrentISV()).concat("_").concat(entryNumber));
        }
        this.propDomainService.batchSaveProp(propInfoList);
        // Cards are saved with the logic entity id, its parent's id and the parent entity number.
        this.entityCardDomainService.saveEntityCardAndRelEntityCard(caseData.getLong("id"), caseData.getLong("pid.id"),entityNumber);
    }

    /**
     * Derives the extended metadata number from the parent, reads that metadata's localized
     * display name, and takes the parent's ISV.
     */
    private void initMetadataInfo(final DynamicObject logicEntityInfo) {
        this.extMetaNumber = this.getExtMetadataNumber(logicEntityInfo);
        final MainEntityType mainEntityType = MetadataUtils.getMainEntityType(this.extMetaNumber);
        this.extMetaName = mainEntityType.getDisplayName().getLocaleValue();
        this.isv = logicEntityInfo.getString("isv");
    }

    /**
     * Updates the first existing relation of the logic entity or creates one. Creator fields are
     * set only on create, and modifier fields only on update.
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
        // For example, metadata "ext" and entry "abc" give "ext.abc" as the relation's metadata
        // number.
        logicEntityRel.set("metadatanum", this.getExtMetadataNumber(caseData.getDynamicObject("pid")).concat(".").concat(this.entryNumber));
        // Stores the display name object of the parent main entity type as it is, not a localized
        // string.
        logicEntityRel.set("metadataname", mainEntityType.getDisplayName());
        logicEntityRel.set("table", "tk_".concat(IsvUtils.getCurrentISV()).concat("_").concat(this.entryNumber));
        this.logicEntityRelEntityService.save(logicEntityRel);
    }

    private void setEntryNumber(final String logicEntityNumber) {
        // Keeps the text after the last dot, so "a.b.abc" gives "abc". With no dot, lastIndexOf is
        // -1 and the whole number is kept; a null number throws.
        this.entryNumber = logicEntityNumber.substring(logicEntityNumber.lastIndexOf(".") + 1);
    }
}
