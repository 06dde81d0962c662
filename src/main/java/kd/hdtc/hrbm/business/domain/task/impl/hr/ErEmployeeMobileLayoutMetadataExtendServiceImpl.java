/*
 * Extends the mobile layout of a referenced form through the dynamic metadata service and records
 * what it produced. doOperate builds a BaseParam from the string run parameters, supplies the
 * field numbers to show from the source data held in the JSON run parameters, and calls generate.
 * A failed result is rethrown as HRDBSBizException. A successful result has its entity number, id
 * and version added to the operation result. The source data is parsed once and cached on the
 * instance through getSourceParam.
 */
package kd.hdtc.hrbm.business.domain.task.impl.hr;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.hdtc.hrbm.business.domain.task.AbstractOperateService;
import kd.hdtc.hrbm.business.domain.task.bo.RunParamBo;
import kd.hdtc.hrdbs.business.application.service.metadata.IDynamicMetadataApplicationService;
import kd.hdtc.hrdbs.business.common.ServiceFactory;
import kd.hdtc.hrdbs.common.enums.MetadataGenTypeEnum;
import kd.hdtc.hrdbs.common.exception.HRDBSBizException;
import kd.hdtc.hrdbs.common.pojo.metadata.BaseParam;
import kd.hdtc.hrdbs.common.pojo.metadata.FieldParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenResult;

/**
 * @description: 员工花名册移动端扩展移动元数据-实现类
 */
public class ErEmployeeMobileLayoutMetadataExtendServiceImpl extends AbstractOperateService {

    private static final String BIZ_UNIT_ID = "4KT6BALK4MCA";
    /**
     * Filled on first use by getSourceParam and kept for later calls on the same instance.
     */
    private MetadataGenParam sourceParam;
    private static final String REF_FORM_NUMBER = "refFormNumber";
    private static final String REF_FORM_ID = "refFormId";
    private static final String REF_ENTITY_ID = "refEntityId";

    // 动态元数据应用服务
    private final IDynamicMetadataApplicationService dynamicMetadataApplicationService = ServiceFactory.getService(IDynamicMetadataApplicationService.class);

    @Override
    protected void doOperate() {
        /*
        1.构建元数据对象MetadataGenParam.
        2.调用IDynamicMetadataApplicationService#generate()执行移动布局元数据扩展操作;
        3.异常返回错误信息，正常返回执行结果并记录至操作结果对象中;
         */
        MetadataGenParam metadataGenParam = new MetadataGenParam();

        // 构建元数据基础参数
        BaseParam baseParam = new BaseParam();
        metadataGenParam.setBaseParam(baseParam);

        // The model entity is used only to look up the display name given to the new metadata.
        String modelEntityNumber = getRunParamStrByKey("modelEntityNumber");
        baseParam.setMetadataNumber(getRunParamStrByKey(REF_FORM_NUMBER));

        // 元数据name
        String metaEntityName = EntityMetadataCache.getDataEntityType(modelEntityNumber).getDisplayName().getLocaleValue();

        baseParam.setMetadataName(metaEntityName);
        baseParam.setParentId(getRunParamStrByKey(REF_FORM_ID));
        // The referenced entity number is set to an empty string, so the entity is identified only
        // by the refEntityId run parameter below.
        baseParam.setRefEntityNumber("");
        baseParam.setBizUnitId(BIZ_UNIT_ID);
        baseParam.setType(MetadataGenTypeEnum.EXTEND_MOBILE_LAYOUT_METADATA);
        baseParam.setModelType("MobileBillFormModel");
        baseParam.setAppId("hspm");
        baseParam.setEntityId(getRunParamStrByKey(REF_ENTITY_ID));
        // Each field in the source data becomes a field shown on the extended mobile layout, in
        // the same order.
        metadataGenParam.setMobileLayoutShowFieldList(getMobileLayoutShowFieldList());

        // 调用动态元数据服务生成元数据，结果返回服务
        final MetadataGenResult result = dynamicMetadataApplicationService.generate(metadataGenParam);
        // The original throwable is kept as the cause, so callers see why generation failed.
        if(!result.isSuccess()){
            throw new HRDBSBizException(result.getThrowable(), new ErrorCode("hrdbs.metadataGenError","hrdbs.metadataGenError"));
        }
        // 记录元数据信息至操作结果对象
        this.getOperateResultBo().getDataResultBo().addMetadataResultBo(result.getEntityNumber(), result.getEntityId(), result.getVersionNumber());

    }

    /**
     * A source with no fields yields an empty list; a null field list throws a
     * NullPointerException in the stream call.
     */
    private List<String> getMobileLayoutShowFieldList(){
        MetadataGenParam sourceParam = getSourceParam();

        List<FieldParam> fieldParamList= sourceParam.getFieldParamList();

        return fieldParamList.stream()
                .map(FieldParam::getNumber)
                .collect(Collectors.toList());
    }

    /**
     * Parses the whole run parameter JSON into RunParamBo on the first call only, so later changes
     * to the run parameter string are not picked up by the same instance.
     */
    protected final MetadataGenParam getSourceParam(){
        if(sourceParam == null){
            RunParamBo bo = SerializationUtils.fromJsonString(this.getRunParamStr(),RunParamBo.class);
            sourceParam = bo.getSourceData();
        }
        return sourceParam;
    }
}
