/*
 * Base of the onboarding page services (edit/show/view card, edit/view table, single line). The
 * new page is a form generated under the subclass's number (getMetaEntityNumber of the
 * modelEntityNumber run parameter) over the subclass's parent page template (getParentFilePage),
 * named after the model entity, in the app of the appId run parameter (else the template's).
 * fillAttribute adds the run parameter's data fields when isAddFields says so; subclasses may add
 * more. A failed generation throws. On success the result is recorded and its number is published
 * under each key of getAddContextKey (a comma separates two keys); when an editEntityNumber page
 * of that number existed before this run, it is also published as oldEditEntityNumber, so the
 * case rule replaces the cards bound to it.
 */
package kd.hdtc.hrbm.business.domain.task.impl.hr;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.metadata.form.FormMetadata;
import kd.hdtc.hrbm.business.domain.task.AbstractOperateService;
import kd.hdtc.hrbm.business.domain.task.bo.RunParamBo;
import kd.hdtc.hrbm.business.domain.task.context.TaskRunContext;
import kd.hdtc.hrdbs.business.application.service.metadata.IDynamicMetadataApplicationService;
import kd.hdtc.hrdbs.business.common.ServiceFactory;
import kd.hdtc.hrdbs.business.domain.metadata.entity.IBizUnitEntityService;
import kd.hdtc.hrdbs.common.enums.MetadataGenTypeEnum;
import kd.hdtc.hrdbs.common.exception.HRDBSBizException;
import kd.hdtc.hrdbs.common.pojo.metadata.BaseParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenResult;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * 待入职页面（卡片/表格/单行）元数据生成抽象
 */
public abstract class AbstractOnBrdMetaServiceImpl extends AbstractOperateService {

    private static final String EDIT_ENTITY_NUMBER = "editEntityNumber";

    private final IDynamicMetadataApplicationService dynamicMetadataApplicationService =
            ServiceFactory.getService(IDynamicMetadataApplicationService.class);

    private final IBizUnitEntityService bizUnitEntityService = ServiceFactory.getService(IBizUnitEntityService.class);

    @Override
    protected void doOperate() {
        String modelEntityNumber = getRunParamStrByKey("modelEntityNumber");
        String metaEntityNumber = getMetaEntityNumber(modelEntityNumber);
        boolean existed = MetadataUtils.isExist(metaEntityNumber);

        MetadataGenParam metadataGenParam = new MetadataGenParam();
        BaseParam baseParam = new BaseParam();
        metadataGenParam.setBaseParam(baseParam);
        FormMetadata parentFormMetadata = MetadataUtils.getFormMetadataByNumber(getParentFilePage());
        baseParam.setMetadataNumber(metaEntityNumber);
        baseParam.setMetadataName(EntityMetadataCache.getDataEntityType(modelEntityNumber).getDisplayName().getLocaleValue());
        baseParam.setParentId(parentFormMetadata.getId());
        baseParam.setModelType(parentFormMetadata.getModelType());
        String appId = getRunParamStrByKey("appId");
        baseParam.setAppId(StringUtils.isEmpty(appId) ? parentFormMetadata.getBizappNumber() : appId);
        baseParam.setBizUnitId(bizUnitEntityService.getMetadataBizUnit(parentFormMetadata.getEntityId(),
                parentFormMetadata.getBizappId()).orElse(null));
        baseParam.setType(MetadataGenTypeEnum.NORMAL_METADATA);
        fillAttribute(metadataGenParam);

        MetadataGenResult result = dynamicMetadataApplicationService.generate(metadataGenParam);
        if (!result.isSuccess()) {
            throw new HRDBSBizException(result.getThrowable(),
                    new ErrorCode("hrdbs.metadataGenError", "hrdbs.metadataGenError"));
        }
        getOperateResultBo().getDataResultBo().addMetadataResultBo(result.getEntityNumber(), result.getEntityId(),
                result.getVersionNumber());
        if (TaskRunContext.get() != null) {
            TaskRunContext.get().addContextValue(getContextValueMap(result.getEntityNumber(), existed));
        }
    }

    private Map<String, Object> getContextValueMap(String entityNumber, boolean existed) {
        Map<String, Object> contextMap = new LinkedHashMap<>(4);
        String contextKeys = getAddContextKey();
        if (StringUtils.isEmpty(contextKeys)) {
            return contextMap;
        }
        for (String contextKey : contextKeys.split(",")) {
            String key = contextKey.trim();
            if (key.isEmpty()) {
                continue;
            }
            contextMap.put(key, entityNumber);
            if (existed && EDIT_ENTITY_NUMBER.equals(key)) {
                contextMap.put("oldEditEntityNumber", entityNumber);
            }
        }
        return contextMap;
    }

    /**
     * 填充生成参数；默认在 isAddFields 时加入运行参数 data 的字段
     *
     * @param metadataGenParam 生成参数（基础参数已填）
     */
    protected void fillAttribute(MetadataGenParam metadataGenParam) {
        if (!isAddFields()) {
            return;
        }
        RunParamBo bo = SerializationUtils.fromJsonString(getRunParamStr(), RunParamBo.class);
        MetadataGenParam data = bo.getData();
        if (data != null) {
            metadataGenParam.setFieldParamList(data.getFieldParamList());
        }
    }

    /**
     * @return 是否把运行参数 data 的字段加到页面上；默认否
     */
    protected boolean isAddFields() {
        return false;
    }

    /**
     * @param modelEntityNumber 模型实体编码
     * @return 生成页面的编码
     */
    protected abstract String getMetaEntityNumber(String modelEntityNumber);

    /**
     * @return 父页面（模板）编码
     */
    protected abstract String getParentFilePage();

    /**
     * @return 发布生成页面编码的上下文key，多个以逗号分隔；为空则不发布
     */
    protected abstract String getAddContextKey();
}
