/*
 * Generates extension metadata for a form from that form's own metadata plus containers supplied
 * by a subclass. doOperate takes the form number from getErManFileEntityNumber, fills base
 * parameters from its form metadata and biz unit, asks getContainerParamList for containers based
 * on the modelEntityNumber run parameter, and throws HRDBSBizException if generation fails. The
 * protected helpers below are not called by doOperate itself: they build a show-param filter as
 * JSON and join fields chosen by the classify run parameter.
 */
package kd.hdtc.hrbm.business.domain.task.impl.hr;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.utils.Uuid16;
import kd.bos.exception.ErrorCode;
import kd.bos.metadata.form.FormMetadata;
import kd.hdtc.hrbm.business.domain.task.AbstractOperateService;
import kd.hdtc.hrbm.common.enums.hr.HrPiPersonClassifyEnum;
import kd.hdtc.hrdbs.business.application.service.metadata.IDynamicMetadataApplicationService;
import kd.hdtc.hrdbs.business.common.ServiceFactory;
import kd.hdtc.hrdbs.business.domain.metadata.entity.IBizUnitEntityService;
import kd.hdtc.hrdbs.common.enums.MetadataGenTypeEnum;
import kd.hdtc.hrdbs.common.exception.HRDBSBizException;
import kd.hdtc.hrdbs.common.pojo.metadata.BaseParam;
import kd.hdtc.hrdbs.common.pojo.metadata.ContainerParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenResult;
import kd.hdtc.hrdbs.common.util.JsonUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * 标准模型嵌入式字段生成抽象
 */
public abstract class AbstractEmbedOperateService extends AbstractOperateService {

	private final IDynamicMetadataApplicationService dynamicMetadataApplicationService = ServiceFactory.getService(
			IDynamicMetadataApplicationService.class);

	/**
	 * Public and final; here it supplies the biz unit of the parent form's metadata.
	 */
	public final IBizUnitEntityService bizUnitEntityService = ServiceFactory.getService(
			IBizUnitEntityService.class);

	@Override
	protected void doOperate() {
		// This number is used as the parent form's metadata number; the modelEntityNumber run
		// parameter only drives the containers.
		String erManFileEntityNumber = getErManFileEntityNumber();
		MetadataGenParam metadataGenParam = getMetadataGenParam(erManFileEntityNumber);
		MetadataGenResult result = dynamicMetadataApplicationService.generate(metadataGenParam);
		if (!result.isSuccess()) {
			throw new HRDBSBizException(result.getThrowable(),
					new ErrorCode("hrdbs.metadataGenError", "hrdbs.metadataGenError"));
		}
		// Reached only on success; the generated entity number, id and version are added to the
		// operate result.
		getOperateResultBo().getDataResultBo().addMetadataResultBo(result.getEntityNumber(),
				result.getEntityId(), result.getVersionNumber());
	}

	/**
	 * 获取人员信息类别的实体编码
	 *
	 * @return 人员信息类别的实体编码
	 */
	protected abstract String getErManFileEntityNumber();

	/**
	 * 获取标准动态实体的页面标识
	 *
	 * @param modelEntityNumber 标准动态实体的编码
	 * @return 标准动态实体的页面标识
	 */
	protected String getBizMetaDataNumber(final String modelEntityNumber) {
		// ermanfile_haos_allpersonexpblock
		return modelEntityNumber.substring(modelEntityNumber.lastIndexOf("_") + 1);
	}

	/**
	 * 获取实体的showParam数据
	 *
	 * @param metaDataNumber 页面标识
	 * @param embedEntityNumber 标准动态实体的编码
	 * @return 实体的showParam数据
	 */
	protected Map<String, Object> getShowParamMap(final String metaDataNumber, final String embedEntityNumber) {
		// The base version ignores both arguments and returns a new empty map on every call.
		return Maps.newHashMap();
	}

	/**
	 * The base version returns a new empty map on every call.
	 */
	protected Map<String, Object> getStyleMap() {
		return Maps.newHashMap();
	}

	/**
	 * Builds a filter with two rows, iscurrentversion and datastatus, each compared with type
	 * "105" against value "1", flagged forList false and serialized with JsonUtils; fresh row ids
	 * mean two calls never give equal strings.
	 */
	protected String getShowParamFilter() {
		final Map<String, Object> showParamFilterMap = Maps.newHashMap();
		final List<Map<String, Object>> filterRowMapList = new ArrayList<>();
		final Map<String, Object> filterRow1Map = getStringObjectMap("iscurrentversion");
		final Map<String, Object> filterRow2Map = getStringObjectMap("datastatus");

		filterRowMapList.add(filterRow1Map);
		filterRowMapList.add(filterRow2Map);
		showParamFilterMap.put("filterRow", filterRowMapList);
		showParamFilterMap.put("forList", false);
		return JsonUtils.toStr(showParamFilterMap);
	}

	/**
	 * Each row gets a fresh Uuid16 id, empty brackets, logic "0", no base data ids and lock false;
	 * its value is a one-element set holding a map with its own fresh id and the value "1".
	 */
	private Map<String, Object> getStringObjectMap(final String fieldName) {
		final Map<String, Object> filterRow1Map = Maps.newHashMap();
		filterRow1Map.put("id", Uuid16.create().toString());
		filterRow1Map.put("leftBracket", "");
		filterRow1Map.put("compareType", "105");
		filterRow1Map.put("fieldName", fieldName);
		filterRow1Map.put("rightBracket", "");
		filterRow1Map.put("logic", "0");
		final Map<String, String> valueMap = Maps.newHashMap();
		valueMap.put("id", Uuid16.create().toString());
		valueMap.put("value", "1");
		filterRow1Map.put("value", Collections.singleton(valueMap));
		filterRow1Map.put("baseDataIds", Arrays.asList());
		filterRow1Map.put("lock", false);
		return filterRow1Map;
	}

	/**
	 * EMP_ATTACHED and DEP_EMP_ATTACHED give ermanfile.employee.id, while PER_ATTACHED and any
	 * other classify value keep ermanfile.person.id.
	 */
	protected String getLeftJoinField() {
		final String classify = getRunParamStrByKey("classify");
		String leftJoinField = "ermanfile.person.id";
		if (classify.equals(HrPiPersonClassifyEnum.EMP_ATTACHED.getNumber())) {
			leftJoinField = "ermanfile.employee.id";
		} else if (classify.equals(HrPiPersonClassifyEnum.DEP_EMP_ATTACHED.getNumber())) {
			leftJoinField = "ermanfile.employee.id";
		} else if (classify.equals(HrPiPersonClassifyEnum.PER_ATTACHED.getNumber())) {
			leftJoinField = "ermanfile.person.id";
		}
		return leftJoinField;
	}

	/**
	 * Mirrors getLeftJoinField without the ermanfile prefix, so for EMP_ATTACHED the pair is
	 * ermanfile.employee.id and employee.id.
	 */
	protected String getRightJoinField() {
		final String classify = getRunParamStrByKey("classify");
		String rightJoinField = "person.id";
		if (classify.equals(HrPiPersonClassifyEnum.EMP_ATTACHED.getNumber())) {
			rightJoinField = "employee.id";
		} else if (classify.equals(HrPiPersonClassifyEnum.DEP_EMP_ATTACHED.getNumber())) {
			rightJoinField = "employee.id";
		} else if (classify.equals(HrPiPersonClassifyEnum.PER_ATTACHED.getNumber())) {
			rightJoinField = "person.id";
		}
		return rightJoinField;
	}

	private MetadataGenParam getMetadataGenParam(final String metaDataNumber) {
		// 获取动态表单元数据
		FormMetadata parentFormMetadata = MetadataUtils.getFormMetadataByNumber(metaDataNumber);
		final MetadataGenParam metadataGenParam = new MetadataGenParam();
		final BaseParam baseParam = new BaseParam();
		metadataGenParam.setBaseParam(baseParam);
		baseParam.setMetadataName(parentFormMetadata.getName().getLocaleValue());
		baseParam.setMetadataNumber(metaDataNumber);
		baseParam.setModelType(parentFormMetadata.getModelType());
		baseParam.setParentId(parentFormMetadata.getEntityId());
		// The biz unit is looked up by the parent form's metadata id and biz app id (none leaves it
		// unset, as in the sibling services), and the app is the form's biz app number.
		final Optional<String> metadataBizUnit = bizUnitEntityService.getMetadataBizUnit(parentFormMetadata.getId(), parentFormMetadata.getBizappId());
		baseParam.setBizUnitId(metadataBizUnit.orElse(null));
		baseParam.setAppId(parentFormMetadata.getBizappNumber());
		baseParam.setType(MetadataGenTypeEnum.EXTEND_METADATA);
		// No field parameters are set here; the generated content comes only from the containers.
		final String modelEntityNumber = getRunParamStrByKey("modelEntityNumber");
		final List<ContainerParam> containerList = getContainerParamList(modelEntityNumber);
		metadataGenParam.setContainerParamList(containerList);
		return metadataGenParam;
	}

	/**
	 * Receives the modelEntityNumber run parameter, and its result is set on the parameters as
	 * returned.
	 */
	protected abstract List<ContainerParam> getContainerParamList(final String modelEntityNumber);

}
