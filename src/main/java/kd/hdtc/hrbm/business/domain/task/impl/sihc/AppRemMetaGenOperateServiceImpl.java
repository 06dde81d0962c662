/*
 * Redirects a field-extension request onto the soecadm_apprem form. The run parameter JSON becomes
 * one MetadataGenParam that each step mutates in place: appRemHandle moves the fields into the
 * positioninfoflex container and points the base parameter at the form's own metadata, then
 * generateHandle asks the dynamic metadata service to build the extension. The steps must run in
 * that order, because generation reads whatever the handler left in the shared parameter. A failed
 * generation throws, and nothing is added to the operate result.
 */
package kd.hdtc.hrbm.business.domain.task.impl.sihc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.util.CollectionUtils;
import kd.hdtc.hrbm.business.domain.task.AbstractOperateService;
import kd.hdtc.hrbm.business.domain.task.bo.RunParamBo;
import kd.hdtc.hrdbs.business.application.service.metadata.IDynamicMetadataApplicationService;
import kd.hdtc.hrdbs.business.common.ServiceFactory;
import kd.hdtc.hrdbs.business.domain.metadata.entity.IBizUnitEntityService;
import kd.hdtc.hrdbs.common.exception.HRDBSBizException;
import kd.hdtc.hrdbs.common.pojo.metadata.BaseParam;
import kd.hdtc.hrdbs.common.pojo.metadata.EntryParam;
import kd.hdtc.hrdbs.common.pojo.metadata.FieldParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenResult;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * soecadm_apprem 单据扩充处理
 */
public class AppRemMetaGenOperateServiceImpl extends AbstractOperateService {

    /**
     * Both services are fetched once per instance from ServiceFactory and are used only after the
     * parameter has been rewritten.
     */
    private final IDynamicMetadataApplicationService dynamicMetadataApplicationService = ServiceFactory.getService(IDynamicMetadataApplicationService.class);
    private final IBizUnitEntityService bizUnitEntityService = ServiceFactory.getService(IBizUnitEntityService.class);
    /**
     * Container key that every generated field is placed under, whether it came from the header
     * list or from a flattened entry.
     */
    private static final String POSITION_INFO_FLEX = "positioninfoflex";


    @Override
    protected void doOperate() {
        //构建元数据参数
        MetadataGenParam metadataGenParam = buildMetadataGenParam(getRunParamStr());
        //单据扩充处理
        appRemHandle(metadataGenParam);
        //生成扩充字段元数据
        generateHandle(metadataGenParam);
    }

    /**
     * 扩充字段处理，字段统一放入 positioninfoflex 容器，并挂到 soecadm_apprem 单据下
     */
    private void appRemHandle(MetadataGenParam metadataGenParam) {
        //表头字段为空时，将首个分录的字段转为表头字段；否则直接设置容器编码
        List<FieldParam> fieldParamList = metadataGenParam.getFieldParamList();
        if (CollectionUtils.isEmpty(fieldParamList)) {
            List<EntryParam> entryParamList = metadataGenParam.getEntryParamList();
            if (CollectionUtils.isNotEmpty(entryParamList)) {
                // Only the first entry is used; fields of any later entries are dropped when the
                // entry list is cleared below.
                EntryParam entryParam = entryParamList.get(0);
                List<FieldParam> fieldParamListAdd = entryParam.getFieldParamList();
                fieldParamListAdd.forEach(f -> {
                    //去除字段类型末尾的 entry 后缀
                    String fieldType = f.getType().substring(0, f.getType().length() - ("entry".length()));
                    f.setType(fieldType);
                    f.setContainerNumber(POSITION_INFO_FLEX);
                    // Detaching the field from its entry makes it a plain header field inside the
                    // flex container.
                    f.setEntryParam(null);
                });
                metadataGenParam.setFieldParamList(fieldParamListAdd);
                // The entry list is replaced with an empty list rather than null, so no entry is
                // generated next to the promoted fields. When both lists are empty, no field
                // changes and only the base parameter below is retargeted.
                metadataGenParam.setEntryParamList(new ArrayList<>());
            }
        } else {
            fieldParamList.forEach(f -> {
                f.setContainerNumber(POSITION_INFO_FLEX);
            });
        }

        BaseParam baseParam = metadataGenParam.getBaseParam();
        // Whatever form the request named, the base parameter is overwritten so the extension is
        // always built against soecadm_apprem.
        FormMetadata formMetadata = MetadataUtils.getFormMetadataByNumber("soecadm_apprem");
        baseParam.setParentId(formMetadata.getEntityId());
        baseParam.setMetadataNumber(formMetadata.getKey());
        baseParam.setMetadataName(formMetadata.getName().toString());
        // When the form's entity and app resolve to no business unit, the unit id is set to null
        // instead of failing.
        baseParam.setBizUnitId(bizUnitEntityService.getMetadataBizUnit(formMetadata.getEntityId(), formMetadata.getBizappId()).orElse(null));
        baseParam.setModelType(formMetadata.getModelType());
    }

    private void generateHandle(MetadataGenParam metadataGenParam) {
        // 扩充
        MetadataGenResult result = dynamicMetadataApplicationService.generate(metadataGenParam);

        // Failure is reported through the result object rather than an exception, so it is
        // converted here and the original throwable is kept as the cause.
        if (!result.isSuccess()) {
            // 抛出失败异常
            throw new HRDBSBizException(result.getThrowable(), new ErrorCode("hrdbs.metadataGenError", "hrdbs.metadataGenError"));
        }
        // Entity number, id and version of the generated metadata are recorded for the caller of
        // the task.
        getOperateResultBo().getDataResultBo().addMetadataResultBo(result.getEntityNumber(), result.getEntityId(), result.getVersionNumber());
    }


    /**
     * 构建元数据参数
     */
    private MetadataGenParam buildMetadataGenParam(String param) {
        // The JSON is expected to wrap the generation parameter under the data of a RunParamBo;
        // the returned object is the one the later steps mutate.
        RunParamBo bo = SerializationUtils.fromJsonString(param, RunParamBo.class);
        return bo.getData();
    }

}
