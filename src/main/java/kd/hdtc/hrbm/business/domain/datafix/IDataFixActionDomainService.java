package kd.hdtc.hrbm.business.domain.datafix;

import java.util.List;
import java.util.Map;

import kd.bos.schedule.api.TaskInfo;

/**
 * 数据修复执行相关服务-接口
 */
public interface IDataFixActionDomainService {
    /**
     * 通过任务标识拉起后台定时任务执行修复操作
     *
     * @param batchNumber     当前批量执行的批次号
     * @param rootTaskIdList  执行任务根节点标识列表
     */
    void executeByTaskIdList(String batchNumber, List<Long> rootTaskIdList);

    /**
     * 根据批次号重试数据修复
     *
     * @param batchNumber 批次号
     */
    void retryByBatchNumber(String batchNumber);

    /**
     * 批量回滚
     *
     * @param batchNumber 批次号
     */
    void rollBackByBatchNumber(String batchNumber);

    /**
     * 回滚失败后重试回滚
     *
     * @param batchNumber 批次号
     */
    void retryRollbackByBatchNumber(String batchNumber);

    /**
     * 忽略异常，更改任务状态为"确认"
     *
     * @param batchNumber 批次号
     */
    void ignoreExceptionByBatchNumber(String batchNumber);

    /**
     * 忽略回退异常，更改任务状态为"确认"
     *
     * @param batchNumber 批次号
     */
    void ignoreRollbackExceptionByBatchNumber(String batchNumber);

    /**
     * 处理后台任务数据,用于状态拉取
     *
     * @param idList bos后台任务的id
     * @return 后台任务查询的Map集合
     */
    Map<Long, TaskInfo> dealBosJobTaskStatus(List<Long> idList);

}
