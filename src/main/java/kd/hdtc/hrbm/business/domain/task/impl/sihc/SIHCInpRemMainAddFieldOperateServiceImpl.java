/*
 * Reads a metadata-generation request from the task's JSON run parameter and points its base
 * settings at the "soecadm_inpremmain" form. The request is then passed to the dynamic metadata
 * service. Parsing, rewriting and generating run in that order on one shared request object. A
 * successful result's entity number, id and version are recorded in the operation result. A failed
 * result is rethrown as an HRDBSBizException.
 */
package kd.hdtc.hrbm.business.domain.task.impl.sihc;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.metadata.form.FormMetadata;
import kd.hdtc.hrbm.business.domain.task.AbstractOperateService;
import kd.hdtc.hrbm.business.domain.task.bo.RunParamBo;
import kd.hdtc.hrdbs.business.application.service.metadata.IDynamicMetadataApplicationService;
import kd.hdtc.hrdbs.business.common.ServiceFactory;
import kd.hdtc.hrdbs.business.domain.metadata.entity.IBizUnitEntityService;
import kd.hdtc.hrdbs.common.exception.HRDBSBizException;
import kd.hdtc.hrdbs.common.pojo.metadata.BaseParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenResult;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

public class SIHCInpRemMainAddFieldOperateServiceImpl extends AbstractOperateService {
    private final IDynamicMetadataApplicationService dynamicMetadataApplicationService = ServiceFactory.getService(IDynamicMetadataApplicationService.class);

    private final IBizUnitEntityService bizUnitEntityService = ServiceFactory.getService(IBizUnitEntityService.class);

    @Override
    protected void doOperate() {
        MetadataGenParam metadataGenParam = buildMetadataGenParam(this.getRunParamStr());
        // Only the parent, number, name, biz unit and model type are overwritten. The generation
        // type and the field list stay exactly as the run parameter supplied them.
        inpRemMainHandle(metadataGenParam);
        generateHandle(metadataGenParam);
    }

    private void inpRemMainHandle(MetadataGenParam metadataGenParam) {
        BaseParam baseParam = metadataGenParam.getBaseParam();
        FormMetadata formMetadata = MetadataUtils.getFormMetadataByNumber("soecadm_inpremmain");
        baseParam.setParentId(formMetadata.getEntityId());
        baseParam.setMetadataNumber(formMetadata.getKey());
        baseParam.setMetadataName(formMetadata.getName().toString());
        // If no biz unit is found, the Optional resolves to null and the biz unit is left unset.
        baseParam.setBizUnitId(bizUnitEntityService.getMetadataBizUnit(formMetadata.getEntityId(), formMetadata.getBizappId()).orElse(null));
        baseParam.setModelType(formMetadata.getModelType());
    }

    private void generateHandle(MetadataGenParam metadataGenParam) {
        MetadataGenResult result = dynamicMetadataApplicationService.generate(metadataGenParam);
        if (!result.isSuccess()) {
            throw new HRDBSBizException(result.getThrowable(), new ErrorCode("hrdbs.metadataGenError", "hrdbs.metadataGenError"));
        }
        getOperateResultBo().getDataResultBo().addMetadataResultBo(result.getEntityNumber(), result.getEntityId(), result.getVersionNumber());
    }

    private MetadataGenParam buildMetadataGenParam(String param) {
        // The run parameter must hold a serialized RunParamBo, and only its data part is used.
        RunParamBo bo = SerializationUtils.fromJsonString(param, RunParamBo.class);
        return bo.getData();
    }
}
