/*
 * Contract of the shared task pool domain service: it loads, deletes and syncs pool records by id,
 * lists shared task numbers, and builds query generation parameters for a pool's finished and
 * in-process views.
 */
package kd.hdtc.hrbm.business.domain.extcase;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.common.pojo.query.QueryGenParam;

/**
 * 共享任务池service
 */
public interface SharedTaskPoolDomainService {

    DynamicObject queryTaskPoolById(Object pkId);

    List<String> getAllShareTaskNumbers();

    Map<String, String> jsonStr2Map(String fieldStr);

    QueryGenParam buildGenParamForFinish(DynamicObject taskPool);

    QueryGenParam buildGenParamForProcess(DynamicObject taskPool);

    boolean syncCustomTaskPool(DynamicObject taskPool);

    void deleteTaskPoolById(Object id);

    List<DynamicObject> getTaskPoolByIds(Set<Long> idSet);

    void generatepermRel(DynamicObject taskPool);

    Map<String, Object> syncTaskQueryListPool();
}
