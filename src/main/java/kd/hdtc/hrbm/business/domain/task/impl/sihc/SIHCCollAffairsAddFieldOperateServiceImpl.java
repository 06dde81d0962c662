/*
 * Retargets field extensions requested for the soecadm_appremreg or soecadm_appremcoll forms onto
 * the soecadm_appremaffairs form. The run parameter JSON is read into one MetadataGenParam that
 * later steps modify in place. Fields are moved into the appointflex container, and the base
 * parameter is repointed at soecadm_appremaffairs. Then the dynamic metadata service generates the
 * extension, and its entity number, id and version are recorded. Requests for any other form are
 * ignored, and nothing is recorded for them.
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
 * soecadm_appremreg、soecadm_appremcoll 单据扩充处理，字段扩充到 soecadm_appremaffairs 下
 */
public class SIHCCollAffairsAddFieldOperateServiceImpl extends AbstractOperateService {

    private final IDynamicMetadataApplicationService dynamicMetadataApplicationService = ServiceFactory.getService( IDynamicMetadataApplicationService.class );
    private final IBizUnitEntityService bizUnitEntityService = ServiceFactory.getService( IBizUnitEntityService.class );
    /**
     * Container key that receives every extended field on the target form.
     */
    private static final String APPOINT_FLEX = "appointflex";


    @Override
    protected void doOperate() {
        //构建元数据参数
        MetadataGenParam metadataGenParam = buildMetadataGenParam( getRunParamStr() );
        // The form check must come before appRemAffairsHandle, because that step overwrites the
        // metadata number with soecadm_appremaffairs. For any other form, doOperate returns
        // without generating anything or adding a result.
        if (( "soecadm_appremreg" ).equals( metadataGenParam.getBaseParam().getMetadataNumber() ) || ( "soecadm_appremcoll" ).equals( metadataGenParam.getBaseParam().getMetadataNumber() )) {
            //单据扩充处理
            appRemAffairsHandle( metadataGenParam );
            //生成扩充字段元数据
            generateHandle( metadataGenParam );
        }

    }

    /**
     * 扩充字段处理，字段统一放入 appointflex 容器，并挂到 soecadm_appremaffairs 单据下
     */
    private void appRemAffairsHandle(MetadataGenParam metadataGenParam) {
        //表头字段为空时，将首个分录的字段转为表头字段；否则直接设置容器编码
        List<FieldParam> fieldParamList = metadataGenParam.getFieldParamList();
        if (CollectionUtils.isEmpty( fieldParamList )) {
            List<EntryParam> entryParamList = metadataGenParam.getEntryParamList();
            if (CollectionUtils.isNotEmpty( entryParamList )) {
                // Only the first entry's fields are promoted; any further entries are discarded
                // when the entry list is emptied below.
                EntryParam entryParam = entryParamList.get( 0 );
                List<FieldParam> fieldParamListAdd = entryParam.getFieldParamList();
                fieldParamListAdd.forEach( f -> {
                    //去除字段类型末尾的 entry 后缀
                    String fieldType = f.getType().substring( 0, f.getType().length() - ( "entry".length() ) );
                    f.setType( fieldType );
                    f.setContainerNumber( APPOINT_FLEX );
                    f.setEntryParam( null );
                } );
                metadataGenParam.setFieldParamList( fieldParamListAdd );
                // The empty list ensures that no entry is generated alongside the promoted header
                // fields. When both lists start empty, only the base parameter is changed.
                metadataGenParam.setEntryParamList( new ArrayList<>() );
            }
        } else {
            fieldParamList.forEach( f -> {
                f.setContainerNumber( APPOINT_FLEX );
            } );
        }

        BaseParam baseParam = metadataGenParam.getBaseParam();
        // The target is fixed, so requests from both source forms extend the same
        // soecadm_appremaffairs metadata.
        FormMetadata formMetadata = MetadataUtils.getFormMetadataByNumber( "soecadm_appremaffairs" );
        baseParam.setParentId( formMetadata.getEntityId() );
        baseParam.setMetadataNumber( formMetadata.getKey() );
        baseParam.setMetadataName( formMetadata.getName().toString() );
        // The business unit is resolved from the target form's entity and app, and is null when
        // none is found.
        baseParam.setBizUnitId( bizUnitEntityService.getMetadataBizUnit( formMetadata.getEntityId(), formMetadata.getBizappId() ).orElse( null ) );
        baseParam.setModelType( formMetadata.getModelType() );
    }

    private void generateHandle(MetadataGenParam metadataGenParam) {
        // 扩充
        MetadataGenResult result = dynamicMetadataApplicationService.generate( metadataGenParam );

        // Failure comes back as a flag on the result; it is rethrown as a business exception that
        // wraps the original throwable.
        if (!result.isSuccess()) {
            // 抛出失败异常
            throw new HRDBSBizException( result.getThrowable(), new ErrorCode( "hrdbs.metadataGenError", "hrdbs.metadataGenError" ));
        }
        // Only a successful generation reaches this point, so every recorded result belongs to
        // generated metadata.
        getOperateResultBo().getDataResultBo().addMetadataResultBo( result.getEntityNumber(), result.getEntityId(), result.getVersionNumber() );
    }


    /**
     * 构建元数据参数
     */
    private MetadataGenParam buildMetadataGenParam(String param) {
        // The generation parameter is expected under the data of the deserialized RunParamBo.
        RunParamBo bo = SerializationUtils.fromJsonString( param, RunParamBo.class );
        return bo.getData();
    }

}
