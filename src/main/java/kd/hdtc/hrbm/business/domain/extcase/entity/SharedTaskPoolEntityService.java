package kd.hdtc.hrbm.business.domain.extcase.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 共享任务池实体服务
 */
public interface SharedTaskPoolEntityService extends IBaseEntityService {

    /**
     * 按主键删除共享任务池
     *
     * @param pkId 主键
     */
    void delete(Object pkId);
}
