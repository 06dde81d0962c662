/*
 * Generates extension metadata whose parent is the form named by the refEntityNumber run
 * parameter. doOperate starts from the MetadataGenParam deserialized from the run parameters,
 * replaces its base parameters, filters its fields and sends it to the dynamic metadata service.
 * On success the new entity number, id and version go into the operate result, and the entity
 * number also goes into the task run context as EmbedEntityNumber.
 */
package kd.hdtc.hrbm.business.domain.task.impl;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.metadata.form.FormMetadata;
import kd.hdtc.hrbm.business.domain.task.AbstractOperateService;
import kd.hdtc.hrbm.business.domain.task.bo.RunParamBo;
import kd.hdtc.hrbm.business.domain.task.context.TaskRunContext;
import kd.hdtc.hrdbs.business.application.service.metadata.IDynamicMetadataApplicationService;
import kd.hdtc.hrdbs.business.common.ServiceFactory;
import kd.hdtc.hrdbs.common.enums.MetadataGenTypeEnum;
import kd.hdtc.hrdbs.common.exception.HRDBSBizException;
import kd.hdtc.hrdbs.common.pojo.metadata.BaseParam;
import kd.hdtc.hrdbs.common.pojo.metadata.FieldParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenResult;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * @description 主要应用于单子单据体单据的元数据生成服务
 */

public class StandMgmtSingleLineCardMetadataNewServiceImpl extends AbstractOperateService{

	private static final String  REF_ENTITY_NUMBER = "refEntityNumber";
	
	private final IDynamicMetadataApplicationService dynamicMetadataApplicationService = ServiceFactory.getService(IDynamicMetadataApplicationService.class);


	/**
	 * Metadata number, model type and parent come from entityNumber, while the table name is the
	 * alias of the main entity type of modelEntityNumber; biz unit and app are fixed values.
	 */
	protected void BaseParamInit(String metaDataName, String modelEntityNumber, BaseParam baseParam,String entityNumber) {
		baseParam.setMetadataName(metaDataName);
		baseParam.setMetadataNumber(entityNumber);
		FormMetadata parentFormMetadata = MetadataUtils.getFormMetadataByNumber(entityNumber);
		baseParam.setModelType(parentFormMetadata.getModelType());
		baseParam.setParentId(parentFormMetadata.getEntityId());
		baseParam.setBizUnitId("4KT60NE9=XRG");
		baseParam.setAppId("hspm");
		baseParam.setType(MetadataGenTypeEnum.EXTEND_METADATA);
		baseParam.setTableName(MetadataUtils.getMainEntityType(modelEntityNumber).getAlias());
	}
	
	/**
	 * Drops fields whose isv is "kingdee" and places every remaining field in the container
	 * fs_forminfo, so the list from getFieldParamList must be mutable.
	 */
	protected void fillMetadataGenParam(MetadataGenParam metadataGenParam) {
		List<FieldParam> fieldParamList = metadataGenParam.getFieldParamList();
		fieldParamList.removeIf(fieldParam -> "kingdee".equals(fieldParam.getIsv()));
		for (final FieldParam fieldParam : fieldParamList) {
			fieldParam.setContainerNumber("fs_forminfo");
		}
	}
	
	@Override
	protected void doOperate() {
		String modelEntityNumber = getRunParamStrByKey("modelEntityNumber");
		String entityNumber = "";
		entityNumber = getRunParamStrByKey(REF_ENTITY_NUMBER);
		// The model entity's localized display name becomes the name of the generated metadata.
		String  metaEntityName = EntityMetadataCache.getDataEntityType(modelEntityNumber).getDisplayName().getLocaleValue();

		MetadataGenParam metadataGenParam = getMetadataGenParam(metaEntityName, modelEntityNumber,entityNumber);
		MetadataGenResult result = dynamicMetadataApplicationService.generate(metadataGenParam);
		// A failed generation is rethrown with the service's throwable as cause, so nothing
		// reaches the result or the context.
		if (!result.isSuccess()) {
			throw new HRDBSBizException(result.getThrowable(),
					new ErrorCode("hrdbs.metadataGenError", "hrdbs.metadataGenError"));
		}
		getOperateResultBo().getDataResultBo().addMetadataResultBo(result.getEntityNumber(),
				result.getEntityId(), result.getVersionNumber());
		// 将实体编码赋值到上下文, 传递给下一个节点
		if (TaskRunContext.get() != null) {
			// Skipped when no TaskRunContext is bound, leaving the entity number only in the
			// operate result.
			TaskRunContext.get().addContextValue(Collections.singletonMap("EmbedEntityNumber", result.getEntityNumber()));
		}
	}

	private MetadataGenParam getMetadataGenParam(String metaDataName, String modelEntityNumber,String entityNumber) {
		// Base parameters are set after deserializing, so any the run parameters held are
		// replaced; the field filtering runs last.
		MetadataGenParam metadataGenParam = buildMetadataGenParam(getRunParamStr());
		BaseParam baseParam = new BaseParam();  //动态实体任务参数
		BaseParamInit(metaDataName, modelEntityNumber, baseParam, entityNumber);
        metadataGenParam.setBaseParam(baseParam);
		fillMetadataGenParam(metadataGenParam);
		return metadataGenParam;
	}

	private MetadataGenParam buildMetadataGenParam(String param) {
		// The whole run-parameter JSON is read as a RunParamBo, whose sourceData already is the
		// MetadataGenParam.
		RunParamBo bo = SerializationUtils.fromJsonString(param, RunParamBo.class);
		return bo.getSourceData();
	}
}
