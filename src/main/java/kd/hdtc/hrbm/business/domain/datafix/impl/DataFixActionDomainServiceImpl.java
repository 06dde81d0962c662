/*
 * Launches data-fix batch operations as scheduled jobs and reports their status back per batch
 * task. Every action first loads the batch task by batch number. It then starts a
 * DataFixBosJobHandler job whose parameters carry the batch number and an operation key, and
 * stores the returned job id in the task's bostaskid field. dealBosJobTaskStatus uses those stored
 * ids to query the scheduler and map each job back to its batch task. Since bostaskid holds one
 * id, starting another operation replaces the job reference of the previous one.
 */
package kd.hdtc.hrbm.business.domain.datafix.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.datafix.IDataFixActionDomainService;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFBatchTaskEntityService;
import kd.hdtc.hrbm.business.domain.datafix.job.DataFixBosJobHandler;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.HDTCArrayUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class DataFixActionDomainServiceImpl implements IDataFixActionDomainService {
    private static final Log LOG = LogFactory.getLog(DataFixActionDomainServiceImpl.class);

    /**
     * Loads and saves the batch task records whose bostaskid links them to scheduler jobs.
     */
    private final IDFBatchTaskEntityService dFBatchTaskEntityService = ServiceFactory.getService(IDFBatchTaskEntityService.class);

    /**
     * Returns silently when the batch number is empty, the batch task is missing, or the id list
     * is null or empty. Only execute passes the task ids to the job under task_id_list.
     */
    @Override
    public void executeByTaskIdList(String batchNumber, List<Long> taskIdList) {
        DynamicObject batchTaskDy = validBatchTask(batchNumber);
        if (batchTaskDy == null) {
            return;
        }
        if (CollectionUtils.isEmpty(taskIdList)) {
            return;
        }
        String opKey = "execute";
        String jobNumber = buildJobNumber(batchNumber, opKey);
        // Job number and display name are both "<batchNumber>_<opKey>", e.g. "B001_execute".
        // ImmutableMap rejects null values, which the earlier checks rule out here.
        String jobTaskId = DataFixBosJobHandler.startJob(
                ImmutableMap.of("batch_number", batchNumber, "task_type", opKey, "task_id_list", taskIdList), jobNumber, new LocaleString(jobNumber));
        // The job id is saved on the batch task so dealBosJobTaskStatus can find the job later.
        batchTaskDy.set("bostaskid", jobTaskId);
        dFBatchTaskEntityService.save(batchTaskDy);

    }

    /**
     * Same flow as execute with task type "retry" and no task list, so the job works from the
     * batch number alone.
     */
    @Override
    public void retryByBatchNumber(String batchNumber) {
        DynamicObject batchTaskDy = validBatchTask(batchNumber);
        if (batchTaskDy == null) {
            return;
        }
        String opKey = "retry";
        String jobNumber = buildJobNumber(batchNumber, opKey);
        String jobTaskId = DataFixBosJobHandler.startJob(
                ImmutableMap.of("batch_number", batchNumber, "task_type", opKey), jobNumber, new LocaleString(jobNumber));
        batchTaskDy.set("bostaskid", jobTaskId);
        dFBatchTaskEntityService.save(batchTaskDy);
    }

    /**
     * Starts a "data_rollback" job for the whole batch and records its job id.
     */
    @Override
    public void rollBackByBatchNumber(String batchNumber) {
        DynamicObject batchTaskDy = validBatchTask(batchNumber);
        if (batchTaskDy == null) {
            return;
        }
        String opKey = "data_rollback";
        String jobNumber = buildJobNumber(batchNumber, opKey);
        String jobTaskId = DataFixBosJobHandler.startJob(
                ImmutableMap.of("batch_number", batchNumber, "task_type", opKey), jobNumber, new LocaleString(jobNumber));
        batchTaskDy.set("bostaskid", jobTaskId);
        dFBatchTaskEntityService.save(batchTaskDy);
    }

    /**
     * Starts a "retry_rollback" job for the batch and records its job id.
     */
    @Override
    public void retryRollbackByBatchNumber(String batchNumber) {

        DynamicObject batchTaskDy = validBatchTask(batchNumber);
        if (batchTaskDy == null) {
            return;
        }
        String opKey = "retry_rollback";
        String jobNumber = buildJobNumber(batchNumber, opKey);
        String jobTaskId = DataFixBosJobHandler.startJob(
                ImmutableMap.of("batch_number", batchNumber, "task_type", opKey), jobNumber, new LocaleString(jobNumber));
        batchTaskDy.set("bostaskid", jobTaskId);
        dFBatchTaskEntityService.save(batchTaskDy);
    }

    /**
     * Starts an "ignore_exception" job for the batch and records its job id.
     */
    @Override
    public void ignoreExceptionByBatchNumber(String batchNumber) {
        DynamicObject batchTaskDy = validBatchTask(batchNumber);
        if (batchTaskDy == null) {
            return;
        }
        String opKey = "ignore_exception";
        String jobNumber = buildJobNumber(batchNumber, opKey);
        String jobTaskId = DataFixBosJobHandler.startJob(
                ImmutableMap.of("batch_number", batchNumber, "task_type", opKey), jobNumber, new LocaleString(jobNumber));
        batchTaskDy.set("bostaskid", jobTaskId);
        dFBatchTaskEntityService.save(batchTaskDy);
    }

    /**
     * Starts an "ignore_rollback_exception" job for the batch and records its job id.
     */
    @Override
    public void ignoreRollbackExceptionByBatchNumber(String batchNumber) {
        DynamicObject batchTaskDy = validBatchTask(batchNumber);
        if (batchTaskDy == null) {
            return;
        }
        String opKey = "ignore_rollback_exception";
        String jobNumber = buildJobNumber(batchNumber, opKey);
        String jobTaskId = DataFixBosJobHandler.startJob(
                ImmutableMap.of("batch_number", batchNumber, "task_type", opKey), jobNumber, new LocaleString(jobNumber));
        batchTaskDy.set("bostaskid", jobTaskId);
        dFBatchTaskEntityService.save(batchTaskDy);
    }

    /**
     * Returns a map from batch task id to scheduler TaskInfo. It returns null when no batch tasks
     * match or the scheduler returns nothing; tasks without a known job are left out.
     */
    @Override
    public Map<Long, TaskInfo> dealBosJobTaskStatus(List<Long> batchTaskIdList) {
        DynamicObject[] allBatchTaskArr = dFBatchTaskEntityService.queryByQFilter(
                new QFilter[]{ new QFilter("id", "in", batchTaskIdList) });
        if (HDTCArrayUtils.isEmpty(allBatchTaskArr)) {
            return null;
        }
        // Keys the map by job id. When several tasks share a job id, including several with an
        // empty one, the later record wins: tasks 11 and 12 both with "J1" leave J1→12, so task 11
        // gets no status.
        Map<String, Long> bosTaskMap = Arrays.stream(allBatchTaskArr).collect(
                Collectors.toMap(data -> data.getString("bostaskid"), data -> data.getLong("id"),
                        (v1, v2) -> v2));
        // Drops empty job ids so tasks that never started a job are not sent to the scheduler.
        List<String> bosJobIdList = bosTaskMap.keySet()
                .stream()
                .filter(HRStringUtils::isNotEmpty)
                .collect(Collectors.toList());

        List<TaskInfo> taskInfoList = ScheduleServiceHelper.queryTask(
                bosJobIdList);

        LOG.info("taskInfoList = " + JSONObject.toJSONString(taskInfoList));

        if (CollectionUtils.isEmpty(taskInfoList)) {
            return null;
        }

        Map<Long, TaskInfo> result = new HashMap<>(taskInfoList.size());
        taskInfoList.stream().forEach(bosTask -> {
            // Skips null scheduler entries and any job id not found in the map, so only jobs
            // started from these batch tasks are returned.
            if (bosTask == null) {
                return;
            }
            Long batchTaskId = bosTaskMap.get(bosTask.getId());
            if (batchTaskId == null || batchTaskId == 0) {
                return;
            }
            result.put(batchTaskId, bosTask);
        });
        return result;
    }


    /**
     * Returns null quietly for an empty batch number, or logs an error and returns null when no
     * batch task has that number. Every action treats null as a reason to skip.
     */
    private DynamicObject validBatchTask(String batchNumber) {
        if (StringUtils.isEmpty(batchNumber)) {
            return null;
        }
        DynamicObject batchTaskDy = dFBatchTaskEntityService.queryByBatchNumber(batchNumber);
        if (batchTaskDy == null) {
            LOG.error("executeByTaskIdList  can not query batchTaskDy batchNumber:{}", batchNumber);
        }
        return batchTaskDy;
    }

    /**
     * Joins with "_", so "B001" and "retry" give "B001_retry"; the same batch and operation always
     * produce the same job number.
     */
    private String buildJobNumber(String batchNumber, String opKey) {
        return new StringBuilder(batchNumber).append("_").append(opKey).toString();
    }

}
