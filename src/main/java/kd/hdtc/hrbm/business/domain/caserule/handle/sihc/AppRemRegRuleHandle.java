/*
 * Builds the run-parameter JSON that extends the appointment and removal registration form with
 * the current ISV's properties, and records the outcome after the run. generateRunParamStr loads
 * the logic entity and calls init, which stores the target metadata number, display name and app
 * id in instance fields. initBaseParam and handleBaseParam read those fields, so init must run
 * before the base parameters are built. specialHandle then moves all fields into a single entry
 * when the logic entity names one of the form's entries. endOperate marks the logic entity as
 * done, refreshes this ISV's property rows and saves the entity cards.
 */
package kd.hdtc.hrbm.business.domain.caserule.handle.sihc;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.caserule.handle.AbstractCaseRuleHandle;
import kd.hdtc.hrbm.business.domain.caserule.handle.ExtCaseRuleHandle;
import kd.hdtc.hrbm.business.domain.model.IEntityCardDomainService;
import kd.hdtc.hrbm.business.domain.model.ILogicEntityDomainService;
import kd.hdtc.hrbm.business.domain.model.IPropDomainService;
import kd.hdtc.hrbm.common.constant.sihc.SIHCAppRemConstants;
import kd.hdtc.hrbm.common.utils.EntryFieldTypeUtil;
import kd.hdtc.hrdbs.business.domain.metadata.entity.IBizUnitEntityService;
import kd.hdtc.hrdbs.common.enums.MetadataGenTypeEnum;
import kd.hdtc.hrdbs.common.pojo.metadata.BaseParam;
import kd.hdtc.hrdbs.common.pojo.metadata.EntryParam;
import kd.hdtc.hrdbs.common.pojo.metadata.FieldParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenParam;
import kd.hdtc.hrdbs.common.util.JsonUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 任免登记单解析，只处理当前ISV的属性
 */
public class AppRemRegRuleHandle extends AbstractCaseRuleHandle {
    private static final Log LOG = LogFactory.getLog(ExtCaseRuleHandle.class);
    /**
     * Each handler instance gets its domain services from the service factory once, when it is
     * constructed.
     */
    private final ILogicEntityDomainService logicEntityDomainService = ServiceFactory
            .getService(ILogicEntityDomainService.class);
    private final IPropDomainService propDomainService = ServiceFactory.getService(IPropDomainService.class);
    private final IBizUnitEntityService bizUnitEntityService = kd.hdtc.hrdbs.business.common.ServiceFactory
            .getService(IBizUnitEntityService.class);
    private final IEntityCardDomainService entityCardDomainService = ServiceFactory
            .getService(IEntityCardDomainService.class);

    // 待扩展实体编码
    private String extMetaNumber;
    // 待扩展实体名称
    private String extMetaName;
    // 元数据所在appId
    private String appId;

    // 字段所在的容器编号
    private static final String APPREMFLEX_FIELDSETPANELAP = "fieldsetpanelap";
    /**
     * Both maps are keyed by the entry key that follows "soecadm_appremreg." and are read only by
     * specialHandle. CONTAINER_MAP gives the layout container that holds the entry, and
     * TABLENAME_MAP gives the entry's table. A key that is not listed leaves the container and the
     * table null.
     */
    private static final Map<String, String> CONTAINER_MAP = new HashMap<>(16);
    private static final Map<String, String> TABLENAME_MAP = new HashMap<>(16);

    static {
        // 本次任免信息
        CONTAINER_MAP.put("aentryentity", "flexpanelap1");
        // 任免批准与执行
        CONTAINER_MAP.put("authorityentry", "flexpanelap");
        // 调动
        CONTAINER_MAP.put("centryentity", "changepositionflex");
        // 任免（呈报前生效）
        CONTAINER_MAP.put("ientryentity", "currentinfoflex");
        // 免职（呈报前生效）
        CONTAINER_MAP.put("rentryentity", "prodismissalflex");

        // 本次任免信息
        TABLENAME_MAP.put("aentryentity", "t_soecadm_appentry");
        // 任免批准与执行
        TABLENAME_MAP.put("authorityentry", "t_soecadm_arrauthentry");
        // 调动
        TABLENAME_MAP.put("centryentity", "t_soecadm_chaposentry");
        // 任免（呈报前生效）
        TABLENAME_MAP.put("ientryentity", "t_soecadm_incposentry");
        // 免职（呈报前生效）
        TABLENAME_MAP.put("rentryentity", "t_soecadm_rementry");
    }

    /**
     * Any entry-qualified number collapses to the whole form. For example,
     * "soecadm_appremreg.aentryentity" becomes "soecadm_appremreg", so the name and the app id are
     * always those of the main form and never those of an entry.
     */
    private void init(DynamicObject logicEntityDynamicObject) {
        String extMetadataNumber = getExtMetadataNumber(logicEntityDynamicObject);
        if (HRStringUtils.startsWithIgnoreCase(extMetadataNumber, "soecadm_appremreg.")) {
            extMetadataNumber = "soecadm_appremreg";
        }
        this.extMetaNumber = extMetadataNumber;
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(extMetadataNumber);
        this.extMetaName = mainEntityType.getDisplayName().getLocaleValue();
        // The display name comes from MetadataUtils and the app id from EntityMetadataCache, and
        // both lookups use the same collapsed number.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(extMetadataNumber);
        appId = mainType.getAppId();
    }

    /**
     * Runs only when there are fields and the logic entity's number carries the form prefix. For
     * example, "soecadm_appremreg.centryentity" gives entryKey "centryentity", container
     * "changepositionflex" and table "t_soecadm_chaposentry".
     */
    private void specialHandle(DynamicObject logicEntityDynamicObject, MetadataGenParam metadataGenParam) {
        String extMetadataNumber = getExtMetadataNumber(logicEntityDynamicObject);
        List<FieldParam> fieldParamList = metadataGenParam.getFieldParamList();
        // 任免登记单的分录扩展，需要手动构建entryParam，把字段放到对应分录下
        if (CollectionUtils.isNotEmpty(fieldParamList)
                && HRStringUtils.startsWithIgnoreCase(extMetadataNumber, "soecadm_appremreg.")) {
            String entryKey = extMetadataNumber.substring("soecadm_appremreg.".length());
            EntryParam entryParam = new EntryParam();
            entryParam.setContainerNumber(CONTAINER_MAP.get(entryKey));
            // 扩展分录的类型为EntryEntity
            entryParam.setType("EntryEntity");
            entryParam.setTableName(TABLENAME_MAP.get(entryKey));
            entryParam.setEntryKey(entryKey);
            // 字段类型转换为分录字段类型，index + 99
            fieldParamList.forEach(fieldParam -> {
                // Each field is converted to its entry counterpart and given the entry key as its
                // container, so it is placed inside that entry rather than on the form. Its index
                // is raised by 99, so index 3 becomes 102.
                fieldParam.setType(EntryFieldTypeUtil.getEntryFieldTypeByFieldType(fieldParam.getType()));
                fieldParam.setContainerNumber(entryKey);
                fieldParam.setIndex(fieldParam.getIndex() + SIHCAppRemConstants.INDEX);
            });
            entryParam.setFieldParamList(fieldParamList);
            // Exactly one entry is produced, in an immutable list, and it holds the same field
            // list object that was just rewritten.
            metadataGenParam.setEntryParamList(ImmutableList.of(entryParam));
            // 字段已放到分录下，实体上的fieldParamList置空
            metadataGenParam.setFieldParamList(new ArrayList<>());
        }
    }

    /**
     * The order is fixed: init fills the instance fields, the builder reads them, and
     * specialHandle reshapes the result before it is serialized.
     */
    @Override
    public String generateRunParamStr(DynamicObject caseManageData) {
        // 获取逻辑实体的数据包
        DynamicObject logicEntityDynamicObject = this.logicEntityDomainService
                .getLogicEntityInfoById(getCaseDataId(caseManageData));
        this.init(logicEntityDynamicObject);
        MetadataGenParam metadataGenParam = buildMetadataGenParam(logicEntityDynamicObject);
        specialHandle(logicEntityDynamicObject, metadataGenParam);
        Map<String, Object> result = initResultMap(logicEntityDynamicObject);
        result.put("data", metadataGenParam);
        // This is the collapsed form number, not the entry-qualified number stored on the logic
        // entity.
        result.put("bizEntityNumber", this.extMetaNumber);
        result.put("bizObjNumber", logicEntityDynamicObject.getString("bizobj.number"));
        result.put("mappingRule", "extEntity");
        result.put("appId", this.appId);
        return JsonUtils.toStr(result);
    }

    /**
     * Returns without doing anything if the logic entity no longer exists. Otherwise the status is
     * saved first, and only then are the properties refreshed against the form's current entity
     * type.
     */
    @Override
    public void endOperate(DynamicObject extCaseManageDynamicObject, Map<String, Object> runContextMap) {
        // 对应逻辑实体实体数据包
        DynamicObject caseData = logicEntityDomainService
                .getLogicEntityInfoById(getCaseDataId(extCaseManageDynamicObject));
        if (HRObjectUtils.isEmpty(caseData)) {
            LOG.info("CommonCaseRuleHandle.endOperate is end, because caseData is empty");
            return;
        }

        // 更新扩展操作状态
        caseData.set("cusstatus", "1");
        logicEntityDomainService.saveLogicEntity(caseData);

        String extMetadataNumber = caseData.getString("number");
        // Applies the same prefix collapse as init, because the logic entity's number may name an
        // entry, while the entity type has to be the whole form's.
        if (HRStringUtils.startsWithIgnoreCase(extMetadataNumber, "soecadm_appremreg.")) {
            extMetadataNumber = "soecadm_appremreg";
        }
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(extMetadataNumber);
        // 更新最新属性提供者
        List<DynamicObject> propInfoList = propDomainService.getPropByEntityIdAndIsv(caseData.getLong("id"),
                ISVServiceHelper.getISVInfo().getId());
        updateTechPropInfo(propInfoList, mainEntityType);
        propDomainService.batchSaveProp(propInfoList);
        // The entity number written by the run is read from the run context and passed on for the
        // card records.
        String entityNumber = (String)runContextMap.get("resultEntityNumber");
        saveEntityCardAndRelEntityCard(caseData.getLong("id"), entityNumber);
    }

    /**
     * Protected hook that delegates to the entity card domain service.
     */
    protected void saveEntityCardAndRelEntityCard(long logicEntityId, String metaNumber) {
        entityCardDomainService.saveEntityCardAndRelEntityCard(logicEntityId, metaNumber);
    }

    /**
     * Depends on init having already set extMetaNumber and extMetaName, and always marks the
     * metadata as an extension of an existing form.
     */
    @Override
    protected void initBaseParam(BaseParam baseParam, DynamicObject caseData) {
        baseParam.setMetadataNumber(this.extMetaNumber);
        baseParam.setMetadataName(this.extMetaName);
        baseParam.setType(MetadataGenTypeEnum.EXTEND_METADATA);
    }

    /**
     * 根据扩展实体编码获取元数据，填充baseParam信息
     */
    @Override
    protected void handleBaseParam(BaseParam baseParam, DynamicObject logicEntityDy) {
        // Parent id is the form's entity id. The business unit is looked up from that id and the
        // form's biz app id, and it becomes null when no unit is found. The app id is the one init
        // resolved.
        FormMetadata formMetadata = MetadataUtils.getFormMetadataByNumber(this.extMetaNumber);
        baseParam.setParentId(formMetadata.getEntityId());
        baseParam.setModelType(formMetadata.getModelType());
        baseParam.setBizUnitId(this.bizUnitEntityService
            .getMetadataBizUnit(formMetadata.getEntityId(), formMetadata.getBizappId()).orElse(null));
        baseParam.setAppId(this.appId);
    }

    /**
     * Restricts the properties used for building to those owned by the current ISV.
     */
    @Override
    protected List<DynamicObject> getPropInfoList(Long logicEntityId) {
        return propDomainService.getPropByEntityIdAndIsv(logicEntityId, ISVServiceHelper.getISVInfo().getId());
    }

    /**
     * Container used for fields that are not moved into an entry.
     */
    @Override
    protected String getContainNumber() {
        return APPREMFLEX_FIELDSETPANELAP;
    }
}
