/*
 * Builds run parameters that extend a single entry of an existing form with the current ISV's
 * properties, and afterwards stores the entry's table on those property rows. The logic entity
 * either is the entry itself, with a number of the form "parent.entry", or names the entry in
 * extmetanum; both cases resolve to a parent form number and an entry key. The form layout
 * supplies the entry's container and the highest index among the entry's child controls, so new
 * fields are numbered after the existing ones. The parent's entity type gives the entry's name and
 * table. endOperate reads back the "entryKey" that generateRunParamStr emitted, through the task's
 * run-parameter map.
 */
package kd.hdtc.hrbm.business.domain.caserule.handle.swc;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.common.metadatafield.handle.IMetaDataFieldHandle;
import kd.hdtc.hrbm.business.common.metadatafield.handle.MetaDataFieldHandleFactory;
import kd.hdtc.hrbm.business.domain.caserule.handle.ExtCaseRuleHandle;
import kd.hdtc.hrbm.business.domain.model.ILogicEntityDomainService;
import kd.hdtc.hrbm.business.domain.model.IPropDomainService;
import kd.hdtc.hrbm.business.domain.model.entity.ILogicEntityRelEntityService;
import kd.hdtc.hrbm.business.domain.task.context.TaskRunContext;
import kd.hdtc.hrbm.common.constant.swc.SWCBaseConstants;
import kd.hdtc.hrdbs.business.domain.metadata.entity.IBizUnitEntityService;
import kd.hdtc.hrdbs.common.enums.MetadataGenTypeEnum;
import kd.hdtc.hrdbs.common.pojo.metadata.BaseParam;
import kd.hdtc.hrdbs.common.pojo.metadata.EntryParam;
import kd.hdtc.hrdbs.common.pojo.metadata.FieldParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenParam;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.IsvUtils;
import kd.hdtc.hrdbs.common.util.JsonUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 分录扩展解析类
 */
public class SalaryFileEntryRuleHandle extends ExtCaseRuleHandle implements SWCBaseConstants {

    private static final Log LOG = LogFactory.getLog(ExtCaseRuleHandle.class);
    private final ILogicEntityDomainService logicEntityDomainService =
        ServiceFactory.getService(ILogicEntityDomainService.class);
    private final ILogicEntityRelEntityService logicEntityRelEntityService =
        ServiceFactory.getService(ILogicEntityRelEntityService.class);
    private final IBizUnitEntityService iBizUnitEntityService =
        kd.hdtc.hrdbs.business.common.ServiceFactory.getService(IBizUnitEntityService.class);
    private final IPropDomainService propDomainService =
        ServiceFactory.getService(IPropDomainService.class);

    /**
     * Set by init to the parent form number and read when the base parameters are built.
     */
    private String extMetaNumber;
    private String extMetaName;

    @Override
    public String generateRunParamStr(DynamicObject caseManageData) {
        long caseDataId = getCaseDataId(caseManageData);

        // 获取逻辑实体的数据包
        DynamicObject logicEntity = this.logicEntityDomainService.getLogicEntityInfoById(caseDataId);
        // 当前软解析的逻辑实体的编码
        String entityNumberTmp = logicEntity.getString("number");
        // The entry's fields come from this logic entity's own properties, the ones endOperate records.
        DynamicObject propLogicEntity = logicEntity;

        // 编码中含"."表示逻辑实体本身对应分录
        boolean isCurrentEntry = entityNumberTmp.contains(".");

        String entityNumber;

        // For a logic entity numbered "form_a" with extmetanum "form_a.entry1", the extmetanum is
        // used. An extmetanum that is empty or has no dot throws an exception.
        if (!isCurrentEntry) {
            String extMetaNum = logicEntity.getString("extmetanum");
            if (StringUtils.isEmpty(extMetaNum) || !extMetaNum.contains(".")) {
                throw new KDBizException("logic entity not config extmetanum when extend entry");
            }
            entityNumber = extMetaNum;
        } else {
            // The logic entity's number is already "form_a.entry1", so the parent logic entity
            // from "pid" takes its place for the form and its number.
            logicEntity = logicEntity.getDynamicObject("pid");
            entityNumber = entityNumberTmp;
        }
        String parentNumber = logicEntity.getString("number");
        // The entry number must begin with the parent number followed by a dot. Otherwise the two
        // do not belong together and an exception is thrown.
        if (!entityNumber.startsWith(parentNumber + ".")) {
            throw new KDBizException("Logic entity number of entry extended and it's parent is not matched");
        }
        // 初始化扩展元数据的编码和名称
        init(logicEntity);

        // For "form_a.entry1" with parent "form_a", this yields "entry1".
        String entryNumber = entityNumber.substring(parentNumber.length() + 1);

        MetadataGenParam metadataGenParam = new MetadataGenParam();
        BaseParam baseParam = new BaseParam();
        metadataGenParam.setBaseParam(baseParam);

        baseParam.setMetadataName(this.extMetaName);
        baseParam.setMetadataNumber(this.extMetaNumber);

        FormMetadata formMetadata = MetadataUtils.getFormMetadataByNumber(this.extMetaNumber);
        // Parent id here is the form metadata id, and the same id is used for the business unit
        // lookup below.
        baseParam.setParentId(formMetadata.getId());

        metadataGenParam.setContainerParamList(new ArrayList<>());
        // There are no form-level fields: every field goes into the entry's field list.
        metadataGenParam.setFieldParamList(new ArrayList<>(0));
        baseParam.setModelType(formMetadata.getModelType());
        baseParam.setAppId(formMetadata.getBizappNumber());
        // An empty string is used when no business unit is found.
        baseParam.setBizUnitId(this.iBizUnitEntityService
            .getMetadataBizUnit(formMetadata.getId(), formMetadata.getBizappId()).orElse(""));
        baseParam.setType(MetadataGenTypeEnum.EXTEND_ENTRY_METADATA);

        EntryParam entryParam = new EntryParam();
        metadataGenParam.setEntryParamList(ImmutableList.of(entryParam));
        entryParam.setType("EntryEntity");
        entryParam.setEntryKey(entryNumber);
        // 查找分录所在容器，并计算分录内控件的最大index
        List<ControlAp<?>> items = formMetadata.getItems();
        Map<String, ControlAp<?>> mapKeyItems = Maps.newHashMapWithExpectedSize(items.size());
        String parentId = null;
        String entryApId = null;
        int index = 0;
        // Every control is recorded by id. Once the entry control is found, its parent id and own
        // id are noted, and from then on only controls whose parent id is the entry's id raise the
        // index. Before that point, a control counts if its parent's key equals the entry key. For
        // example, child indexes 2 and 5 give index 5, so the first new field gets 6.
        for (ControlAp<?> item : items) {
            String itemKey = item.getKey();
            mapKeyItems.put(item.getId(), item);
            if (StringUtils.equals(itemKey, entryNumber)) {
                parentId = item.getParentId();
                entryApId = item.getId();
            } else {
                if (entryApId == null) {
                    // 查找父控件
                    ControlAp<?> parentAp = formMetadata.getItem(item.getParentId());
                    if (parentAp != null && entryNumber.equals(parentAp.getKey())) {
                        // 分录内的下级控件，先按照分录内的计算
                        index = Math.max(index, item.getIndex());
                    }
                } else {
                    if (entryApId.equals(item.getParentId())) {
                        index = Math.max(index, item.getIndex());
                    }
                }

            }
        }
        // 设置分录名称和表名
        EntityType entityType =
            MetadataUtils.getMainEntityType(parentNumber).getAllEntities().get(entryNumber);
        if (entityType == null) {
            throw new KDBizException("Entry " + entryNumber + " of entry extended is not found on " + parentNumber);
        }
        if (entityType.getDisplayName() != null) {
            entryParam.setEntryName(entityType.getDisplayName().toString());
        }
        entryParam.setTableName(entityType.getAlias());

        // 设置分录对应容器
        ControlAp<?> controlAp = mapKeyItems.get(parentId);
        if (controlAp != null) {
            entryParam.setContainerNumber(controlAp.getKey());
        }
        entryParam.setFieldParamList(buildFieldParam(entryNumber, entryParam, index, propLogicEntity));

        Map<String, Object> result = initResultMap(logicEntity);
        result.put("data", metadataGenParam);
        // "entryKey" is stored in the run parameters because endOperate reads it back from the
        // task context.
        result.put("mappingRule", "generate_isv_entry");
        result.put("entryKey", entryNumber);
        result.put("appId", metadataGenParam.getBaseParam().getAppId());
        return JsonUtils.toStr(result);
    }

    /**
     * The status is saved before the other checks. The method then stops early when the run
     * context or the entry key is empty, when the number is empty, or when no main entity type is
     * found, and no properties are changed in those cases.
     */
    @Override
    public void endOperate(DynamicObject extCaseManageDynamicObject, Map<String, Object> runContextMap) {
        // 对应逻辑实体实体数据包
        DynamicObject caseData = this.logicEntityDomainService
            .getLogicEntityInfoById(getCaseDataId(extCaseManageDynamicObject));
        if (HRObjectUtils.isEmpty(caseData)) {
            LOG.info("LogicEntityCaseRuleHandle.endOperate is end, because caseData is empty");
            return;
        }
        // 更新操作状态
        caseData.set("cusstatus", "1");
        this.logicEntityDomainService.saveLogicEntity(caseData);
        // Run parameters of the current task, holding the "entryKey" written by
        // generateRunParamStr.
        Map<String, Object> runParamMap = TaskRunContext.get().getRunParamMap();
        String entryKey = MapUtils.getString(runParamMap, "entryKey");
        if (CollectionUtils.isEmpty(runContextMap) || StringUtils.isEmpty(entryKey)) {
            LOG.info("LogicEntityCaseRuleHandle.endOperate is end, because runContextMap is empty");
            return;
        }

        String entityNumber = caseData.getString("number");
        if (HRStringUtils.isEmpty(entityNumber)) {
            LOG.info("LogicEntityCaseRuleHandle.saveLogicEntityRel is end, because entityNumber is null");
            return;
        }
        // A logic entity that is the entry itself ("parent.entry") was extended on its parent form.
        if (entityNumber.contains(".")) {
            entityNumber = entityNumber.substring(0, entityNumber.indexOf('.'));
        }
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
        if (mainEntityType == null) {
            LOG.info("LogicEntityCaseRuleHandle.saveLogicEntityRel is end, because mainEntityType is null");
            return;
        }
        // 维护属性表，属性对应分录的表
        EntryProp property = (EntryProp)mainEntityType.getProperty(entryKey);
        String table = property.getDynamicCollectionItemPropertyType().getAlias();
        List<DynamicObject> propInfoList =
            this.propDomainService.getPropInfobyLogicEntityId(caseData.getLong("id"));
        updateTechPropInfo(propInfoList, mainEntityType);
        // Only non-id rows owned by the current ISV are given the entry table. All loaded rows are
        // saved, including those that were not changed.
        for (DynamicObject prop : propInfoList) {
            if (!"id".equals(prop.getString("propkey"))
                && IsvUtils.isCurrentIsv(prop.getString("isv"))) {
                prop.set("table", table);
            }
        }

        this.propDomainService.batchSaveProp(propInfoList);
        saveEntityCardAndRelEntityCard(caseData.getLong("id"), entityNumber);
    }

    /**
     * Stores the parent form number and its localized display name for building the base
     * parameters.
     */
    private void init(DynamicObject parentLogicEntity) {
        this.extMetaNumber = parentLogicEntity.getString("number");
        MainEntityType mainEntityType = MetadataUtils.getMainEntityType(this.extMetaNumber);
        this.extMetaName = mainEntityType.getDisplayName().getLocaleValue();

    }

    /**
     * Skips the "id" property and properties of other ISVs. A field handler that returns null also
     * skips the property without using up an index. Kept fields are numbered after preIndex, so
     * preIndex 5 with three kept properties gives indexes 6, 7 and 8, and their type gets the
     * "entry" suffix.
     */
    private List<FieldParam> buildFieldParam(String entryKey, EntryParam entryParam, int preIndex,
        DynamicObject propLogicEntity) {
        List<FieldParam> fieldParamList = new ArrayList<>(10);
        List<DynamicObject> propInfoList =
            this.propDomainService.getAllPropInfoByLogicEntityId(propLogicEntity.getLong("id"));
        for (DynamicObject field : propInfoList) {
            // 只处理当前ISV的非主键属性
            if ("id".equals(field.getString("propkey")) || !IsvUtils.isCurrentIsv(field.getString("isv"))) {
                continue;
            }
            String fieldType = field.getString("fieldtype");
            IMetaDataFieldHandle metaDataFieldHandle = MetaDataFieldHandleFactory.getMetaDataFieldHandle(fieldType);
            FieldParam fieldParam = metaDataFieldHandle.initBaseParam(field);
            if (fieldParam != null) {
                fieldParam.setName(field.getString("name"));
                fieldParam.setNumber(field.getString("propkey"));
                fieldParam.setType(fieldType + "entry");
                initFieldParam(fieldParam, entryKey, entryParam, field.getBoolean("deleted"));
                preIndex += 1;
                fieldParam.setIndex(preIndex);
                fieldParamList.add(fieldParam);
            }
        }
        return fieldParamList;
    }

    /**
     * Places the field in the entry, links it to the entry parameters, and hides it when its
     * property row is flagged as deleted.
     */
    private void initFieldParam(FieldParam fieldParam, String entryKey, EntryParam entryParam,
        boolean invisible) {
        fieldParam.setContainerNumber(entryKey);
        fieldParam.setEntryParam(entryParam);
        fieldParam.setInvisible(invisible);
    }

}
