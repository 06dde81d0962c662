/*
 * Builds an extended platform query for the soebs_cadrefilereportquery source query from the
 * enabled hrbm_modcadrereport configurations. doOperate first loads the source query type and all
 * enabled configurations into instance fields, then buildGenParam assembles the request. The
 * request combines a main entity named after the source query, one sub-entity for each
 * configuration row that has property lines, and one query field per property line. The result is
 * passed to the dynamic query service with a KSQL SQL-query schema, and the new query's id and
 * number go into the operate result. Because the builders share state through instance fields,
 * they depend on a fixed call order.
 */
package kd.hdtc.hrbm.business.domain.task.impl.sihc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.QueryEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.hdtc.hrbm.business.domain.task.AbstractOperateService;
import kd.hdtc.hrbm.business.domain.task.bo.MetadataDataResultBo;
import kd.hdtc.hrdbs.business.application.service.metadata.IDynamicQueryApplicationService;
import kd.hdtc.hrdbs.business.common.ServiceFactory;
import kd.hdtc.hrdbs.business.domain.metadata.entity.IBizUnitEntityService;
import kd.hdtc.hrdbs.common.enums.query.KsqlQueryWay;
import kd.hdtc.hrdbs.common.enums.query.QuerySchema;
import kd.hdtc.hrdbs.common.pojo.query.HRCSQuerySchema;
import kd.hdtc.hrdbs.common.pojo.query.QueryEntity;
import kd.hdtc.hrdbs.common.pojo.query.QueryField;
import kd.hdtc.hrdbs.common.pojo.query.QueryGenParam;
import kd.hdtc.hrdbs.common.exception.HRDBSBizException;
import kd.hdtc.hrdbs.common.pojo.query.QueryGenResult;
import kd.hdtc.hrdbs.common.pojo.query.RelationCondition;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class CadreReportQueryExtServiceImpl extends AbstractOperateService {
    /**
     * Set by initData; buildGenParam and buildMainEntity read the app, name and display name from
     * it.
     */
    private QueryEntityType sourceQueryType;
    /**
     * Kept as a field because buildCurrEntity links every sub-entity to this same main entity, so
     * buildMainEntity must run first.
     */
    private QueryEntity mainEntity;
    private final IBizUnitEntityService bizUnitEntityService = ServiceFactory.getService(IBizUnitEntityService.class);
    private final IDynamicQueryApplicationService dynamicQueryApplicationService = ServiceFactory.getService(IDynamicQueryApplicationService.class);
    private static final HRBaseServiceHelper MOD_CADRE_REPORT_REPOSITORY = HRBaseServiceHelper.create("hrbm_modcadrereport");
    /**
     * Holds only rows whose enable flag is "1"; both the sub-entity list and the field list are
     * derived from it.
     */
    private DynamicObject[] allModCadreReportDOArr;
    /**
     * Maps a logic-entity number to the display prefix used in field names. Several person and
     * cadre entities share the same "基本信息" label, so their fields group under one heading. The
     * labels are loaded once when the class initializes, and insertion order is kept.
     */
    private static final Map<String, String> ENTITY_ALIES = Maps.newLinkedHashMapWithExpectedSize(8);
    private static final Log LOG = LogFactory.getLog(CadreReportQueryExtServiceImpl.class);

    static {
        ENTITY_ALIES.put("hrpi_pernontsprop", ResManager.loadKDString("基本信息", "CadreReportQueryExtServiceImpl_0","hdtc-hrbm-business"));
        ENTITY_ALIES.put("soecs_cafilenontsprop", ResManager.loadKDString("基本信息", "CadreReportQueryExtServiceImpl_0","hdtc-hrbm-business"));
        ENTITY_ALIES.put("hrpi_pertsprop", ResManager.loadKDString("基本信息", "CadreReportQueryExtServiceImpl_0","hdtc-hrbm-business"));
        ENTITY_ALIES.put("hrpi_perregion", ResManager.loadKDString("基本信息", "CadreReportQueryExtServiceImpl_0","hdtc-hrbm-business"));
        ENTITY_ALIES.put("hrpi_percontact", ResManager.loadKDString("基本信息", "CadreReportQueryExtServiceImpl_0","hdtc-hrbm-business"));
        ENTITY_ALIES.put("hrpi_percre", ResManager.loadKDString("基本信息", "CadreReportQueryExtServiceImpl_0","hdtc-hrbm-business"));
        ENTITY_ALIES.put("soebs_cadrefile", ResManager.loadKDString("基本信息", "CadreReportQueryExtServiceImpl_0","hdtc-hrbm-business"));
        ENTITY_ALIES.put("hrpi_appointremoverel", ResManager.loadKDString("任免经历", "CadreReportQueryExtServiceImpl_1","hdtc-hrbm-business"));
        ENTITY_ALIES.put("hrpi_pereduexp", ResManager.loadKDString("最高学历", "CadreReportQueryExtServiceImpl_2","hdtc-hrbm-business"));
        ENTITY_ALIES.put("hrpi_empentrel", ResManager.loadKDString("职业信息", "CadreReportQueryExtServiceImpl_3","hdtc-hrbm-business"));
    }

    /**
     * 执行操作的核心方法
     * 该方法负责初始化数据和生成扩展查询，然后将结果添加到操作响应对象中
     */
    @Override
    protected void doOperate() {
        // The try/catch only logs and rethrows; the rethrow compiles without a throws clause
        // because the try block throws only unchecked exceptions.
        LOG.info("CadreReportQueryExtServiceImpl.start");
        try {
            // 初始化数据
            initData();

            // 生成扩展查询并添加到操作响应对象中
            QueryGenResult result = dynamicQueryApplicationService.generatePlatformQuery(buildGenParam());
            if (!result.isSuccess()) {
                throw new HRDBSBizException(result.getThrowable(), new ErrorCode("hrdbs.queryGenError", "hrdbs.queryGenError"));
            }
            // Only the extension query's id and number are recorded; other parts of the generation
            // result are not used.
            getOperateResultBo().getDataResultBo().addMetadataDataResultBoList(
                    new MetadataDataResultBo(result.getExtQueryId(), result.getExtQueryNumber())
            );
            return;
        } catch (Exception exception) {
            // 捕获异常并记录错误日志，然后重新抛出异常
            LOG.error("CadreReportQueryExtServiceImpl.doOperate error: ", exception);
            throw exception;
        }
    }

    /**
     * 初始化数据的方法
     * 该方法加载源查询类型和所有已启用的 hrbm_modcadrereport 数据
     */
    private void initData() {
        // 加载源查询类型
        sourceQueryType = (QueryEntityType) MetadataUtils.getMainEntityType("soebs_cadrefilereportquery");

        // 加载所有已启用的 hrbm_modcadrereport 数据
        allModCadreReportDOArr = MOD_CADRE_REPORT_REPOSITORY.loadDynamicObjectArray(
                new QFilter[]{new QFilter("enable", "=", "1")}
        );
    }

    /**
     * 构建查询生成参数
     *
     * @return 构建好的查询生成参数对象
     */
    private QueryGenParam buildGenParam() {
        QueryGenParam queryGenParam = new QueryGenParam();
        // The source type holds an app number, which is converted to the app id the generator
        // expects.
        String appId = BizAppServiceHelp.getAppIdByAppNumber(sourceQueryType.getAppId());
        queryGenParam.setAppId(appId);
        queryGenParam.setNumber(sourceQueryType.getName());
        queryGenParam.setName(sourceQueryType.getDisplayName().getLocaleValue());

        // Must come before buildSubQueryEntityList, since sub-entities capture the mainEntity
        // field that this call assigns.
        queryGenParam.setMainEntity(buildMainEntity());

        // 从元数据中获取查询实体并设置相应的业务单元
        FormMetadata formMetadata = MetadataUtils.getFormMetadataByNumber(queryGenParam.getNumber());
        // The business unit is resolved from the form metadata whose number equals the source
        // query's name, and is null when none is found.
        queryGenParam.setUnit(bizUnitEntityService.getMetadataBizUnit(formMetadata.getEntityId(), formMetadata.getBizappId()).orElse(null));

        queryGenParam.setSubQueryEntityList(buildSubQueryEntityList());
        // Reads the sub-entity list back from the parameter, so it depends on the previous line
        // having set it.
        queryGenParam.setQueryFieldList(buildQueryFieldList(queryGenParam));

        // 构建并设置HRCSQuerySchema对象
        HRCSQuerySchema querySchema = new HRCSQuerySchema();
        querySchema.setQuerySchema(QuerySchema.KSQL);
        querySchema.setKsqlQueryWay(KsqlQueryWay.SQL_QUERY);
        queryGenParam.setHrcsQuerySchema(querySchema);
        return queryGenParam;
    }

    /**
     * 构建查询字段列表的方法
     * 该方法遍历所有动态对象数组，查找子查询实体，并构建相应的查询字段
     */
    private List<QueryField> buildQueryFieldList(QueryGenParam queryGenParam) {
        List<QueryField> queryFieldList = Lists.newArrayListWithCapacity(16);
        List<QueryEntity> subQueryEntityList = queryGenParam.getSubQueryEntityList();

        // 遍历所有动态对象数组
        for (DynamicObject dynamicObject : this.allModCadreReportDOArr) {
            // 查找子查询实体
            Optional<QueryEntity> subQueryEntity = subQueryEntityList.stream()
                    .filter(entity -> HRStringUtils.equals(dynamicObject.getString("bizmodel.number"), entity.getNumber()))
                    .findFirst();
            if (subQueryEntity.isPresent()) {
                // 遍历 property 行
                DynamicObjectCollection propEntry = dynamicObject.getDynamicObjectCollection("entryentity");
                for (DynamicObject propRowDO : propEntry) {
                    QueryField queryField = new QueryField();
                    // The field is added before it is filled in; the same object is filled in
                    // below, so the list entry ends up complete.
                    queryFieldList.add(queryField);

                    DynamicObject propDO = propRowDO.getDynamicObject("cadreprop");
                    String entityName = propDO.getString("logicentity.name");
                    String entityNumber = propDO.getString("logicentity.number");
                    // The alias replaces the logic entity's own name. For example, a property of
                    // hrpi_pereduexp named "学校" is shown as "最高学历.学校", while an unmapped entity
                    // keeps its own name as the prefix.
                    if (ENTITY_ALIES.get(entityNumber) != null) {
                        entityName = ENTITY_ALIES.get(entityNumber);
                    }
                    queryField.setFieldNumber(propDO.getString("propkey"));
                    // 基础资料类型字段适配成资料名称进行查询
                    String fieldtype = propDO.getString("fieldtype");
                    if (HRStringUtils.equals(fieldtype, "BasedataField")) {
                        // Overrides the plain key set above. For example, a BasedataField with key
                        // "nationality" is queried as "nationality.name", so the query returns the
                        // referenced record's name instead of its id.
                        queryField.setFieldNumber(propDO.getString("propkey") + ".name");
                    }
                    queryField.setFieldName(entityName + "." + propDO.getString("name"));
                    // Binds the field to the matched sub-entity, so its column comes from that
                    // joined table.
                    queryField.setQueryEntity(subQueryEntity.get());
                }
            }
        }
        return queryFieldList;
    }

    /**
     * 构建主查询实体的方法
     *
     * @return 构建好的主查询实体对象
     */
    private QueryEntity buildMainEntity() {
        // Number and alias are both the source entity name; this is the entity that every
        // sub-entity is joined to.
        mainEntity = new QueryEntity();
        mainEntity.setNumber(sourceQueryType.getEntityName());
        mainEntity.setName(sourceQueryType.getDisplayName().getLocaleValue());
        mainEntity.setAlias(sourceQueryType.getEntityName());

        return mainEntity;
    }

    /**
     * 构建子查询实体列表的方法
     *
     * @return 构建好的子查询实体列表
     */
    private List<QueryEntity> buildSubQueryEntityList() {
        List<QueryEntity> queryEntityList = Lists.newArrayListWithCapacity(10);

        // 判空，如果数组为空或长度为0，直接返回空列表
        if (this.allModCadreReportDOArr == null || this.allModCadreReportDOArr.length == 0) {
            return queryEntityList;
        }

        // 遍历所有动态对象数组，构建子查询实体
        for (DynamicObject dynamicObject : this.allModCadreReportDOArr) {
            // entryentity 不为空时构建子查询实体
            if (!CollectionUtils.isEmpty(dynamicObject.getDynamicObjectCollection("entryentity"))) {
                queryEntityList.add(buildCurrEntity(dynamicObject));
            }
        }
        return queryEntityList;
    }

    /**
     * 根据给定的动态对象构建当前实体对象。
     *
     * @param modCadreReportDO 包含实体信息的动态对象。
     * @return 构建好的实体对象。
     */
    private QueryEntity buildCurrEntity(DynamicObject modCadreReportDO) {
        // 初始化实体对象
        QueryEntity queryEntity = new QueryEntity();

        // 从动态对象中获取业务模型信息
        DynamicObject bizModelDO = modCadreReportDO.getDynamicObject("bizmodel");

        // 根据业务模型信息设置实体的编号、名称和别名
        queryEntity.setNumber(bizModelDO.getString("number"));
        queryEntity.setName(bizModelDO.getString("name"));
        // The bizmodel number serves as both number and alias, which is also the key
        // buildQueryFieldList matches on.
        queryEntity.setAlias(bizModelDO.getString("number"));

        // 设置主查询实体，该属性与主模型实体进行关联查询
        queryEntity.setMainQueryEntity(this.mainEntity);

        // 获取主模型实体和附属表之间的关联条件，并据此设置实体的关联条件列表
        List<RelationCondition> cadreFileConditionList = SnapCadreRosterHelper.getCadreFileConditionList(modCadreReportDO);
        queryEntity.setRelationConditionList(cadreFileConditionList);
        return queryEntity;
    }
}
