/*
 * Scheduled-task entry point for data-fix jobs. It reads the batch number, task type and task id
 * list from the job parameters and routes to one data-fix domain-service operation per type. Only
 * the "execute" type uses the task id list; every other type works on the whole batch by its
 * number. Start and end are logged, the end with the elapsed milliseconds.
 */
package kd.hdtc.hrbm.business.domain.datafix.job;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.datafix.IDataFixDomainService;
import kd.hdtc.hrdbs.common.util.ConvertUtils;

/**
 * DataFixBosJobExecuteService
 *
 * 后台任务执行类
 *
 */
public class DataFixBosJobExecuteService extends AbstractTask {
    
    private static Log LOG = LogFactory.getLog(DataFixBosJobExecuteService.class);

    private final IDataFixDomainService dataFixDomainService = ServiceFactory.getService(IDataFixDomainService.class);

    /**
     * 按任务类型执行数据修复后台任务
     *
     * @param requestContext 请求上下文
     * @param params 任务参数
     * @throws KDException
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {

        long startTime = System.currentTimeMillis();

        // Keys come from DataFixJobParam and must match what the dispatcher put into the job
        // parameters.
        String batchNumber = ConvertUtils.toString(params.get(DataFixJobParam.BATCH_NUMBER));
        String taskType = ConvertUtils.toString(params.get(DataFixJobParam.TASK_TYPE));
        // Unchecked cast; the list is read for every type but passed on only for "execute".
        List<Long> taskIdList = (List<Long>) params.get(DataFixJobParam.TASK_ID_LIST);
        LOG.info("DataFixBosJobExecuteService execute start batchNumber:{},taskType:{}",
                batchNumber,
                taskType);

        // 根据任务类型分发处理
        switch (taskType) {
            // A null task type makes this string switch throw NullPointerException before any
            // branch runs.
            case "execute":
                dataFixDomainService.executeByTaskIdList(batchNumber, taskIdList);
                break;
            case "data_rollback":
                dataFixDomainService.rollBackByBatchNumber(batchNumber);
                break;
            case "retry_rollback":
                dataFixDomainService.retryRollbackByBatchNumber(batchNumber);
                break;
            case "retry":
                dataFixDomainService.retryByBatchNumber(batchNumber);
                break;
            case "ignore_exception":
                dataFixDomainService.ignoreExceptionByBatchNumber(batchNumber);
                break;
            case "ignore_rollback_exception":
                dataFixDomainService.ignoreRollbackExceptionByBatchNumber(batchNumber);
                break;
            // Unknown task types do nothing; only the end log follows.
            default:
                break;
        }

        // The elapsed time covers the parameter reads and the chosen domain-service call.
        LOG.info("DataFixBosJobExecuteService end ,cost={}ms", System.currentTimeMillis() - startTime);
    }
}
