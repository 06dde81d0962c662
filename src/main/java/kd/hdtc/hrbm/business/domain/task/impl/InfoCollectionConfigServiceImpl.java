/*
 * Cleans information-collection configurations after fields are deleted from a business model, as
 * one task step run through doOperate. It reads the model id from the TaskRunContext run
 * parameters, then loads the logic entity and its properties. Only when the operate
 * parameters carry l4Number does it look up the info-field rows for the deleted property keys on
 * the entity's page and strip those fields from every info group of each hom_infocollectconfig
 * that references them. It then saves all changed configs in one batch. A failed save is logged
 * and thrown as HDTCBizException.
 */
package kd.hdtc.hrbm.business.domain.task.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.model.ILogicEntityDomainService;
import kd.hdtc.hrbm.business.domain.model.IPropDomainService;
import kd.hdtc.hrbm.business.domain.task.AbstractOperateService;
import kd.hdtc.hrbm.business.domain.task.context.TaskRunContext;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class InfoCollectionConfigServiceImpl extends AbstractOperateService {

    private static final Log LOG = LogFactory.getLog(InfoCollectionConfigServiceImpl.class);
    private final ILogicEntityDomainService logicEntityDomainService =
        ServiceFactory.getService(ILogicEntityDomainService.class);
    private final IPropDomainService propDomainService = ServiceFactory.getService(IPropDomainService.class);
    /**
     * hom_bdfield supplies the infofieldentity rows queried per page; hom_infocollectconfig
     * supplies the configs that are edited and saved.
     */
    private final IBaseEntityService infoGroupService = CommonEntityServiceFactory.getEntityService("hom_bdfield");
    private final IBaseEntityService INFOCOLLECTCONFIG_SERVICE =
        CommonEntityServiceFactory.getEntityService("hom_infocollectconfig");
    private static final String L4_NUMBER = "l4Number";

    @Override
    protected void doOperate() {
        // A missing bizModelId falls back to 0L; when no logic entity is found for the id, the
        // step ends without changes.
        Object bizModelId = TaskRunContext.get().getRunParamMap().getOrDefault("bizModelId", 0L);
        DynamicObject bizObject = logicEntityDomainService.getLogicEntityInfoById(bizModelId);
        if (bizObject == null) {
            return;
        }
        // Properties are fetched by the entity's own id, including extends. An empty
        // result or an absent l4Number both skip the cleanup; only the presence of l4Number
        // matters, and its value is never read.
        List<DynamicObject> propList = propDomainService.getPropByEntityIdAndExtends(bizObject.getLong("id"));
        if (CollectionUtils.isNotEmpty(propList)) {
            Object l4NumberObj = getOperateBo().getOperateParamMap().get(L4_NUMBER);
            if (l4NumberObj != null) {
                // 处理hom多信息组
                this.handleHomMultipleInfoGroup(bizObject, propList);
            }
        }
    }

    private void handleHomMultipleInfoGroup(DynamicObject logicEntity, List<DynamicObject> propList) {
        // Only properties flagged deleted count, collected by propkey into a set so duplicates
        // collapse; with none, no query runs.
        Set<String> delFields = propList.stream().filter(data -> data.getBoolean("deleted"))
            .map(data -> data.getString("propkey")).collect(Collectors.toSet());
        if (delFields.isEmpty()) {
            return;
        }
        // Field rows are keyed by page id: the extension metadata number takes precedence, and the
        // logic entity's own number is used when it is null or empty.
        String entityName = logicEntity.getString("extmetanum");
        if (HRStringUtils.isEmpty(entityName)) {
            entityName = logicEntity.getString("number");
        }
        QFilter fieldFilter = new QFilter("pageid", "=", entityName).and("fieldnumber", "in", delFields);
        DynamicObject[] fieldDys = infoGroupService.query("infofieldentity", fieldFilter.toArray());
        if (fieldDys == null || fieldDys.length <= 0) {
            return;
        }
        // Config rows reference field ids, not field numbers, so the numbers are turned into ids
        // here; the same set drives both the config query and the removal below.
        Set<Long> fieldIds =
            Arrays.stream(fieldDys).map(val -> val.getLong("id")).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("infogroupentity.infofieldentity.field", "in", fieldIds);
        DynamicObject[] configs = INFOCOLLECTCONFIG_SERVICE.loadDynamicObjectArray(qFilter.toArray());
        if (configs == null || configs.length <= 0) {
            return;
        }
        for (DynamicObject config : configs) {
            DynamicObjectCollection infogGroupDyCol = config.getDynamicObjectCollection("infogroupentity");
            if (CollectionUtils.isEmpty(infogGroupDyCol)) {
                continue;
            }
            // The sub-entry property is resolved once from the first group row's type and reused
            // for every group in that collection, which all share one type. Empty collections are
            // skipped just above, so get(0) always has a row.
            SubEntryProp subEntryProp = (SubEntryProp)infogGroupDyCol.get(0)
                .getDynamicObjectType().getProperties().get("infofieldentity");
            for (DynamicObject infoGroupDy : infogGroupDyCol) {
                DynamicObjectCollection fields = (DynamicObjectCollection)subEntryProp.getValue(infoGroupDy);
                if (CollectionUtils.isEmpty(fields)) {
                    continue;
                }
                // Rows are removed by matching field.id against the ids found above; a group whose
                // fields all go away stays in the config with no fields.
                fields.removeIf(val -> fieldIds.contains(val.getLong("field.id")));
            }
        }
        // All configs come from the same service, so the first one's entity type name serves the
        // whole batch; configs is non-empty at this point. ishasright is passed as an operate
        // variable set to true for the save.
        String entityNumber = configs[0].getDataEntityType().getName();
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", Boolean.TRUE.toString());
        OperationResult result = OperationServiceHelper.executeOperate("save", entityNumber, configs, option);
        if (!result.isSuccess()) {
            LOG.error("handleHomMultipleInfoGroup infocollectconfig save ex：{}", result.getAllErrorOrValidateInfo());
            // Error messages are joined with commas; when the result carries none, a generic
            // message is thrown instead, so the exception message is never empty.
            StringBuilder sb = new StringBuilder();
            List<IOperateInfo> errorList = result.getAllErrorOrValidateInfo();
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(errorList)) {
                for (IOperateInfo info : errorList) {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(info.getMessage());
                }
            }
            throw new HDTCBizException(sb.length() > 0 ? sb.toString() : "infocollectconfig save error");
        }
    }

}
