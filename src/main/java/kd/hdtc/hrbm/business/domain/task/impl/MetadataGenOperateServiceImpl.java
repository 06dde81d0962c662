/*
 * Generates metadata from the task's run parameters, using the data part of the run parameter JSON
 * as the generation input and the mappingRule parameter to pick its type. The generated entity is
 * recorded in the operate result. When a task run context exists, its number is also published in
 * that context so later steps can read it.
 */
package kd.hdtc.hrbm.business.domain.task.impl;

import java.util.Collections;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.hdtc.hrbm.business.domain.task.AbstractOperateService;
import kd.hdtc.hrbm.business.domain.task.bo.RunParamBo;
import kd.hdtc.hrbm.business.domain.task.context.TaskRunContext;
import kd.hdtc.hrdbs.business.application.service.metadata.IDynamicMetadataApplicationService;
import kd.hdtc.hrdbs.common.enums.MetadataGenTypeEnum;
import kd.hdtc.hrdbs.common.exception.HRDBSBizException;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenResult;

/**
 * 按运行参数 mappingRule 生成元数据（新实体、扩展、分录扩展），并把生成的实体编码放入上下文 resultEntityNumber
 */
public class MetadataGenOperateServiceImpl extends AbstractOperateService {

    private final IDynamicMetadataApplicationService dynamicMetadataApplicationService =
            kd.hdtc.hrdbs.business.common.ServiceFactory.getService(IDynamicMetadataApplicationService.class);

    @Override
    protected void doOperate() {
        // The type set below replaces the one in the JSON, while every other setting from the JSON
        // passes through unchanged.
        MetadataGenParam metadataGenParam = SerializationUtils.fromJsonString(getRunParamStr(), RunParamBo.class).getData();
        String mappingRule = getRunParamStrByKey("mappingRule");
        // Any other mappingRule value leaves the type as the JSON gave it.
        if ("generate_isv_entity".equals(mappingRule)) {
            metadataGenParam.getBaseParam().setType(MetadataGenTypeEnum.NORMAL_METADATA);
        } else if ("extEntity".equals(mappingRule)) {
            metadataGenParam.getBaseParam().setType(MetadataGenTypeEnum.EXTEND_METADATA);
        } else if ("generate_isv_entry".equals(mappingRule)) {
            metadataGenParam.getBaseParam().setType(MetadataGenTypeEnum.EXTEND_ENTRY_METADATA);
        }
        MetadataGenResult result = dynamicMetadataApplicationService.generate(metadataGenParam);
        // On failure the cause is wrapped with error code hrdbs.metadataGenError, and nothing is
        // recorded or published.
        if (!result.isSuccess()) {
            throw new HRDBSBizException(result.getThrowable(), new ErrorCode("hrdbs.metadataGenError", "hrdbs.metadataGenError"));
        }
        getOperateResultBo().getDataResultBo().addMetadataResultBo(result.getEntityNumber(), result.getEntityId(), result.getVersionNumber());
        // TaskRunContext.get() is null outside a task run, and then publishing under
        // resultEntityNumber is skipped.
        if (TaskRunContext.get() != null) {
            TaskRunContext.get().addContextValue(Collections.singletonMap("resultEntityNumber", result.getEntityNumber()));
        }
    }
}
