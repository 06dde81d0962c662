package kd.hdtc.hrbm.business.domain.extcase.entity;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 扩展案例实体服务
 */
public interface IExtCaseEntityService extends IBaseEntityService {

    /**
     * 获取案例管理所属扩展案例配置的操作，按配置顺序，以操作编码为key
     *
     * @param extCaseManageId 案例管理id
     * @return 操作编码与操作的映射
     */
    Map<String, DynamicObject> getOpDynamicObjectMap(long extCaseManageId);
}
