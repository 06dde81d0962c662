package kd.hdtc.hrbm.business.domain.task.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 扩展案例任务记录实体服务
 */
public interface ITaskRecordEntityService extends IBaseEntityService {

    /**
     * 查询任务记录（含运行参数、运行上下文与案例管理）
     *
     * @param taskId 任务记录id
     * @return 任务记录，不存在时为null
     */
    DynamicObject queryTaskRecord(long taskId);

    /**
     * 在独立事务中保存运行上下文
     *
     * @param taskRecord 任务记录
     */
    void saveContextInTrans(DynamicObject taskRecord);
}
