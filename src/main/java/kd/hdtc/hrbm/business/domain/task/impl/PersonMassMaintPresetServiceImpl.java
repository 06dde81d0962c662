/*
 * Creates a tab form for mass maintenance of a person entity. doOperate derives the tab number
 * with the mass-maintenance number generator. It then generates a BaseFormModel form under a fixed
 * parent page and business unit, named after the entity's display name. Finally it records the new
 * entity id with the tab number and stores the tab number in the task context under
 * massMaintenanceTabNumber.
 */
package kd.hdtc.hrbm.business.domain.task.impl;

import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.metadata.model.plugin.AbstractModelOperater;
import kd.hdtc.hrbm.business.domain.task.AbstractOperateService;
import kd.hdtc.hrbm.business.domain.task.bo.MetadataDataResultBo;
import kd.hdtc.hrbm.business.domain.task.context.TaskRunContext;
import kd.hdtc.hrbm.business.domain.task.tools.INumberGenerateDomainService;
import kd.hdtc.hrbm.business.domain.task.tools.impl.MassMaintenanceNumberGenerateDomainServiceImpl;
import kd.hdtc.hrdbs.business.application.service.metadata.IDynamicMetadataApplicationService;
import kd.hdtc.hrdbs.business.common.ServiceFactory;
import kd.hdtc.hrdbs.common.enums.MetadataGenTypeEnum;
import kd.hdtc.hrdbs.common.exception.HRDBSBizException;
import kd.hdtc.hrdbs.common.pojo.metadata.BaseParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenParam;
import kd.hdtc.hrdbs.common.pojo.metadata.MetadataGenResult;

/**
 * 为实体预置动态业务组件
 **/
public class PersonMassMaintPresetServiceImpl extends AbstractOperateService {

    /**
     * 信息分类关联页签面板操作复刻业务单元id
     */
    private static final String HSPM_INFO_CLASSIFY_RELATE_PANEL_BIZ_UNIT_ID = "3AFH/LKOBE6L";
    /**
     * Fixed parent id given to BaseParam for every generated tab form.
     */
    private static final String PARENT_FILE_PAGE = "5/BZ3XAODGA9";
    
    private final IDynamicMetadataApplicationService dynamicMetadataApplicationService =
            ServiceFactory.getService(IDynamicMetadataApplicationService.class);

    @Override
    protected void doOperate() {
        String modelEntityNumber = getRunParamStrByKey("modelEntityNumber");


        INumberGenerateDomainService numberGenerateDomainService = new MassMaintenanceNumberGenerateDomainServiceImpl();
        // For each source number the generator returns a map of named numbers; only the "tab"
        // entry is used.
        Map<String, Map<String, String>> numberMap = numberGenerateDomainService.generateMulBySourceNumber(ImmutableSet.of(modelEntityNumber));
        Map<String, String> currentNumberMap = numberMap.get(modelEntityNumber);
        String tabNumber=currentNumberMap.get(MassMaintenanceNumberGenerateDomainServiceImpl.TAB);

        MainEntityType mainType = EntityMetadataCache.getDataEntityType(modelEntityNumber);

        // The form is named after the model entity's localized display name, not after the tab
        // number.
        MetadataGenParam relatePanelSetMetadataGenParam = buildMetadataGenParam(tabNumber,mainType.getDisplayName().getLocaleValue());

        // 生成信息分类页签设置
        MetadataGenResult result = dynamicMetadataApplicationService.generate(relatePanelSetMetadataGenParam);
        if (!result.isSuccess()) {
            throw new HRDBSBizException(result.getThrowable(), new ErrorCode("hrdbs.metadataGenError", "hrdbs.metadataGenError"));
        }


        // The recorded number is the tab number that was requested, paired with the entity id that
        // generation returned.
        getOperateResultBo().getDataResultBo().addMetadataDataResultBoList(new MetadataDataResultBo(result.getEntityId(), tabNumber));

        // TaskRunContext.get() is dereferenced without a check, so this method expects a task
        // context to be bound.
        TaskRunContext.get().addContextValue(Collections.singletonMap("massMaintenanceTabNumber", tabNumber));
    }

    /**
     * The parameter carries only base settings; no field, operation, button or plugin lists are
     * set.
     */
    private MetadataGenParam buildMetadataGenParam(String metaDataNumber, String sourceEntityName) {
        // 生成元数据参数
        MetadataGenParam metadataGenParam = new MetadataGenParam();
        BaseParam baseParam = new BaseParam();
        metadataGenParam.setBaseParam(baseParam);
        baseParam.setMetadataName(getEntityName(sourceEntityName));
        baseParam.setMetadataNumber(metaDataNumber);
        baseParam.setParentId(PARENT_FILE_PAGE);
        baseParam.setBizUnitId(HSPM_INFO_CLASSIFY_RELATE_PANEL_BIZ_UNIT_ID);
        baseParam.setModelType(AbstractModelOperater.OBJECT_TYPE.BaseFormModel.name());
        baseParam.setAppId("hspm");
        baseParam.setType(MetadataGenTypeEnum.NORMAL_METADATA);

        return metadataGenParam;
    }

    private String getEntityName(String sourceEntityName) {
        // The display name fills the %s placeholder of a localized tab caption, so a display name
        // X yields X followed by the tab suffix.
        return ResManager.loadKDString("%s页签", "PersonMassMaintPresetServiceImpl_0", "hdtc-hrbm-business", new Object[]{sourceEntityName});
    }
}
