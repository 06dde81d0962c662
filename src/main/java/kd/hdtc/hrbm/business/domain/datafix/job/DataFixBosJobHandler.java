/*
 * Creates and stops realtime background jobs in the hrbm app that run DataFixBosJobExecuteService.
 * startJob builds a job with a fresh random id, the current user as runner and the caller's number
 * and name, attaches the parameter map and dispatches it. stopJob stops a scheduled task by its
 * id.
 */
package kd.hdtc.hrbm.business.domain.datafix.job;

import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * DataFixBosJobHandler
 *
 * 后台队列任务管理类
 *
 */
public class DataFixBosJobHandler {

    /**
     * The scheduler gets the task class only by this string, so it must match the executor's full
     * class name.
     */
    private static final String TASK_CLASS_NAME = "kd.hdtc.hrbm.business.domain.datafix.job.DataFixBosJobExecuteService";

    /**
     * 开始队列任务
     *
     * @param params 任务参数
     * @param jobNumber 任务编码
     * @param jobName 任务名称
     * @return 调度结果
     */
    public static String startJob(Map<String, Object> params, String jobNumber, LocaleString jobName) {
        JobInfo jobInfo = buildJobInfo(jobNumber, jobName);
        // The map should use the DataFixJobParam keys the executor reads.
        jobInfo.setParams(params);
        return ScheduleServiceHelper.dispatch(jobInfo);
    }

    /**
     * 结束队列任务
     *
     * @param taskId 任务ID
     */
    public static void stopJob(String taskId) {
        ScheduleServiceHelper.stopTask(taskId);
    }

    private static JobInfo buildJobInfo(String jobNumber, LocaleString jobName) {
        JobInfo jobInfo = new JobInfo();
        // Every job built here is registered under the hrbm app.
        jobInfo.setAppId("hrbm");
        // 实时调度
        jobInfo.setJobType(JobType.REALTIME);
        // 队列任务编码
        jobInfo.setNumber(jobNumber);
        // 队列任务名称
        jobInfo.setlName(jobName);
        // 执行用户
        jobInfo.setRunByUserId(UserServiceHelper.getCurrentUserId());
        // 队列任务ID
        jobInfo.setId(UUID.randomUUID().toString());
        // 队列任务执行类
        jobInfo.setTaskClassname(TASK_CLASS_NAME);
        return jobInfo;
    }
}
