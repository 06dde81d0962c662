/*
 * Reads a metadata-generation request from the task's JSON run parameter and rewrites it into an
 * entry extension of the "soecadm_inputcoll" form. The rewritten request then goes to the dynamic
 * metadata service. doOperate runs three steps in a fixed order: parse, rewrite in place,
 * generate. The rewrite must come before generation because it moves every requested field out of
 * the top-level field list into one entry. On success the generated entity number, id and version
 * are recorded in the operation result. On failure an HRDBSBizException wraps the throwable the
 * service reported.
 */
package kd.hdtc.hrbm.business.domain.task.impl.sihc;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.metadata.form.FormMetadata;
import kd.hdtc.hrbm.business.domain.task.AbstractOperateService;
import kd.hdtc.hrbm.business.domain.task.bo.RunParamBo;
import kd.hdtc.hrbm.common.constant.sihc.SIHCAppRemConstants;
import kd.hdtc.hrdbs.business.application.service.metadata.IDynamicMetadataApplicationService;
import kd.hdtc.hrdbs.business.common.ServiceFactory;
import kd.hdtc.hrdbs.business.domain.metadata.entity.IBizUnitEntityService;
import kd.hdtc.hrdbs.common.enums.MetadataGenTypeEnum;
import kd.hdtc.hrdbs.common.exception.HRDBSBizException;
import kd.hdtc.hrdbs.common.pojo.metadata.BaseParam;
import kd.hdtc.hrdbs.common.pojo.metadata.EntryParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenResult;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

public class SIHCInpCollAddFieldOperateServiceImpl extends AbstractOperateService {
    private final IDynamicMetadataApplicationService dynamicMetadataApplicationService = ServiceFactory.getService(IDynamicMetadataApplicationService.class);

    private final IBizUnitEntityService bizUnitEntityService = ServiceFactory.getService(IBizUnitEntityService.class);

    @Override
    protected void doOperate() {
        // Every later step mutates this same object, so the rewrite and the generate call see one
        // shared request.
        MetadataGenParam metadataGenParam = buildMetadataGenParam(this.getRunParamStr());
        inputCollHandle(metadataGenParam);
        generateHandle(metadataGenParam);
    }

    private void inputCollHandle(MetadataGenParam metadataGenParam) {
        // The request must already carry a BaseParam, because this code modifies it in place and
        // never creates one.
        BaseParam baseParam = metadataGenParam.getBaseParam();
        FormMetadata formMetadata = MetadataUtils.getFormMetadataByNumber("soecadm_inputcoll");
        baseParam.setParentId(formMetadata.getEntityId());
        baseParam.setMetadataNumber(formMetadata.getKey());
        baseParam.setMetadataName(formMetadata.getName().toString());
        // If no biz unit is found, the Optional resolves to null and the biz unit is left unset.
        baseParam.setBizUnitId(bizUnitEntityService.getMetadataBizUnit(formMetadata.getEntityId(), formMetadata.getBizappId()).orElse(null));
        baseParam.setModelType(formMetadata.getModelType());
        // Extends the existing form with an entry table instead of creating a new form.
        baseParam.setType(MetadataGenTypeEnum.EXTEND_ENTRY_METADATA);
        EntryParam entryParam =new  EntryParam();
        // The entry key "entryentity" matches the container number given to each field below,
        // which places the fields inside this entry.
        entryParam.setContainerNumber("advconchildpanelap");
        entryParam.setType("EntryEntity");
        entryParam.setEntryKey("entryentity");
        metadataGenParam.getFieldParamList().forEach(e->{
            // A field type gets the "entry" suffix, for example TextField becomes TextFieldentry.
            e.setType(e.getType().concat("entry"));
            e.setContainerNumber("entryentity");
            // Shifts each index by SIHCAppRemConstants.INDEX, so an incoming index of 2 becomes 2
            // plus that constant.
            e.setIndex(e.getIndex()+ SIHCAppRemConstants.INDEX);
        });
        // The entry receives the same list object. The top-level list is then replaced with an
        // empty one, so each field is generated once, inside the entry only.
        entryParam.setFieldParamList(metadataGenParam.getFieldParamList());
        // The entry list is immutable, so nothing can add a second entry to this request
        // afterwards.
        metadataGenParam.setEntryParamList(ImmutableList.of(entryParam));
        metadataGenParam.setFieldParamList(new ArrayList<>());
    }

    private void generateHandle(MetadataGenParam metadataGenParam) {
        MetadataGenResult result = dynamicMetadataApplicationService.generate(metadataGenParam);
        if (!result.isSuccess()) {
            throw new HRDBSBizException(result.getThrowable(), new ErrorCode("hrdbs.metadataGenError", "hrdbs.metadataGenError"));
        }
        getOperateResultBo().getDataResultBo().addMetadataResultBo(result.getEntityNumber(), result.getEntityId(), result.getVersionNumber());
    }

    private MetadataGenParam buildMetadataGenParam(String param) {
        RunParamBo bo = SerializationUtils.fromJsonString(param, RunParamBo.class);
        return bo.getData();
    }
}
