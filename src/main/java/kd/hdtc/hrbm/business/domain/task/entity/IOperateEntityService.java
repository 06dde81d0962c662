package kd.hdtc.hrbm.business.domain.task.entity;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 扩展案例操作实体服务
 */
public interface IOperateEntityService extends IBaseEntityService {

    /**
     * 获取全部启用的操作，以操作编码为key
     *
     * @return 操作编码与操作的映射
     */
    Map<String, DynamicObject> getAllOpDynamicObjectMap();
}
