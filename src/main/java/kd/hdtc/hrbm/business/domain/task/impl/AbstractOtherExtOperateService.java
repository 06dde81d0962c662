/*
 * Turns the run parameters into an extension request for one existing form and submits it to the
 * dynamic metadata application service. doOperate serializes the run parameters and
 * buildMetadataGenParam parses them back. It then overwrites the base part from the form's entity
 * type and form metadata, and places each requested field in the subclass's container. A failed
 * generation is thrown as HRDBSBizException; a successful one is recorded as metadata in the
 * operation result. Subclasses give the form and container keys and may change each field through
 * fillFieldParam.
 */
package kd.hdtc.hrbm.business.domain.task.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.hdtc.hrbm.business.domain.task.AbstractOperateService;
import kd.hdtc.hrbm.business.domain.task.bo.RunParamBo;
import kd.hdtc.hrdbs.business.application.service.metadata.IDynamicMetadataApplicationService;
import kd.hdtc.hrdbs.business.common.ServiceFactory;
import kd.hdtc.hrdbs.business.domain.metadata.entity.IBizUnitEntityService;
import kd.hdtc.hrdbs.common.enums.MetadataGenTypeEnum;
import kd.hdtc.hrdbs.common.exception.HRDBSBizException;
import kd.hdtc.hrdbs.common.pojo.metadata.BaseParam;
import kd.hdtc.hrdbs.common.pojo.metadata.FieldParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenResult;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * general Ext header field operation service
 * <p>把运行参数 data 中的字段作为表头字段扩展到已有表单 entityNumber() 的容器 containerNumber() 中，
 * 字段排在容器现有子控件之后；生成的扩展记入操作结果。
 */
public abstract class AbstractOtherExtOperateService extends AbstractOperateService {

    private static final Log LOG = LogFactory.getLog(AbstractOtherExtOperateService.class);

    private final IDynamicMetadataApplicationService dynamicMetadataApplicationService = ServiceFactory.getService(IDynamicMetadataApplicationService.class);

    private final IBizUnitEntityService bizUnitEntityService = ServiceFactory.getService(IBizUnitEntityService.class);

    /**
     * 被扩展的表单编码
     */
    protected abstract String entityNumber();

    /**
     * 放新字段的容器（控件key）
     */
    protected abstract String containerNumber();

    /**
     * 逐个调整字段（容器与位置已设置）；默认不改动
     */
    protected void fillFieldParam(FieldParam fieldParam) {
    }

    @Override
    protected void doOperate() {
        // getRunParamStr is the whole run parameter map as JSON, so data is read from that text.
        MetadataGenResult result = dynamicMetadataApplicationService.generate(buildMetadataGenParam(getRunParamStr()));
        if (!result.isSuccess()) {
            // The generator's throwable is passed on as the cause, and nothing is added to the
            // result on failure.
            throw new HRDBSBizException(result.getThrowable(),
                new ErrorCode("hrdbs.metadataGenError", "hrdbs.metadataGenError"));
        }
        // Records the entity number, id and version reported by the generator.
        getOperateResultBo().getDataResultBo().addMetadataResultBo(result.getEntityNumber(), result.getEntityId(), result.getVersionNumber());
    }

    private MetadataGenParam buildMetadataGenParam(String param) {
        RunParamBo bo = SerializationUtils.fromJsonString(param, RunParamBo.class);
        // Missing data gives an empty MetadataGenParam instead of a null.
        MetadataGenParam metadataGenParam = bo.getData() == null ? new MetadataGenParam() : bo.getData();

        // base param
        String entityNumber = this.entityNumber();
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        // Any other base settings from data are kept; only the fields set below are overwritten.
        BaseParam baseParam = metadataGenParam.getBaseParam();
        if (baseParam == null) {
            baseParam = new BaseParam();
            metadataGenParam.setBaseParam(baseParam);
        }
        // These base fields always come from the form, so values for them in the JSON are
        // replaced.
        baseParam.setMetadataNumber(entityNumber);
        baseParam.setMetadataName(mainType.getDisplayName().getLocaleValue());
        FormMetadata formMetadata = MetadataUtils.getFormMetadataByNumber(entityNumber);
        baseParam.setParentId(formMetadata.getEntityId());
        baseParam.setModelType(formMetadata.getModelType());
        // Marks the request as an extension whose parent is the form's entity id, set above.
        baseParam.setType(MetadataGenTypeEnum.EXTEND_METADATA);
        // When no business unit is found, the unit id is set to null.
        baseParam.setBizUnitId(bizUnitEntityService.getMetadataBizUnit(formMetadata.getEntityId(), formMetadata.getBizappId()).orElse(null));
        baseParam.setAppId(mainType.getAppId());

        // fieldparam: into the container, after its current children
        String containerKey = this.containerNumber();
        ControlAp<?> containerAp = null;
        // Items are searched as one flat list, and the first control whose key matches is taken.
        for (ControlAp<?> controlAp : formMetadata.getItems()) {
            if (containerKey.equals(controlAp.getKey())) {
                containerAp = controlAp;
                break;
            }
        }
        List<FieldParam> fieldParamList = new ArrayList<>(10);
        // A missing container only logs a warning; the field list becomes empty and generation
        // still runs with no fields.
        if (containerAp == null) {
            LOG.warn("not found container, containerKey:{}", containerKey);
        } else {
            int maxIndex = getContainerMaxIndex(formMetadata, containerAp);
            for (FieldParam field : metadataGenParam.getFieldParamList()) {
                field.setContainerNumber(containerKey);
                // Each field takes the next index after the current largest. For example, children
                // at 1, 3 and 4 give new fields 5 and 6. The cap stops overflow at
                // Integer.MAX_VALUE, so fields past it share that index.
                maxIndex = maxIndex < Integer.MAX_VALUE ? maxIndex + 1 : maxIndex;
                field.setIndex(maxIndex);
                // Runs after container and index are set, so a subclass may still override either.
                fillFieldParam(field);
                fieldParamList.add(field);
            }
        }
        // Replaces the list with only the fields processed above.
        metadataGenParam.setFieldParamList(fieldParamList);
        return metadataGenParam;
    }

    /**
     * 容器直接子控件的最大位置，无子控件时为0
     */
    private int getContainerMaxIndex(FormMetadata formMetadata, ControlAp<?> containerAp) {
        int maxIndex = 0;
        for (ControlAp<?> controlAp : formMetadata.getItems()) {
            // Only direct children count, those whose parent id is the container's id; indexes of
            // zero or below leave the result at 0.
            if (containerAp.getId().equals(controlAp.getParentId()) && controlAp.getIndex() > maxIndex) {
                maxIndex = controlAp.getIndex();
            }
        }
        return maxIndex;
    }
}
