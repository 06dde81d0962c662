/*
 * Entity service bound to hrbm_operate whose single finder returns the operations that pass the
 * shared enable filter, keyed by operation number.
 */
package kd.hdtc.hrbm.business.domain.task.entity.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrbm.business.domain.task.entity.IOperateEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdbs.common.constants.QFilterConstants;

/**
 * 扩展案例操作实体服务
 */
public class OperateEntityServiceImpl extends AbstractBaseEntityService implements IOperateEntityService {

    public static final String ALL_FIELDS = "number,name,serviceclass,opparam,existrule,enable";

    public OperateEntityServiceImpl() {
        super("hrbm_operate");
    }

    @Override
    public Map<String, DynamicObject> getAllOpDynamicObjectMap() {
        Map<String, DynamicObject> operateMap = new LinkedHashMap<>(16);
        // Rows are sorted by number and put into a LinkedHashMap, so iteration follows number
        // order. If two rows share a number, the later row replaces the earlier one but keeps the
        // first one's position.
        for (DynamicObject operate : query(ALL_FIELDS, QFilterConstants.Q_ENABLE.toArray(), "number asc")) {
            operateMap.put(operate.getString("number"), operate);
        }
        return operateMap;
    }
}
