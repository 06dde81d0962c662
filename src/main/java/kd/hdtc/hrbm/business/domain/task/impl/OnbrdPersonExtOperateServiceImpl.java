/*
 * Regenerates the onboarding person home page as an extension of its existing form, adding the
 * fields given in the task's run parameters. doOperate maps the model entity number to an
 * OnBrdPersonEnum entry and builds a MetadataGenParam from the deserialized run parameters. It
 * attaches a base section describing the existing page and records the generated entity in the
 * operation result. A model number without an enum entry ends the task with nothing generated or
 * recorded.
 */
package kd.hdtc.hrbm.business.domain.task.impl;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.metadata.form.FormMetadata;
import kd.hdtc.hrbm.business.domain.task.AbstractOperateService;
import kd.hdtc.hrbm.business.domain.task.bo.RunParamBo;
import kd.hdtc.hrbm.common.enums.OnBrdPersonEnum;
import kd.hdtc.hrdbs.business.application.service.metadata.IDynamicMetadataApplicationService;
import kd.hdtc.hrdbs.business.common.ServiceFactory;
import kd.hdtc.hrdbs.business.domain.metadata.entity.IBizUnitEntityService;
import kd.hdtc.hrdbs.common.enums.MetadataGenTypeEnum;
import kd.hdtc.hrdbs.common.exception.HRDBSBizException;
import kd.hdtc.hrdbs.common.pojo.metadata.BaseParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenResult;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * 入职人员首页扩展字段
 * 1、重新生成扩展后的入职人员首页页面字段
 */
public class OnbrdPersonExtOperateServiceImpl extends AbstractOperateService {

    /**
     * Both services are looked up once per instance through ServiceFactory.
     */
    private final IDynamicMetadataApplicationService dynamicMetadataApplicationService =
            ServiceFactory.getService(IDynamicMetadataApplicationService.class);
    private final IBizUnitEntityService bizUnitEntityService =
            ServiceFactory.getService(IBizUnitEntityService.class);

    @Override
    protected void doOperate() {
        String modelEntityNumber = getRunParamStrByKey("modelEntityNumber");
        // Returns null for a number with no matching entry, which the early return below handles.
        OnBrdPersonEnum personEnum = OnBrdPersonEnum.getEnumByHcfNumber(modelEntityNumber);
        if (personEnum == null) {
            return;
        }
        MetadataGenResult result = dynamicMetadataApplicationService.generate(buildMetadataGenParam(personEnum));
        if (!result.isSuccess()) {
            throw new HRDBSBizException(result.getThrowable(), new ErrorCode("hrdbs.metadataGenError", "hrdbs.metadataGenError"));
        }
        getOperateResultBo().getDataResultBo()
                .addMetadataResultBo(result.getEntityNumber(), result.getEntityId(), result.getVersionNumber());
    }

    private MetadataGenParam buildMetadataGenParam(OnBrdPersonEnum personEnum) {
        String entityNumber = personEnum.getOnBrdPageNumber();
        // 1、基础信息
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        // The whole run-parameter string is parsed again as a RunParamBo. Its data object supplies
        // the field list, while any base section it carries is replaced by the new BaseParam
        // below.
        RunParamBo bo = SerializationUtils.fromJsonString(getRunParamStr(), RunParamBo.class);
        MetadataGenParam metadataGenParam = bo.getData();
        BaseParam baseParam = new BaseParam();
        metadataGenParam.setBaseParam(baseParam);
        baseParam.setMetadataNumber(entityNumber);
        baseParam.setMetadataName(mainType.getDisplayName().getLocaleValue());
        FormMetadata formMetadata = MetadataUtils.getFormMetadataByNumber(entityNumber);
        // The existing page's entity id becomes the parent. With EXTEND_METADATA the result is
        // generated as an extension of that page.
        baseParam.setParentId(formMetadata.getEntityId());
        baseParam.setModelType(formMetadata.getModelType());
        baseParam.setType(MetadataGenTypeEnum.EXTEND_METADATA);
        // When no business unit is found for the page's entity and app, bizUnitId is set to null.
        baseParam.setBizUnitId(
                bizUnitEntityService.getMetadataBizUnit(formMetadata.getEntityId(), formMetadata.getBizappId())
                        .orElse(null));
        baseParam.setAppId(mainType.getAppId());

        // 2、字段信息
        metadataGenParam.getFieldParamList().forEach(field -> {
            field.cancelAutoGenFieldName();

            // 设置字段所在区域
            field.setContainerNumber(personEnum.getFieldArea());
        });

        return metadataGenParam;
    }
}
