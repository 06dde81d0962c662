package kd.hdtc.hrbm.business.domain.datafix;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrbm.business.domain.datafix.bo.DataFixTaskBatchBo;
import kd.hdtc.hrbm.business.domain.datafix.bo.DataFixTaskBo;
import kd.hdtc.hrbm.common.pojo.datafix.DataFixOriginParam;

/**
 * 数据修复领域服务-接口
 */
public interface IDataFixDomainService {

    /**
     * 执行前的预处理
     *
     * @param dataFixOriginParam 执行任务原始参数
     * @return 预处理之后的任务列表
     */
    List<DataFixTaskBo> taskPreDistribute(DataFixOriginParam dataFixOriginParam);

    /**
     * 通过任务标识拉起后台定时任务执行修复操作
     *
     * @param batchNumber     当前批量执行的批次号
     * @param rootTaskIdList  执行任务根节点标识列表
     */
    void executeByTaskIdList(String batchNumber, List<Long> rootTaskIdList);

    /**
     * 根据批次号重新执行数据修复
     *
     * @param batchNumber 批次号
     */
    void retryByBatchNumber(String batchNumber);

    /**
     * 获取批次下所有任务
     *
     * @param batchNumber 批次号
     */
    DataFixTaskBatchBo getAllTaskInfoByRBatchNumber(String batchNumber);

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
     * 根据不同状态的任务来计算任务的状态
     *
     * @param taskDyList 任务实体
     * @return 数据修复批次状态
     */
    Map<Long, String> calculateTaskStatus(List<DynamicObject> taskDyList);

    /**
     * 根据任务id，获取任务所有信息单据体集合
     *
     * @param id 任务id
     * @return 任务信息
     */
    DynamicObject queryDfTaskById(Long id);

    /**
     * 获取批次下失败的任务
     *
     * @param batchNumber 批次号
     * @return 任务列表
     */
    DynamicObject[] getFailTaskArrByBatchNumber(String batchNumber);

    /**
     * 全批次重试
     *
     * @param paramStr 批量执行参数
     */
    void batchExec(String paramStr);

    /**
     * 全批次回滚
     *
     * @param paramStr 批量回滚参数
     */
    void batchRollback(String paramStr);
}
