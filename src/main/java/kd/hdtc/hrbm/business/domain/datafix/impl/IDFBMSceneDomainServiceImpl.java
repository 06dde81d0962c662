/*
 * Answers questions about data-fix scene records keyed by business model id, sending every lookup
 * to the scene entity service and reshaping the rows it returns. It gives a "1"/"0" existence flag
 * per id, the data-fix field remarks per model, and a scene's id or 0.
 */
package kd.hdtc.hrbm.business.domain.datafix.impl;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.datafix.IDFBMSceneDomainService;
import kd.hdtc.hrbm.business.domain.datafix.entity.DFSceneInfoEntityService;

/**
 * 业务模型数据修复场景领域服务实现类
 */
public class IDFBMSceneDomainServiceImpl implements IDFBMSceneDomainService {

    private static final Log LOG = LogFactory.getLog(IDFBMSceneDomainServiceImpl.class);

    /**
     * 数据修复场景实体服务
     */
    private final DFSceneInfoEntityService dFsceneInfoEntityService = ServiceFactory.getService(DFSceneInfoEntityService.class);

    @Override
    public Boolean isExistsByBM(Long bizModel) {
        return dFsceneInfoEntityService.isExistsByBM(bizModel);
    }

    @Override
    public Map<Long, String> getExistsByBMIdList(List<Long> bizModelIdList) {

        // One query fetches every scene row for the listed ids, and the loops below match them in
        // memory.
        DynamicObject[] dynamicObjects = dFsceneInfoEntityService.queryAllByBMIdList(bizModelIdList);

        Map<Long, String> hashMap = Maps.newHashMapWithExpectedSize(dynamicObjects.length);
        // Every requested id gets a key, "0" by default and "1" at the first matching row; ids
        // [10, 20] with a row only for 20 give {10="0", 20="1"}.
        for (Long bizModelId : bizModelIdList) {
            hashMap.put(bizModelId, "0");
            for (DynamicObject dynamicObject : dynamicObjects) {
                if (bizModelId == dynamicObject.getLong("bizmodel")) {
                    hashMap.put(bizModelId, "1");
                    break;
                }

            }
        }

        return hashMap;
    }

    @Override
    public Map<Long, String> getDFDataByBMIdList(List<Long> bizModelIdList) {
        DynamicObject[] dynamicObjects = dFsceneInfoEntityService.queryAllByBMIdList(bizModelIdList);
        Map<Long, String> hashMap = Maps.newHashMapWithExpectedSize(dynamicObjects.length);
        if (dynamicObjects.length > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                DynamicObjectCollection dfisEntryColl = dynamicObject.getDynamicObjectCollection("dffientryentity");
                // Only entries with isdatafix set add their fieldremark, comma-joined: A(true),
                // B(false), C(true) give "A,C".
                String fieldRemarks = dfisEntryColl.stream()
                        .filter(dy -> dy.getBoolean("isdatafix") == true)
                        .map(dy -> dy.getString("fieldremark"))
                        .collect(Collectors.joining(","));
                hashMap.put(dynamicObject.getLong("bizmodel"), fieldRemarks);
            }
        }

        return hashMap;
    }

    @Override
    public Long getIdLogicEntityId(Long bizModelId) {
        DynamicObject dynamicObject = dFsceneInfoEntityService.queryIdByBM(bizModelId);
        // A missing scene yields 0 rather than null.
        return dynamicObject == null ? 0 : dynamicObject.getLong("id");
    }
}
