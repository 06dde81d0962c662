/*
 * Generates the roster relation entity metadata for the report record named by the run parameter
 * "primaryKey". The field list comes from the run parameter's data. A fresh BaseParam supplies the
 * roster entity number and a name built from the record's business model name. The parent is the
 * template "soebs_rostercadresnaptpl" when the roster entity does not exist yet, and the existing
 * entity otherwise. An "extentity" field is appended before generation. After success, the result
 * is recorded and its entity number is published to TaskRunContext under "resultEntityNumber".
 */
package kd.hdtc.hrbm.business.domain.task.impl.sihc;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.FormMetadata;
import kd.hdtc.hrbm.business.domain.extcase.entity.sihc.IModifyCadreReportEntityService;
import kd.hdtc.hrbm.business.domain.task.AbstractOperateService;
import kd.hdtc.hrbm.business.domain.task.bo.OperateResultBo;
import kd.hdtc.hrbm.business.domain.task.bo.RunParamBo;
import kd.hdtc.hrbm.business.domain.task.context.TaskRunContext;
import kd.hdtc.hrdbs.business.application.service.metadata.IDynamicMetadataApplicationService;
import kd.hdtc.hrdbs.business.common.ServiceFactory;
import kd.hdtc.hrdbs.business.domain.metadata.entity.IBizUnitEntityService;
import kd.hdtc.hrdbs.common.enums.MetadataGenTypeEnum;
import kd.hdtc.hrdbs.common.exception.HRDBSBizException;
import kd.hdtc.hrdbs.common.pojo.metadata.BaseParam;
import kd.hdtc.hrdbs.common.pojo.metadata.FieldParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenResult;
import kd.hdtc.hrdbs.common.util.IsvUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class SnapCadreRosterEntityGenOperateServiceImpl extends AbstractOperateService {
    private static final Log log = LogFactory.getLog(SnapCadreRosterEntityGenOperateServiceImpl.class);
    private final IDynamicMetadataApplicationService dynamicMetadataApplicationService = ServiceFactory.getService(IDynamicMetadataApplicationService.class);

    private final IBizUnitEntityService bizUnitEntityService = ServiceFactory.getService(IBizUnitEntityService.class);

    private final IModifyCadreReportEntityService modifyCadreReportService = kd.hdtc.hrbm.business.common.ServiceFactory.getService(IModifyCadreReportEntityService.class);
    @Override
    protected void doOperate() {
        // Builds the complete request, including the appended "extentity" field, before calling
        // the generator.
        MetadataGenResult result = dynamicMetadataApplicationService.generate(buildMetadataGenParam());
        if (!result.isSuccess()) {
            // Logs the whole failed result before converting it into an HRDBSBizException.
            log.info("SnapCadreRosterEntityGenOperateServiceImpl.doOperate.generate result: {}", result);
            throw new HRDBSBizException(result.getThrowable(), new ErrorCode("hrdbs.metadataGenError", "hrdbs.metadataGenError"));
        }
        getOperateResultBo().getDataResultBo().addMetadataResultBo(result.getEntityNumber(), result.getEntityId(), result.getVersionNumber());
        // Puts a single-entry map into the task context so the generated entity number is
        // available there after this step.
        TaskRunContext.get().addContextValue(Collections.singletonMap("resultEntityNumber", result.getEntityNumber()));
    }

    private MetadataGenParam buildMetadataGenParam() {
        // Loads the report record by "primaryKey" only to read its "bizmodel.name" for the
        // metadata name.
        Object primaryKey = getRunParamMap().get("primaryKey");
        DynamicObject modifyCadreReportObj = modifyCadreReportService.getModifyCadreReportById(primaryKey);
        String bizEntityName = modifyCadreReportObj.getString("bizmodel.name");
        RunParamBo bo = SerializationUtils.fromJsonString(getRunParamStr(), RunParamBo.class);
        MetadataGenParam metadataGenParam = bo.getData();

        // Any BaseParam the run parameter carried is replaced; only its field list is kept.
        BaseParam baseParam = new BaseParam();
        metadataGenParam.setBaseParam(baseParam);
        // String.valueOf turns a missing "rosterEntityNumber" into the text "null".
        String rosterEntityNumber = String.valueOf(getRunParamMap().get("rosterEntityNumber"));
        baseParam.setMetadataNumber(rosterEntityNumber);
        // The %s receives the business model name, so a name of X gives "离退名册关系表-X".
        baseParam.setMetadataName(ResManager.loadKDString("离退名册关系表-%s", "SnapCadreRosterEntityGenOperateServiceImpl_0", "hdtc-hrbm-business", new Object[]{bizEntityName}));

        // Chooses between a first generation from the template and regenerating an entity that
        // already exists.
        boolean existRosterEntityNumber = MetadataUtils.isExist(rosterEntityNumber);
        FormMetadata formMetadata;
        String rosterIsv;
        if (!existRosterEntityNumber) {
            formMetadata = MetadataUtils.getFormMetadataByNumber("soebs_rostercadresnaptpl");
            // For a new entity, the owner ISV is the current ISV, so the check below selects
            // normal generation.
            rosterIsv = IsvUtils.getCurrentISV();
        } else {
            formMetadata = MetadataUtils.getFormMetadataByNumber(rosterEntityNumber);
            rosterIsv = formMetadata.getIsv();
        }
        baseParam.setParentId(formMetadata.getEntityId());
        baseParam.setModelType(formMetadata.getModelType());

        String curEnvIsv = IsvUtils.getCurrentISV();

        // 检查ISV
        log.info("SnapCadreRosterEntityGenOperateServiceImpl.buildMetadataGenParam rosterEntityNumber: {} rosterIsv: {}, curIsv: {}", rosterEntityNumber, rosterIsv, curEnvIsv);

        // An existing roster entity owned by a different ISV is extended instead of regenerated as
        // a normal entity.
        if (HRStringUtils.equals(curEnvIsv, rosterIsv)) {
            // 生成离退人员名册关系模板对象
            baseParam.setType(MetadataGenTypeEnum.NORMAL_METADATA);
        } else {
            // 生成离退人员名册扩展模板
            baseParam.setType(MetadataGenTypeEnum.EXTEND_METADATA);
        }
        // The app id always comes from the template type, even when the parent is an existing
        // roster entity.
        MainEntityType newRosterTplEntityType = EntityMetadataCache.getDataEntityType("soebs_rostercadresnaptpl");

        baseParam.setBizUnitId(bizUnitEntityService.getMetadataBizUnit(formMetadata.getEntityId(), formMetadata.getBizappId()).orElse(null));
        baseParam.setAppId(newRosterTplEntityType.getAppId());
        // Appends to the request's own field list, which therefore must be non-null.
        this.addEntityField(metadataGenParam);
        return metadataGenParam;
    }

    private void addEntityField(MetadataGenParam metadataGenParam) {
        // The entity id of "soebs_rosterentitycnf" becomes the BaseEntityId of the new field.
        FormMetadata formMetadata = MetadataUtils.getFormMetadataByNumber("soebs_rosterentitycnf");

        String entityId = formMetadata.getEntityId();
        FieldParam fieldParam = new FieldParam();
        fieldParam.setName(ResManager.loadKDString("附表实体", "SnapCadreRosterEntityGenOperateServiceImpl_1", "hdtc-hrbm-business"));
        fieldParam.setNumber("extentity");
        fieldParam.setType("BasedataField");
        fieldParam.setBasedata(false);
        // The field is placed in container "fs_baseinfo" and marked not required.
        fieldParam.setContainerNumber("fs_baseinfo");
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(3);
        map.put("MustInput", false);
        map.put("BaseEntityId", entityId);
        fieldParam.setFieldRuleMap(map);

        metadataGenParam.getFieldParamList().add(fieldParam);
    }

    @Override
    public OperateResultBo rollback(String runParamStr) {
        return null;
    }
}
