/*
 * Template for generating a new person-info form from an hrpi model entity. doOperate derives an
 * hspm number from the model number and asks the subclass for the final metadata number. It then
 * fills BaseParam from the model's form metadata, lets the subclass add the rest through
 * fillMetadataGenParam, and generates. A failed generation aborts with HRDBSBizException; a
 * successful one is recorded in the operation result and, when a task context is bound, published
 * to it.
 */
package kd.hdtc.hrbm.business.domain.task.impl;

import java.util.Collections;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.metadata.form.FormMetadata;
import kd.hdtc.hrbm.business.domain.task.AbstractOperateService;
import kd.hdtc.hrbm.business.domain.task.context.TaskRunContext;
import kd.hdtc.hrdbs.business.application.service.metadata.IDynamicMetadataApplicationService;
import kd.hdtc.hrdbs.business.common.ServiceFactory;
import kd.hdtc.hrdbs.common.enums.MetadataGenTypeEnum;
import kd.hdtc.hrdbs.common.exception.HRDBSBizException;
import kd.hdtc.hrdbs.common.pojo.metadata.BaseParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenResult;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

public abstract class PersonInfoMetadataNewServiceImpl extends AbstractOperateService {

    protected static final String GENERAL_PLUGIN = "kd.sdk.hr.hspm.formplugin.reform.EmployeeDataEdit";
    protected static final String OP_GENERAL_PLUGIN = "kd.sdk.hr.hspm.opplugin.reform.EmployeeDataDealOP";
    protected static final String GENERAL_HSPM_LISTTPL_HRMANFILE = "hspm_listtpl_hrmanfile";
    protected static final String SAVEHSPM = "savehspm";
    protected static final String DELETEHSPM = "deletehspm";
    protected static final String ABANDONHSPM = "abandonhspm";
    /**
     * Localized operation names, loaded per instance when the service is constructed. Subclasses
     * use them as operation and button captions.
     */
    protected String SAVE_OP_NAME = ResManager.loadKDString("保存", "PersonInfoMetadataNewServiceImpl_0", "hdtc-hrbm-business");
    protected String DEL_OP_NAME = ResManager.loadKDString("删除", "PersonInfoMetadataNewServiceImpl_1", "hdtc-hrbm-business");
    protected String ABANDON_OP_NAME = ResManager.loadKDString("放弃", "PersonInfoMetadataNewServiceImpl_2", "hdtc-hrbm-business");
    protected String MODIFY_OP_NAME = ResManager.loadKDString("修改", "PersonInfoMetadataNewServiceImpl_4", "hdtc-hrbm-business");
    protected String CANCEL_OP_NAME = ResManager.loadKDString("取消", "PersonInfoMetadataNewServiceImpl_5", "hdtc-hrbm-business");

    private final IDynamicMetadataApplicationService dynamicMetadataApplicationService =
            ServiceFactory.getService(IDynamicMetadataApplicationService.class);

    @Override
    protected void doOperate() {
        String modelEntityNumber = getRunParamStrByKey("modelEntityNumber");
        // The number is lower-cased first and then every occurrence is replaced, so HRPI_Education
        // becomes hrpi_education and then hspm_education.
        String entityNumber = modelEntityNumber.toLowerCase().replace("hrpi", "hspm");
        String metaEntityNumber = getMetaEntityNumber(entityNumber);

        // The display name comes from the model entity, not from the derived number.
        String metaEntityName = EntityMetadataCache.getDataEntityType(modelEntityNumber).getDisplayName().getLocaleValue();

        MetadataGenParam metadataGenParam = getMetadataGenParam(metaEntityNumber, metaEntityName, modelEntityNumber, entityNumber);

        MetadataGenResult result = dynamicMetadataApplicationService.generate(metadataGenParam);
        // The throwable from the failed result becomes the exception's cause. Because the
        // exception is thrown here, nothing is recorded or published for a failed run.
        if (!result.isSuccess()) {
            throw new HRDBSBizException(result.getThrowable(), new ErrorCode("hrdbs.metadataGenError", "hrdbs.metadataGenError"));
        }

        getOperateResultBo().getDataResultBo().addMetadataResultBo(result.getEntityNumber(), result.getEntityId(), result.getVersionNumber());

        // Context values are written only when a TaskRunContext exists. A null or empty subclass
        // key is skipped, but EmbedEntityNumber is always written with the generated number.
        if (TaskRunContext.get() != null) {
            String contextKey = getAddContextKey();
            if (!StringUtils.isEmpty(contextKey)) {
                TaskRunContext.get().addContextValue(Collections.singletonMap(contextKey, result.getEntityNumber()));
            }
            TaskRunContext.get().addContextValue(Collections.singletonMap("EmbedEntityNumber", result.getEntityNumber()));
        }
    }

    private MetadataGenParam getMetadataGenParam(String metaDataNumber, String metaDataName, String modelEntityNumber, String entityNumber) {
        MetadataGenParam metadataGenParam = new MetadataGenParam();
        BaseParam baseParam = new BaseParam();
        // BaseParam is filled before the subclass hook runs, so subclasses see the base settings
        // when they add their own parameters.
        BaseParamInit(metaDataNumber, metaDataName, modelEntityNumber, baseParam, entityNumber);
        metadataGenParam.setBaseParam(baseParam);

        fillMetadataGenParam(metadataGenParam);

        return metadataGenParam;
    }

    /**
     * Adds nothing by default; subclasses override it to add plugins, operations and buttons.
     */
    protected void fillMetadataGenParam(MetadataGenParam metadataGenParam) { }

    /**
     * Parent id, model type and table name all come from the model entity, with the table name
     * taken from its alias. The app is fixed to hspm and the type to NORMAL_METADATA.
     */
    protected void BaseParamInit(String metaDataNumber, String metaDataName, String modelEntityNumber, BaseParam baseParam, String entityNumber) {
        baseParam.setMetadataName(metaDataName);
        baseParam.setMetadataNumber(metaDataNumber);
        FormMetadata parentFormMetadata = MetadataUtils.getFormMetadataByNumber(modelEntityNumber);
        baseParam.setModelType(parentFormMetadata.getModelType());
        baseParam.setParentId(parentFormMetadata.getEntityId());
        baseParam.setBizUnitId(getBizUnitId());
        baseParam.setAppId("hspm");
        baseParam.setType(MetadataGenTypeEnum.NORMAL_METADATA);
        baseParam.setTableName(MetadataUtils.getMainEntityType(modelEntityNumber).getAlias());
    }

    /**
     * Supplies the business unit id that BaseParamInit stores.
     */
    protected abstract String getBizUnitId();
    /**
     * Returns null by default, so only EmbedEntityNumber is written to the task context.
     */
    protected String getAddContextKey() {
        return null;
    }
    /**
     * Receives the hspm number derived in doOperate and returns the number the form is generated
     * under.
     */
    protected abstract String getMetaEntityNumber(String entityNumber);
}
