/*
 * Entity service for extension-case configurations (hrbm_extcase). Its one query resolves a case
 * management record to the operations configured on its case, keyed by operation number in the
 * order of the case's operation entry rows.
 */
package kd.hdtc.hrbm.business.domain.extcase.entity.impl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.business.domain.extcase.entity.IExtCaseEntityService;
import kd.hdtc.hrbm.business.domain.task.entity.impl.OperateEntityServiceImpl;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;

/**
 * 扩展案例实体服务
 */
public class ExtCaseEntityServiceImpl extends AbstractBaseEntityService implements IExtCaseEntityService {

    public ExtCaseEntityServiceImpl() {
        super("hrbm_extcase");
    }

    @Override
    public Map<String, DynamicObject> getOpDynamicObjectMap(long extCaseManageId) {
        Map<String, DynamicObject> operateMap = new LinkedHashMap<>(16);
        // Only the extcase reference is loaded here; a missing management record, or one with no
        // case, gives an empty map.
        DynamicObject caseManage = CommonEntityServiceFactory.getEntityService("hrbm_extcasemanage")
                .queryOne("extcase", new QFilter("id", "=", extCaseManageId).toArray());
        if (caseManage == null || caseManage.getDynamicObject("extcase") == null) {
            return operateMap;
        }
        DynamicObject extCase = queryOne("opentry,opentry.operate",
                new QFilter("id", "=", caseManage.getDynamicObject("extcase").getPkValue()).toArray());
        // Operation ids are collected in opentry row order, because the batch query below makes no
        // promise about the order of its results.
        List<Object> operateIds = extCase.getDynamicObjectCollection("opentry").stream()
                .map(row -> row.getDynamicObject("operate").getPkValue()).collect(Collectors.toList());
        Map<Object, DynamicObject> operateById = new HashMap<>(16);
        // A single "in" query loads every operation with ALL_FIELDS, instead of one query per
        // entry row, and indexes the results by primary key.
        for (DynamicObject operate : CommonEntityServiceFactory.getEntityService("hrbm_operate")
                .query(OperateEntityServiceImpl.ALL_FIELDS, new QFilter("id", "in", operateIds).toArray())) {
            operateById.put(operate.getPkValue(), operate);
        }
        // Walking the ids again restores configuration order in the LinkedHashMap; if two rows
        // share an operation number, the later operation replaces the earlier one but keeps the
        // first position.
        for (Object operateId : operateIds) {
            DynamicObject operate = operateById.get(operateId);
            operateMap.put(operate.getString("number"), operate);
        }
        return operateMap;
    }
}
