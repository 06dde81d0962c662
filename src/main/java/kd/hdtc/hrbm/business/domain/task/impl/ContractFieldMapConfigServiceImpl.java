/*
 * Keeps a contract field mapping record in step with the property relations of one business model.
 * doOperate reads bizModelId from the task context, loads the logic entity and its relations of
 * type B1, including deleted ones. handleContractFieldMap then edits the entry rows of record 1010
 * of hlcm_contractfieldmap. Each relation pairs a bill field with a contract field. A deleted
 * source property removes matching rows, and a new pair adds a row. The record is saved through
 * the save operation only when something changed.
 */
package kd.hdtc.hrbm.business.domain.task.impl;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.model.ILogicEntityDomainService;
import kd.hdtc.hrbm.business.domain.model.IPropRelPropDomainService;
import kd.hdtc.hrbm.business.domain.task.AbstractOperateService;
import kd.hdtc.hrbm.business.domain.task.context.TaskRunContext;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;

/**
 * 合同与业务单据字段映射config
 */
public class ContractFieldMapConfigServiceImpl extends AbstractOperateService {
    private static final Log LOG = LogFactory.getLog(ContractFieldMapConfigServiceImpl.class);
    private final ILogicEntityDomainService logicEntityDomainService =
            ServiceFactory.getService(ILogicEntityDomainService.class);

    private final IPropRelPropDomainService propRelDomainService =
            ServiceFactory.getService(IPropRelPropDomainService.class);

    private final IBaseEntityService CONTRACTFIELDMAP_SERVICE =
            CommonEntityServiceFactory.getEntityService("hlcm_contractfieldmap");

    @Override
    protected void doOperate() {
        // A missing bizModelId falls back to 0L; when no logic entity is found for the id, the
        // method does nothing.
        Object bizModelId = TaskRunContext.get().getRunParamMap().getOrDefault("bizModelId", 0L);
        DynamicObject bizObject = logicEntityDomainService.getLogicEntityInfoById(bizModelId);
        if (bizObject != null) {
            // 查询业务实体属性关系
            List<DynamicObject> propRelList =
                    propRelDomainService.getProRelByEntityIdAndRelTypeInclueDelete(bizObject.getLong("id"), "B1");
            // Relations with deleted source properties are included on purpose, because their rows
            // must be removed from the mapping below.
            if (CollectionUtils.isNotEmpty(propRelList)) {
                handleContractFieldMap(propRelList);
            }
        }
    }

    /**
     *
     * @param propRelList 属性关系列表
     */
    private void handleContractFieldMap(List<DynamicObject> propRelList) {
        // Always works on the one record with id 1010; if that record is absent, no mapping is
        // changed and no error is raised.
        DynamicObject[] dys = CONTRACTFIELDMAP_SERVICE.loadDynamicObjectArray(new QFilter("id", "=", 1010L).toArray());
        if (dys != null && dys.length > 0) {
            DynamicObjectCollection dyCol = dys[0].getDynamicObjectCollection("entryentity");
            boolean change = false;
            for (DynamicObject propRel : propRelList) {
                String sourceField = propRel.getString("sourceprop.propkey");
                String targetField = propRel.getString("targetprop.propkey");
                // A relation missing either key ends the whole method, so rows already added or
                // removed in this pass are not saved.
                if (sourceField == null || targetField == null) {
                    LOG.error("handleContractFieldMap(data error)");
                    return;
                }
                // 字段映射删除
                if (propRel.getBoolean("sourceprop.deleted")) {
                    dyCol.removeIf(val -> sourceField.equals(val.getString("billfield")) && targetField.equals(val.getString("contractfield")));
                    change = true;
                    continue;
                }

                // 确认是否重复
                Optional<DynamicObject> opt = dyCol.stream().filter(val -> sourceField.equals(val.getString("billfield")) && targetField.equals(val.getString("contractfield"))).findAny();
                // A pair is added only when no row with the same bill field and contract field
                // exists, so repeated runs do not add duplicate rows.
                if (!opt.isPresent()) {
                    DynamicObject row = dyCol.addNew();
                    row.set("billfield", sourceField);
                    row.set("contractfield", targetField);
                    change = true;
                }
            }
            if (change) {
                // 直接保存修改
                String entityNumber = dys[0].getDataEntityType().getName();
                OperateOption option = OperateOption.create();
                // Passes ishasright as the string true into the save operation's option variables.
                option.setVariableValue("ishasright", Boolean.TRUE.toString());
                OperationResult result = OperationServiceHelper.executeOperate("save", entityNumber, dys, option);
                // Joins the messages of all error and validation infos with commas; if there are
                // none, a fixed text is used for the exception instead.
                if (!result.isSuccess()) {
                    LOG.error("handleContractFieldMap save ex：{}", result.getAllErrorOrValidateInfo());
                    StringBuilder sb = new StringBuilder();
                    List<IOperateInfo> errorList = result.getAllErrorOrValidateInfo();
                    if (!kd.bos.orm.util.CollectionUtils.isEmpty(errorList)) {
                        for (IOperateInfo info : errorList) {
                            if (sb.length() > 0) {
                                sb.append(",");
                            }
                            sb.append(info.getMessage());
                        }
                    }
                    throw new HDTCBizException(sb.length() > 0 ? sb.toString() : "handleContractFieldMap save error");
                }
            }
        }
    }
}
