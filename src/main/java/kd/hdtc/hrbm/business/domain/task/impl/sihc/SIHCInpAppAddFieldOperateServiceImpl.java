/*
 * Attaches requested extension fields to the soecadm_inpapp form. The run parameter JSON becomes a
 * MetadataGenParam, and only its base parameter is rewritten: parent entity, metadata number and
 * name, business unit and model type now come from soecadm_inpapp. The field and entry lists are
 * passed through unchanged to the dynamic metadata service. A failed generation throws; a
 * successful one records the entity number, id and version.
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

/**
 * 【SIHC】 soecadm_inpapp 单据扩充处理
 */
public class SIHCInpAppAddFieldOperateServiceImpl extends AbstractOperateService {

    private final IDynamicMetadataApplicationService dynamicMetadataApplicationService = ServiceFactory.getService( IDynamicMetadataApplicationService.class );
    private final IBizUnitEntityService bizUnitEntityService = ServiceFactory.getService( IBizUnitEntityService.class );

    /**
     * The base parameter must be rewritten before generation, because the generator reads the
     * parent and model type from it.
     */
    @Override
    protected void doOperate() {
        //构建元数据参数
        MetadataGenParam metadataGenParam = buildMetadataGenParam( getRunParamStr() );
        //单据扩充处理
        inpAppHandle( metadataGenParam );
        //生成扩充字段元数据
        generateHandle( metadataGenParam );
    }

    /**
     * 将扩充字段挂到 soecadm_inpapp 单据下
     */
    private void inpAppHandle(MetadataGenParam metadataGenParam) {
        BaseParam baseParam = metadataGenParam.getBaseParam();
        // Whatever form the request named, it is replaced, so the extension always lands on
        // soecadm_inpapp.
        FormMetadata formMetadata = MetadataUtils.getFormMetadataByNumber( "soecadm_inpapp" );
        baseParam.setParentId( formMetadata.getEntityId() );
        baseParam.setMetadataNumber( formMetadata.getKey() );
        baseParam.setMetadataName( formMetadata.getName().toString() );
        // A missing business unit becomes null rather than an error.
        baseParam.setBizUnitId( bizUnitEntityService.getMetadataBizUnit( formMetadata.getEntityId(), formMetadata.getBizappId() ).orElse( null ) );
        baseParam.setModelType( formMetadata.getModelType() );
    }

    /**
     * 生成扩充字段元数据
     */
    private void generateHandle(MetadataGenParam metadataGenParam) {
        // 扩充
        MetadataGenResult result = dynamicMetadataApplicationService.generate( metadataGenParam );

        // A failed result is converted into a business exception that carries the original
        // throwable as its cause.
        if (!result.isSuccess()) {
            // 抛出失败异常
            throw new HRDBSBizException( result.getThrowable(), new ErrorCode( "hrdbs.metadataGenError", "hrdbs.metadataGenError" ));
        }
        // Recorded only after a successful generation.
        getOperateResultBo().getDataResultBo().addMetadataResultBo( result.getEntityNumber(), result.getEntityId(), result.getVersionNumber() );
    }


    /**
     * 构建元数据参数
     */
    private MetadataGenParam buildMetadataGenParam(String param) {
        // Expects the JSON to hold the generation parameter under the data of a RunParamBo.
        RunParamBo bo = SerializationUtils.fromJsonString( param, RunParamBo.class );
        return bo.getData();
    }

}
