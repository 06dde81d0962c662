/*
 * Base handler that turns an extension case record into a MetadataGenParam and marks the case done
 * after generation. buildMetadataGenParam first sets number, name and type. It then resolves
 * parent entity, app, model type and business unit from existing extension metadata or from the
 * mapped template. Next it loads the case's properties and converts each non-deleted one into a
 * FieldParam through a handle chosen by field type. When the case is multi-line and the
 * hpfs_switch_new_file value is "1", each field also gets list-column settings and the first field
 * becomes a hyperlink. Subclasses add specifics through fillMetadataGenParam, fillFieldParam and
 * getContainNumber.
 */
package kd.hdtc.hrbm.business.domain.caserule.handle;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.FormMetadata;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.common.metadatafield.FieldTypeEnum;
import kd.hdtc.hrbm.business.common.metadatafield.handle.IMetaDataFieldHandle;
import kd.hdtc.hrbm.business.common.metadatafield.handle.MetaDataFieldHandleFactory;
import kd.hdtc.hrbm.business.common.metadatafield.parse.AssistantMetaDataFieldParser;
import kd.hdtc.hrbm.business.common.metadatafield.parse.IMetaDataFieldParser;
import kd.hdtc.hrbm.business.domain.baseconfig.IHPFSDevConfigDomainService;
import kd.hdtc.hrbm.business.domain.extcase.entity.IExtCaseManageEntityService;
import kd.hdtc.hrbm.business.domain.model.IPropDomainService;
import kd.hdtc.hrdbs.business.domain.metadata.entity.IBizUnitEntityService;
import kd.hdtc.hrdbs.common.enums.MetadataGenTypeEnum;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.pojo.metadata.BaseParam;
import kd.hdtc.hrdbs.common.pojo.metadata.FieldListParam;
import kd.hdtc.hrdbs.common.pojo.metadata.FieldParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenParam;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.JsonUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * description: AbstractCaseRuleHandle
 */
public abstract class AbstractCaseRuleHandle implements ICaseRuleHandle {

    private static final Log LOG = LogFactory.getLog(AbstractCaseRuleHandle.class);

    private final IExtCaseManageEntityService iExtCaseManageEntityService = ServiceFactory.getService(IExtCaseManageEntityService.class);

    public final IBizUnitEntityService bizUnitEntityService = kd.hdtc.hrdbs.business.common.ServiceFactory.getService(IBizUnitEntityService.class);

    private final IPropDomainService propDomainService = ServiceFactory.getService(IPropDomainService.class);

    private final IHPFSDevConfigDomainService devConfigDomainService = ServiceFactory.getService(IHPFSDevConfigDomainService.class);

    /**
     * Config key whose value must equal "1" for multi-line cases to get list-column settings.
     */
    public static final String HPFS_SWITCH_NEW_FILE = "hpfs_switch_new_file";

    /**
     * 是否支持多行数据
     */
    protected Boolean isMulline;

    /**
     * endOperate runs before cusstatus is set to "1" and saved, so it receives the record with its
     * earlier status.
     */
    @Override
    public void callback(long id, Map<String, Object> runContextMap) {
        DynamicObject dynamicObject = iExtCaseManageEntityService.queryExtCaseManageById(id);
        endOperate(dynamicObject, runContextMap);
        dynamicObject.set("cusstatus", "1");
        iExtCaseManageEntityService.save(dynamicObject);
    }

    /**
     * Base parameters are filled before properties are loaded, and initBaseParam runs before
     * handleBaseParam.
     */
    protected MetadataGenParam buildMetadataGenParam(DynamicObject caseData) {
        MetadataGenParam metadataGenParam = new MetadataGenParam();
        BaseParam baseParam = new BaseParam();
        metadataGenParam.setBaseParam(baseParam);
        metadataGenParam.setFieldParamList(new ArrayList<>());
        // 基本属性初始化
        initBaseParam(baseParam, caseData);
        // 基本属性补全
        handleBaseParam(baseParam, caseData);

        // The case's own id is passed as the entity id for the property lookup.
        List<DynamicObject> propInfoList = getPropInfoList(caseData.getLong("id"));
        // isMulline must be set before fillMetadataGenFieldParam, which reads it; because it is
        // instance state, it holds the value from the last case built.
        isMulline = caseData.getBoolean("mulline");
        // 填充单据体
        fillMetadataGenFieldParam(metadataGenParam, propInfoList);
        // 填充元数据创建相关配置信息
        fillMetadataGenParam(metadataGenParam);
        return metadataGenParam;
    }

    /**
     * 默认实现什么都不干，由子类进行实现特有属性
     *
     * @param metadataGenParam 元数据创建参数
     */
    protected void fillMetadataGenParam(MetadataGenParam metadataGenParam) {

    }

    /**
     * Seeds a result map with the case's entity type name and id; the expected size leaves room
     * for callers to add entries.
     */
    protected final Map<String, Object> initResultMap(DynamicObject caseDataDynamicObject) {
        Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(16);
        paramMap.put("baseDatatype", caseDataDynamicObject.getDataEntityType().getName());
        paramMap.put("bizModelId", caseDataDynamicObject.getLong("id"));
        return paramMap;
    }

    /**
     * 获取模型属性集合
     *
     * @param logicEntityId 逻辑实体id
     * @return List<DynamicObject>
     */
    protected List<DynamicObject> getPropInfoList(Long logicEntityId) {

        return propDomainService.getPropByEntityIdAndExtends(logicEntityId);
    }

    /**
     * 初始化必要的基本信息
     *
     * @param baseParam      基本参数
     * @param caseDataDy 逻辑实体
     */
    protected void initBaseParam(BaseParam baseParam, DynamicObject caseDataDy) {
        baseParam.setMetadataNumber(caseDataDy.getString("number"));
        baseParam.setMetadataName(caseDataDy.getString("name"));
        baseParam.setType(MetadataGenTypeEnum.NORMAL_METADATA);
    }

    /**
     * 基础配置，设置模型父id、分库、分表、模型类型、提供服务类型等
     *
     * @param baseParam      基本参数
     * @param logicEntityDy 逻辑实体
     */
    protected void handleBaseParam(BaseParam baseParam, DynamicObject logicEntityDy) {
        // 元数据编码,如果存在扩展关联元数据则取扩展元数据
        String metaDataNumber = getExtMetadataNumber(logicEntityDy);

        DynamicObject templateMapping = logicEntityDy.getDynamicObject("template");

        String bizUnit;

        FormMetadata formMetadata;

        String parentId;
        // If metadata exists under extmetanum (or the case number as fallback), its entity id
        // becomes the parent and its business unit comes from the platform lookup. Otherwise a
        // template mapping is required, and the parent comes from the template form.
        if (HRStringUtils.isNotEmpty(metaDataNumber) && MetadataUtils.isExist(metaDataNumber)) {
            formMetadata = MetadataUtils.getFormMetadataByNumber(metaDataNumber);
            parentId = formMetadata.getEntityId();
            Optional<String> metadataBizUnit = bizUnitEntityService.getMetadataBizUnit(formMetadata.getId(), formMetadata.getBizappId());
            bizUnit = metadataBizUnit.orElse(null);
        } else {
            if (HRObjectUtils.isEmpty(templateMapping)) {
                throw new HDTCBizException(ResManager.loadKDString("未匹配到继承模版。请查看当前逻辑实体是否存在模版映射。", "LogicEntityCaseRuleHandle_0", "hdtc-hrbm-business"));
            }
            // 单据体以及要关联基础数据的实体ID
            DynamicObject mainEntity = logicEntityDy.getDynamicObject("pid");
            if (mainEntity != null && HRStringUtils.isNotEmpty(mainEntity.getString("bizunit"))) {
                // The pid entity's bizunit holds JSON, and only its "id" entry is used; for
                // example, {"id":"1001"} gives "1001".
                Map bizUnitMap = JsonUtils.castType(mainEntity.getString("bizunit"), Map.class);
                bizUnit = (String) bizUnitMap.get("id");
            } else {
                bizUnit = null;
            }
            formMetadata = MetadataUtils.getFormMetadataByNumber(templateMapping.getString("template.id"));
            parentId = formMetadata.getEntityId();
        }

        // Both branches must produce a non-empty business unit, or the case is rejected.
        if (HRStringUtils.isEmpty(bizUnit)) {
            throw new HDTCBizException(ResManager.loadKDString("未找到功能分组。请查看当前主逻辑实体是否存在功能分组。", "LogicEntityCaseRuleHandle_1", "hdtc-hrbm-business"));
        }
        // 设置模型父id 分库 分表  模型类型  提供服务类型等
        baseParam.setModelType(formMetadata.getModelType());
        // The app id is set from the form's app number, not from its internal id.
        baseParam.setAppId(formMetadata.getBizappNumber());
        baseParam.setBizUnitId(bizUnit);
        baseParam.setParentId(parentId);
    }

    /**
     * 获取扩展关联元数据编码
     *
     * @param logicEntityDynamicObject 逻辑实体动态对象
     * @return 元数据编码
     */
    protected String getExtMetadataNumber(DynamicObject logicEntityDynamicObject) {
        // A blank extmetanum falls back to the case number, so the lookup always has a key when
        // the case has a number.
        String extMetaNumber = logicEntityDynamicObject.getString("extmetanum");
        if (StringUtils.isBlank(extMetaNumber)) {
            extMetaNumber = logicEntityDynamicObject.getString("number");
        }
        return extMetaNumber;
    }

    /**
     * 第一次进行业务实体设计状态更新 表名设置 表字段对应名设置
     *
     * @param propInfoList 模型属性集合
     * @param mainEntityType        主实体类型
     */
    protected void updateTechPropInfo(List<DynamicObject> propInfoList, MainEntityType mainEntityType) {
        // Each property is matched by propkey against the entity's fields, and the matched field's
        // alias becomes its column name. Every property then gets the entity's table alias,
        // cusstatus "1", and multilang true only for multi-language text.
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        for (DynamicObject dynamicObject : propInfoList) {
            String number = dynamicObject.getString("propkey");
            IDataEntityProperty iDataEntityProperty = allFields.get(number);
            if (iDataEntityProperty != null) {
                dynamicObject.set("tablefield", iDataEntityProperty.getAlias());
            }
            // The "id" property is handled after the general lookup, so the primary key's alias
            // overrides any alias set above, and the property is flagged as core.
            if ("id".equals(number)) {
                dynamicObject.set("coreprop", true);
                dynamicObject.set("tablefield", mainEntityType.getPrimaryKey().getAlias());
            }
            dynamicObject.set("table", mainEntityType.getAlias());
            dynamicObject.set("cusstatus", "1");
            String fieldType = dynamicObject.getString("fieldtype");
            if (fieldType.equals(FieldTypeEnum.MULILANGTEXTFIELD.getType())) {
                dynamicObject.set("multilang", Boolean.TRUE);
            } else {
                dynamicObject.set("multilang", Boolean.FALSE);
            }
        }
    }

    public void fillMetadataGenFieldParam(MetadataGenParam metadataGenParam, List<DynamicObject> propDyList) {
        //通过业务关键Id查询开关项
        String hpfsSwitch = devConfigDomainService.getValueByKey(HPFS_SWITCH_NEW_FILE);
        for (DynamicObject field : propDyList) {
            // Deleted properties are skipped fully and produce neither a field nor a panel.
            if (field.getBoolean("deleted")) {
                continue;
            }
            IMetaDataFieldHandle metaDataFieldHandle = MetaDataFieldHandleFactory.getMetaDataFieldHandle(field.getString("fieldtype"));
            // 生成元字段参数
            FieldParam fieldParam = metaDataFieldHandle.initBaseParam(field, this.getContainNumber());
            // A null FieldParam only skips the field itself; initBasePanel below still runs for
            // that property.
            if (fieldParam != null) {
                // 补充模版字段相关参数信息
                fillFieldParam(fieldParam, field);

                //当且仅当多行数据,显示多行数据字段做特殊处理的时候
                if (Objects.nonNull(isMulline) && isMulline && HRStringUtils.equals(hpfsSwitch, "1")) {
                    FieldListParam fieldListParam = new FieldListParam();
                    String fieldNumber = field.getString("propkey");
                    String filedName = field.getString("name");

                    String fieldType = field.getString("fieldtype");
                    // 如果是 基础数据属性类型
                    if (HRStringUtils.equals(fieldType, "BasedataPropField")) {
                        //从配置中取出基础数据类型，拼接基础资料编号
                        String fieldConfig = field.getString("fieldconfig");
                        IMetaDataFieldParser<Map<String, Object>> metaDataFieldParser = new AssistantMetaDataFieldParser();
                        Map<String, Object> result = metaDataFieldParser.parseItems(fieldConfig);
                        fieldListParam.setFieldListNumber(result.get("baseDataNumber") + "." + result.get("baseDataPropNumber"));
                    } else if (HRStringUtils.equals(fieldType, "BasedataField")) {
                        fieldListParam.setFieldListNumber(fieldNumber + "." + "name");
                    } else {
                        fieldListParam.setFieldListNumber(fieldNumber);
                    }
                    fieldListParam.setFieldListName(filedName);
                    fieldListParam.setSchemeFilter(true);
                    fieldListParam.setTableHeader(true);
                    fieldParam.setFieldListParam(fieldListParam);
                }
                metadataGenParam.getFieldParamList().add(fieldParam);
            }
            // 初始化面板
            metaDataFieldHandle.initBasePanel(field, metadataGenParam);
        }

        // After the loop, the first entry in the field list is made a hyperlink; an empty list
        // returns without change.
        if (Objects.nonNull(isMulline) && isMulline && HRStringUtils.equals(hpfsSwitch, "1")) {
            //构造单据表头
            List<FieldParam> fieldParamList = metadataGenParam.getFieldParamList();
            if (CollectionUtils.isEmpty(fieldParamList)) {
                return;
            }
            FieldParam fieldParam = fieldParamList.get(0);
            //设置超链接
            fieldParam.getFieldListParam().setHyperLink(true);
        }

    }

    /**
     * 默认实现什么都不干，由子类进行实现特有属性
     *
     * @param fieldParam 模版字段属性
     * @param field      属性集合
     */
    protected void fillFieldParam(FieldParam fieldParam, DynamicObject field) {

    }

    /**
     * 获取前缀
     */
    protected String getContainNumber() {
        // Default prefix passed to every field handle; subclasses override it to use their own.
        return "fs_baseinfo";
    }

}
