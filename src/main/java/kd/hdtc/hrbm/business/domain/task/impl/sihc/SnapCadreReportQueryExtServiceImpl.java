/*
 * Builds a platform query definition with "soebs_cadrefilesnapreportquery" as its main entity. It
 * adds one sub-entity for each enabled "hrbm_modcadrereport" record that has snap entries, plus
 * query fields taken from each record's field info. initData must run first, because it loads the
 * source type and records into fields shared by all the builders. buildGenParam then builds the
 * main entity, the sub-entities and the fields, in that order. Each step reads what the previous
 * one stored. Any exception is logged and rethrown, so the task fails with its original cause.
 */
package kd.hdtc.hrbm.business.domain.task.impl.sihc;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.QueryEntityType;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.hdtc.hrbm.business.domain.task.AbstractOperateService;
import kd.hdtc.hrbm.business.domain.task.bo.MetadataDataResultBo;
import kd.hdtc.hrbm.business.domain.task.impl.sihc.bo.SnapReportEntityInfo;
import kd.hdtc.hrbm.business.domain.task.impl.sihc.bo.SnapReportFieldInfo;
import kd.hdtc.hrdbs.business.application.service.metadata.IDynamicQueryApplicationService;
import kd.hdtc.hrdbs.business.common.ServiceFactory;
import kd.hdtc.hrdbs.business.domain.metadata.entity.IBizUnitEntityService;
import kd.hdtc.hrdbs.common.enums.query.KsqlQueryWay;
import kd.hdtc.hrdbs.common.enums.query.QuerySchema;
import kd.hdtc.hrdbs.common.pojo.query.HRCSQuerySchema;
import kd.hdtc.hrdbs.common.pojo.query.QueryEntity;
import kd.hdtc.hrdbs.common.pojo.query.QueryField;
import kd.hdtc.hrdbs.common.pojo.query.QueryGenParam;
import kd.hdtc.hrdbs.common.exception.HRDBSBizException;
import kd.hdtc.hrdbs.common.pojo.query.QueryGenResult;
import kd.hdtc.hrdbs.common.pojo.query.RelationCondition;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @description: 快照报表动态查询方案构建
 */
public class SnapCadreReportQueryExtServiceImpl extends AbstractOperateService {
	/**
	 * Set by initData and read by buildGenParam and buildMainEntity, so it is null until initData
	 * runs.
	 */
	private QueryEntityType sourceQueryType;
	/**
	 * Set by buildMainEntity and linked from every sub-entity. This is why buildGenParam builds
	 * the main entity before the sub-entity list.
	 */
	private QueryEntity mainEntity;
	private final IBizUnitEntityService bizUnitEntityService = ServiceFactory.getService(IBizUnitEntityService.class);
	private final IDynamicQueryApplicationService dynamicQueryApplicationService = ServiceFactory.getService(IDynamicQueryApplicationService.class);
	private static final HRBaseServiceHelper MOD_CADRE_REPORT_REPOSITORY = HRBaseServiceHelper.create("hrbm_modcadrereport");
	/**
	 * Enabled report records loaded by initData. The sub-entity builder and the field builder
	 * iterate the same array, so both see one record set.
	 */
	DynamicObject[] allModCadreReportDOArr;
	private static final Log LOG = LogFactory.getLog(SnapCadreReportQueryExtServiceImpl.class);

	@Override
	protected void doOperate() {
		LOG.info("SnapCadreReportQueryExtServiceImpl.start");
		try {
			this.initData();
			QueryGenResult result = dynamicQueryApplicationService.generatePlatformQuery(this.buildGenParam());
			if (!result.isSuccess()) {
				throw new HRDBSBizException(result.getThrowable(), new ErrorCode("hrdbs.queryGenError", "hrdbs.queryGenError"));
			}
			// Only the generated extension query's id and number are recorded.
			getOperateResultBo().getDataResultBo().addMetadataDataResultBoList(new MetadataDataResultBo(result.getExtQueryId(), result.getExtQueryNumber()));
		} catch (Exception exception) {
			LOG.error("SnapCadreReportQueryExtServiceImpl.doOperate error: ", exception);
			throw exception;
		}
	}

	/**
	 * 初始化
	 */
	private void initData() {
		this.sourceQueryType = (QueryEntityType) MetadataUtils.getMainEntityType("soebs_cadrefilesnapreportquery");
		// Loads only records whose "enable" value equals "1".
		this.allModCadreReportDOArr = MOD_CADRE_REPORT_REPOSITORY.loadDynamicObjectArray(new QFilter[]{new QFilter("enable", "=", "1")});
	}

	private QueryGenParam buildGenParam() {
		QueryGenParam param = new QueryGenParam();
		// The value from getAppId is passed as an app number and resolved to the app id.
		String appId = BizAppServiceHelp.getAppIdByAppNumber(this.sourceQueryType.getAppId());
		param.setAppId(appId);
		// The query number reuses the source type's name, so the form metadata loaded below
		// belongs to the source query itself and supplies the biz unit.
		param.setNumber(this.sourceQueryType.getName());
		param.setName(this.sourceQueryType.getDisplayName().getLocaleValue());
		// 设置主体实体
		param.setMainEntity(this.buildMainEntity());
		FormMetadata formMetadata = MetadataUtils.getFormMetadataByNumber(param.getNumber());
		param.setUnit(this.bizUnitEntityService.getMetadataBizUnit(formMetadata.getEntityId(), formMetadata.getBizappId()).orElse(null));

		// 设置子查询实体列表
		param.setSubQueryEntityList(this.buildSubQueryEntityList());
		// 设置查询字段列表
		param.setQueryFieldList(this.buildQueryFieldList(param));
		// 设置执行器
		HRCSQuerySchema querySchema = new HRCSQuerySchema();
		// The query runs as KSQL in SQL query mode.
		querySchema.setQuerySchema(QuerySchema.KSQL);
		querySchema.setKsqlQueryWay(KsqlQueryWay.SQL_QUERY);
		param.setHrcsQuerySchema(querySchema);

		return param;
	}

	private List<QueryField> buildQueryFieldList(QueryGenParam queryGenParam) {
		List<QueryField> queryFieldList = Lists.newArrayListWithCapacity(16);
		for (DynamicObject dynamicObject : this.allModCadreReportDOArr) {
			SnapReportEntityInfo snapReportEntityInfo = SnapCadreRosterHelper.getSnapReportEntityInfo(dynamicObject);
			List<SnapReportFieldInfo> snapReportFieldInfoList = snapReportEntityInfo.getSnapReportFieldInfoList();

			// Fields attach to the first sub-entity whose number matches the record's entity
			// number. Records skipped for empty snap entries have no sub-entity, so they
			// contribute no fields.
			Optional<QueryEntity> subQueryEntity = queryGenParam.getSubQueryEntityList().stream()
					.filter(entity ->
							HRStringUtils.equals(entity.getNumber(), snapReportEntityInfo.getNumber()))
					.findFirst();
			if (!subQueryEntity.isPresent()) {
				continue;
			}
			for (SnapReportFieldInfo snapReportFieldInfo : snapReportFieldInfoList) {
				QueryField queryField = new QueryField();
				// The field is added before it is filled in. The list holds the same object, so
				// the setters below still apply.
				queryFieldList.add(queryField);

				queryField.setFieldNumber(snapReportFieldInfo.getNumber());
				Object fieldNameObj = snapReportFieldInfo.getName();
				String fieldName;
				// The name is either a map from language tag to text or a plain value. With a map,
				// the current language tag picks the text, and a missing tag gives null. Otherwise
				// String.valueOf is used, which turns a null into the text "null".
				if (fieldNameObj instanceof Map) {
					fieldName = ((Map<?, String>) fieldNameObj).get(Lang.get().getLangTag());
				} else {
					fieldName = String.valueOf(fieldNameObj);
				}
				queryField.setFieldName(fieldName);
				queryField.setQueryEntity(subQueryEntity.get());
			}
		}

		return queryFieldList;
	}

	private QueryEntity buildMainEntity() {
		QueryEntity queryEntity = new QueryEntity();
		// The entity name serves as both number and alias of the main entity.
		queryEntity.setNumber(this.sourceQueryType.getEntityName());
		queryEntity.setName(this.sourceQueryType.getDisplayName().getLocaleValue());
		queryEntity.setAlias(this.sourceQueryType.getEntityName());
		this.mainEntity = queryEntity;
		return queryEntity;
	}

	private List<QueryEntity> buildSubQueryEntityList() {
		List<QueryEntity> queryEntityList = Lists.newArrayListWithCapacity(10);
		// A null or empty record array yields an empty sub-entity list.
		if (this.allModCadreReportDOArr == null || this.allModCadreReportDOArr.length == 0) {
			return queryEntityList;
		}

		for (DynamicObject dynamicObject : this.allModCadreReportDOArr) {
			// Records with no rows in "entryentity_snap" get no sub-entity.
			if (CollectionUtils.isEmpty(dynamicObject.getDynamicObjectCollection("entryentity_snap"))) {
				continue;
			}
			QueryEntity currEntityBo = this.buildCurrEntity(dynamicObject);
			queryEntityList.add(currEntityBo);
		}

		return queryEntityList;
	}

	private QueryEntity buildCurrEntity(DynamicObject modCadreReportDO) {
		QueryEntity queryEntity = new QueryEntity();
		SnapReportEntityInfo snapReportEntityInfo = SnapCadreRosterHelper.getSnapReportEntityInfo(modCadreReportDO);
		queryEntity.setNumber(snapReportEntityInfo.getNumber());

		// Resolves the localized name the same way as the field names.
		Object entityNameObj = snapReportEntityInfo.getName();
		String entityName;
		if (entityNameObj instanceof Map) {
			entityName = ((Map<?, String>) entityNameObj).get(Lang.get().getLangTag());
		} else {
			entityName = String.valueOf(entityNameObj);
		}
		queryEntity.setName(entityName);
		queryEntity.setAlias(snapReportEntityInfo.getNumber());
		// Every sub-entity points at the shared main entity built earlier.
		queryEntity.setMainQueryEntity(this.mainEntity);
		// 组装主实体关系
		List<RelationCondition> cadreFileSnapConditionList = SnapCadreRosterHelper.getCadreFileSnapConditionList(modCadreReportDO);
		queryEntity.setRelationConditionList(cadreFileSnapConditionList);
		return queryEntity;
	}
}
