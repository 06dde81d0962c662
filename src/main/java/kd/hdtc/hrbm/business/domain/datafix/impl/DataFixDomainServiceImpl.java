/*
 * Builds, runs, retries, rolls back and closes out data fix work as one batch task record with
 * child task records, all stored through entity services from ServiceFactory. taskPreDistribute
 * expands a blood relation config into a task list, packs each task's parameters and saves it,
 * merging into an existing batch when the batch number is already known. The execute, retry,
 * rollback and ignore entry points each load the batch by number, check or set its status code and
 * write a log row. They then act on the filtered child tasks under a distributed lock keyed by
 * batch number, and finally recompute the batch status from the children and save it. The short
 * status codes written on the batch and on its tasks are the state shared by every method here.
 */
package kd.hdtc.hrbm.business.domain.datafix.impl;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.datafix.IDataFixDomainService;
import kd.hdtc.hrbm.business.domain.datafix.bo.DataFixTaskBatchBo;
import kd.hdtc.hrbm.business.domain.datafix.bo.DataFixTaskBo;
import kd.hdtc.hrbm.business.domain.datafix.bo.DataFixTaskGenerateBo;
import kd.hdtc.hrbm.business.domain.datafix.bo.ParamPackageDataBo;
import kd.hdtc.hrbm.business.domain.datafix.bo.exec.DataFixExecBoFactory;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFBatchTaskEntityService;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFBatchTaskLogEntityService;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFBloodRelationEntityService;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFTaskDataEntityService;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFTaskEntityService;
import kd.hdtc.hrbm.common.pojo.datafix.DataFixOriginParam;
import kd.hdtc.hrbm.common.utils.datafix.DataFixTaskDLockUtils;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.HDTCArrayUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.DynamicObjectUtils;

/**
 * @description 数据修复领域服务实现类
 */
public class DataFixDomainServiceImpl implements IDataFixDomainService {

    private static final Log LOG = LogFactory.getLog(DataFixDomainServiceImpl.class);

    /**
     * 血缘关系实体领域服务
     */
    private final IDFBloodRelationEntityService bloodRelationEntityService = ServiceFactory.getService(IDFBloodRelationEntityService.class);
    /**
     * 任务实体领域服务
     */
    private final IDFTaskEntityService taskEntityService = ServiceFactory.getService(IDFTaskEntityService.class);
    /**
     * 批任务实体领域服务
     */
    private final IDFBatchTaskEntityService dFBatchTaskEntityService = ServiceFactory.getService(IDFBatchTaskEntityService.class);

    /**
     * Each state-changing entry point saves one row here, built by getBatchTaskLogDyn with an
     * operation key such as create, execute, retry or data_rollback.
     */
    private final IDFBatchTaskLogEntityService dFBatchTaskLogEntityService = ServiceFactory.getService(IDFBatchTaskLogEntityService.class);

    /**
     * Not read by any method here: joinTaskByBatchNumber attaches the data rows of a merged task
     * as entry rows of the task record that already exists.
     */
    private final IDFTaskDataEntityService dFTaskDataEntityService = ServiceFactory.getService(IDFTaskDataEntityService.class);

    /**
     * Execution and rollback both pass this name together with the batch number to
     * DataFixTaskDLockUtils.lockByTask, so running and rolling back the same batch use the same
     * lock name.
     */
    private final String LOCK_NAME = ResManager.loadKDString("数据修复任务执行", "DataFixDomainServiceImpl_0",
            "hdtc-hrbm-business");


    /**
     * 预计算： 根据血缘关系进行任务预分配，将数据修复参数按照配置关系进行拆解，并保存任务。
     *
     * @param dataFixOriginParam 批任务参数对象
     * @return 子任务信息
     */
    @Override
    public List<DataFixTaskBo> taskPreDistribute(DataFixOriginParam dataFixOriginParam) {
        // 获取血缘关系配置信息
        DynamicObject dataFixConfigDy = this.bloodRelationEntityService.queryByNumber(dataFixOriginParam.getBloodNumber());
        // 生成任务树
        List<DataFixTaskBo> dataFixTaskBoList = new DataFixTaskGenerateBo(dataFixConfigDy, dataFixOriginParam.getBatchNumber()).generate();

        // Only the first task carries the original parameter, and saveTask reads the batch number
        // and batch record from element 0. The generated list must therefore be non-empty, or
        // get(0) throws.
        dataFixTaskBoList.get(0).setDataFixOriginParam(dataFixOriginParam);
        // 组装子任务参数
        dataFixTaskBoList.stream().forEach(task -> ParamPackageDataBo.paramPackage(task));
        // 保存任务信息
        this.saveTask(dataFixTaskBoList);
        // The full generated list is returned even when saveTask merged some tasks into existing
        // records. Those merged tasks carry the existing record's id because joinTaskByBatchNumber
        // called setTaskId on them.
        return dataFixTaskBoList;
    }

    /**
     * 根据任务Id列表来进行执行
     * 1. 设置批任务状态为执行中,保存日志
     * 2. 根据任务的Id列表，设置不执行的任务状态
     * 3. 进行待执行任务的执行
     *
     * @param batchNumber 批量任务批次号
     * @param taskIdList  任务Id列表
     */
    @Override
    public void executeByTaskIdList(String batchNumber, List<Long> taskIdList) {
        // 获取批量任务信息
        DynamicObject batchTaskDy = this.dFBatchTaskEntityService.queryByBatchNumber(batchNumber);
        // An unknown batch number changes nothing: no status, no log and no task updates.
        if (batchTaskDy == null) {
            // 不存在批量任务信息，直接返回
            return;
        }
        //设置批任务状态为执行中
        batchTaskDy.set("taskstatus", "P");
        // The batch is saved as executing before any task runs, so that state can be seen while
        // the tasks run. It is overwritten with the computed status at the end.
        this.dFBatchTaskEntityService.save(batchTaskDy);

        // The log row is tied to the batch id read from the record that was just saved.
        DynamicObject batchLog = getBatchTaskLogDyn(batchTaskDy.getLong("id"), "execute");
        dFBatchTaskLogEntityService.save(batchLog);

        //根据批次号过滤
        QFilter filter = new QFilter("batchnumber", "=", batchNumber);
        //未选中任务时，批次下的全部任务均不执行
        QFilter noExcFilter = new QFilter("1", "=", 1);
        // 根据任务Id列表是否为空，来设置不进行任务执行的任务状态
        if (CollectionUtils.isNotEmpty(taskIdList)) {
            // With a selection, only tasks of the batch outside the list are marked NO. With a
            // null or empty list, the always-true 1=1 filter matches every task of the batch, so
            // all become NO and nothing runs. Example: tasks 1, 2, 3 with list [2] mark 1 and 3 as
            // NO and run 2.
            noExcFilter = new QFilter("id", "not in", taskIdList);
        }
        //查询表
        DynamicObject[] cancelTaskDynArr = this.taskEntityService.queryTaskSimpleInfoByQFilter(new QFilter[]{filter, noExcFilter});
        Arrays.stream(cancelTaskDynArr).forEach(task -> task.set("taskstatus", "NO"));
        // The skipped tasks are saved as NO before any selected task runs.
        this.taskEntityService.save(cancelTaskDynArr);

        if (CollectionUtils.isNotEmpty(taskIdList)) {
            //根据任务ID列表过滤
            QFilter canExcFilter = new QFilter("id", "in", taskIdList);
            // The batch number filter keeps ids that belong to other batches out of the run.
            // DataFixTaskBatchBo groups the loaded tasks by root, and each root's full list gets
            // its own doTaskExecute call, so a failure stops only the rest of that root's list.
            DynamicObject[] taskDynArr = this.taskEntityService.queryContainEntryDataByQFilter(new QFilter[]{filter, canExcFilter});
            //任务数据构建批任务对象
            DataFixTaskBatchBo dataFixInBatchBo = new DataFixTaskBatchBo(batchNumber, taskDynArr);
            // 进行一级任务的执行
            dataFixInBatchBo.getTaskList().stream().forEach(dataFixSingleRootTaskBo ->
                    this.doTaskExecute(batchNumber, dataFixSingleRootTaskBo.getAllTaskList()));
        }
        //计算批任务的状态
        String batchStatus = this.calculateBatchTaskStatus(batchNumber);
        // 状态回写
        batchTaskDy.set("taskstatus", batchStatus);
        // The end time is written only after the child statuses have been recomputed into the
        // batch status.
        batchTaskDy.set("endtime", new Date());
        this.dFBatchTaskEntityService.save(batchTaskDy);
    }

    /**
     * 异常重试
     * 步骤：
     * 1、根据批次号获取批任务，判断批任务状态是否异常或者执行中
     * 2、设置任务状态为执行中；增加重试次数、重试时间
     * 3、获取可执行任务列表 状态为异常错误、未执行的任务
     * 4、执行任务
     * 5、计算并回写批任务状态
     */
    @Override
    public void retryByBatchNumber(String batchNumber) {
        // 获取批量任务信息
        DynamicObject batchTaskDy = this.dFBatchTaskEntityService.queryByBatchNumber(batchNumber);
        if (batchTaskDy == null) {
            // 不存在批量任务信息，直接返回
            return;
        }
        String taskStatus = batchTaskDy.getString("taskstatus");
        // A retry is allowed only when the batch is in exception E or still executing P. Any other
        // status returns silently, with no log and no counter change.
        if (!(StringUtils.equals(taskStatus, "E")
                || StringUtils.equals(taskStatus, "P"))) {
            return;
        }
        batchTaskDy.set("taskstatus", "P");
        // Each accepted retry adds one to the count (for example 2 becomes 3) and stamps
        // retrytime, before any task runs.
        batchTaskDy.set("retrycount", batchTaskDy.getInt("retrycount") + 1);
        batchTaskDy.set("retrytime", new Date());
        this.dFBatchTaskEntityService.save(batchTaskDy);

        DynamicObject batchLog = getBatchTaskLogDyn(batchTaskDy.getLong("id"), "retry");
        dFBatchTaskLogEntityService.save(batchLog);

        QFilter filter = new QFilter("batchnumber", "=", batchNumber);
        filter.and(new QFilter("taskstatus", "in", ImmutableList.of("E", "I")));
        DynamicObject[] taskDynArr = this.taskEntityService.queryContainEntryDataByQFilter(new QFilter[]{filter});
        // 待执行的任务列表
        List<DataFixTaskBo> dataFixTaskBoList = DataFixTaskBo.toDataFixTaskBo(Arrays.asList(taskDynArr), true);
        // The tasks are converted with flag true, while rollback passes false. They then run in
        // order under the batch lock, and the first failed run stops every task after it in this
        // list.
        this.doTaskExecute(batchNumber, dataFixTaskBoList);

        //计算批任务的状态
        String batchStatus = this.calculateBatchTaskStatus(batchNumber);
        // 状态回写
        batchTaskDy.set("taskstatus", batchStatus);
        batchTaskDy.set("endtime", new Date());
        this.dFBatchTaskEntityService.save(batchTaskDy);
    }

    @Override
    public DataFixTaskBatchBo getAllTaskInfoByRBatchNumber(String batchNumber) {
        // Every task of the batch is returned whatever its status, grouped by DataFixTaskBatchBo
        // the same way executeByTaskIdList groups them.
        QFilter qFilter = new QFilter("batchnumber", "=", batchNumber);
        DynamicObject[] taskDynArr = this.taskEntityService.queryContainEntryDataByQFilter(new QFilter[]{qFilter});
        //任务数据构建批任务对象
        return new DataFixTaskBatchBo(batchNumber, taskDynArr);
    }

    @Override
    public void rollBackByBatchNumber(String batchNumber) {
        // A first rollback does not touch the retry count or retry time.
        this.executeRollbackByBatchNumber(batchNumber, false);
    }

    @Override
    public void retryRollbackByBatchNumber(String batchNumber) {
        // A repeated rollback goes through the same path but also bumps the retry count and time
        // and logs retry_rollback.
        this.executeRollbackByBatchNumber(batchNumber, true);
    }

    /**
     * 按批次号和是否重试回滚数据
     * 1、根据批次号获取批任务，判断批任务状态是否允许回滚
     * 2、设置批任务状态为【全部数据回滚中】；如果是重新回滚，增加重试次数、重试时间
     * 3、查询可回滚的任务并执行回滚
     * 4、计算并回写批任务状态
     *
     * @param batchNumber 批次号
     * @param retry       是否重新回滚
     */
    private void executeRollbackByBatchNumber(String batchNumber, boolean retry) {
        // 获取批量任务信息
        DynamicObject batchTaskDy = this.dFBatchTaskEntityService.queryByBatchNumber(batchNumber);
        if (batchTaskDy == null) {
            // 不存在批量任务信息，直接返回
            return;
        }
        String taskStatus = batchTaskDy.getString("taskstatus");
        // Rollback is allowed only from C, E, N, R or RE. A batch that is executing (P), ignored
        // after rollback (RN) or already rolled back (RC) returns silently.
        if (!(StringUtils.equals(taskStatus, "C")
                || StringUtils.equals(taskStatus, "E")
                || StringUtils.equals(taskStatus, "N")
                || StringUtils.equals(taskStatus, "R")
                || StringUtils.equals(taskStatus, "RE"))) {
            return;
        }
        // 设置为【全部数据回滚中】
        batchTaskDy.set("taskstatus", "R");
        // 重新执行，设置重试次数和时间
        if (retry) {
            batchTaskDy.set("retrycount", batchTaskDy.getInt("retrycount") + 1);
            batchTaskDy.set("retrytime", new Date());
        }
        this.dFBatchTaskEntityService.save(batchTaskDy);

        // The log key records whether this was a first rollback or a repeated one.
        String opKey = retry ? "retry_rollback" : "data_rollback";
        DynamicObject batchLog = getBatchTaskLogDyn(batchTaskDy.getLong("id"), opKey);
        dFBatchTaskLogEntityService.save(batchLog);

        // Tasks marked NO, not executed (I) or already rolled back (RC) are excluded. With the
        // false flag they become rollback objects.
        List<DynamicObject> taskList = this.queryCanRollbackTaskByBatchNumber(batchNumber);
        List<DataFixTaskBo> dataFixTaskBoList = DataFixTaskBo.toDataFixTaskBo(taskList, false);
        // 存在需执行的回滚任务
        if (CollectionUtils.isNotEmpty(dataFixTaskBoList)) {
            // The lock is taken only when something needs rolling back, and it is released in
            // finally even if a rollback throws. The loop checks no result, so every task's
            // rollback is called in turn.
            DLock dLock = DataFixTaskDLockUtils.lockByTask(batchNumber, LOCK_NAME);
            try {
                for (DataFixTaskBo dataFixTaskBo : dataFixTaskBoList) {
                    dataFixTaskBo.rollback();
                }
            } finally {
                DataFixTaskDLockUtils.unlock(dLock);
            }
        }

        // 计算批任务的状态
        String batchStatus = this.calculateBatchTaskStatus(batchNumber);
        // 状态回写
        batchTaskDy.set("taskstatus", batchStatus);
        // Unlike execute and retry, rollback does not stamp endtime on the batch.
        this.dFBatchTaskEntityService.save(batchTaskDy);
    }

    /**
     * 忽略异常
     * 1、根据批次号获取对象判断状态，获得所有异常状态任务，设置为 不再执行；设置批任务为不再执行
     * @param batchNumber 批次号
     */
    @Override
    public void ignoreExceptionByBatchNumber(String batchNumber) {
        // The batch must be in exception E. Its tasks in E, and then the batch itself, move to N.
        this.ignoreExceptionByBatchNumberAndStatus(batchNumber,
                "E",
                "N");
    }

    /**
     * 忽略回滚异常
     * 1、根据批次号获取对象判断状态，获得所有【回滚异常】状态任务，设置为 【不再回滚】；设置批任务为 【不再回滚】
     * @param batchNumber 批次号
     */
    @Override
    public void ignoreRollbackExceptionByBatchNumber(String batchNumber) {
        // The batch must be in rollback exception RE. Its tasks in RE, and then the batch, move to
        // RN.
        this.ignoreExceptionByBatchNumberAndStatus(batchNumber,
                "RE",
                "RN");
    }

    /**
     * 通过批次号和等待批任务状态 忽略异常
     * @param batchNumber 批次号
     * @param sourceStatus 等待状态批任务状态
     * @param targetStatus 目标状态批任务状态
     */
    private void ignoreExceptionByBatchNumberAndStatus(String batchNumber, String sourceStatus,
                                                       String targetStatus) {
        // 获取批量任务信息
        DynamicObject batchTaskDy = this.dFBatchTaskEntityService.queryByBatchNumber(batchNumber);
        if (batchTaskDy == null) {
            // 不存在批量任务信息，直接返回
            return;
        }
        // The batch must be exactly in the source status; anything else returns without logging or
        // changes.
        if (!StringUtils.equals(batchTaskDy.getString("taskstatus"), sourceStatus)) {
            return;
        }

        // The log key depends only on the target status: N gives ignore_exception and any other
        // target gives ignore_rollback_exception.
        String opKey = StringUtils.equals("N", targetStatus) ? "ignore_exception" : "ignore_rollback_exception";
        DynamicObject batchLog = getBatchTaskLogDyn(batchTaskDy.getLong("id"), opKey);
        dFBatchTaskLogEntityService.save(batchLog);

        QFilter filter = new QFilter("batchnumber", "=", batchNumber);
        // Only child tasks currently in the source status are changed; tasks in other statuses
        // keep them.
        filter.and(new QFilter("taskstatus", "=", sourceStatus));
        DynamicObject[] taskDynArr = this.taskEntityService.queryTaskSimpleInfoByQFilter(new QFilter[]{filter});
        // 设置任务为目标状态，清空错误信息
        Arrays.stream(taskDynArr).forEach(task -> {
            task.set("taskstatus", targetStatus);
            DynamicObjectUtils.setBigText(task,"errormsg","");
        });
        this.taskEntityService.save(taskDynArr);

        // 设置批任务为目标状态，清空错误信息
        batchTaskDy.set("taskstatus", targetStatus);
        // Here the batch status is set straight to the target, with no call to
        // calculateBatchTaskStatus.
        DynamicObjectUtils.setBigText(batchTaskDy,"errormsg","");
        this.dFBatchTaskEntityService.save(batchTaskDy);
    }

    /**
     * Runs whatever object DataFixExecBoFactory returns for paramStr. No batch status or log row
     * is written in this method.
     */
    @Override
    public void batchExec(String paramStr) {
        // 获取批任务执行对象
        DataFixExecBoFactory.getDataFixExecBo(paramStr).exec();

    }

    /**
     * 批任务回滚
     * @param paramStr 批量回滚参数
     */
    @Override
    public void batchRollback(String paramStr) {
        // 获取批任务回滚对象
        DataFixExecBoFactory.getDataFixExecBo(paramStr).rollback();
    }

    /**
     * 计算批任务的状态
     *
     * @param batchNumber 批次号
     * @return 任务状态
     */
    private String calculateBatchTaskStatus(String batchNumber) {
        QFilter filter = new QFilter("batchnumber", "=", batchNumber);
        DynamicObject[] taskDynArr = this.taskEntityService.queryTaskSimpleInfoByQFilter(new QFilter[]{filter});
        Map<String, List<DynamicObject>> statusMap = Arrays.stream(taskDynArr)
                .collect(Collectors.groupingBy(data -> data.getString("taskstatus")));
        // 异常
        if (CollectionUtils.isNotEmpty(statusMap.get("E"))) {
            return "E";
        }
        // 存在不再执行
        if (CollectionUtils.isNotEmpty(statusMap.get("N"))) {
            return "N";
        }
        // 存在执行中
        if (CollectionUtils.isNotEmpty(statusMap.get("P"))) {
            return "P";
        }
        // 存在回滚中
        if (CollectionUtils.isNotEmpty(statusMap.get("R"))) {
            return "R";
        }
        // 存在回滚异常
        if (CollectionUtils.isNotEmpty(statusMap.get("RE"))) {
            return "RE";
        }
        // 存在不再回滚
        if (CollectionUtils.isNotEmpty(statusMap.get("RN"))) {
            return "RN";
        }
        // 存在回滚完成
        if (CollectionUtils.isNotEmpty(statusMap.get("RC"))) {
            return "RC";
        }
        // 全成功
        return "C";
    }

    /**
     * 任务状态计算
     *
     * @param rootTaskList root任务列表
     * @return root Taskid与任务状态的映射Map，按root任务及其子任务的状态计算，优先级：异常|执行中|未执行|成功
     */
    @Override
    public Map<Long, String> calculateTaskStatus(List<DynamicObject> rootTaskList) {
        // Keyed by root id. If the input holds the same id twice, the later status wins.
        Map<Long, String> rootIdStatusMap = rootTaskList.stream().collect(
                Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("taskstatus"), (v1, v2) -> v2));
        // 查询root任务及其子任务
        QFilter subFilter = new QFilter("root", "in", rootIdStatusMap.keySet());
        // The OR filter loads both the descendants (root in the ids) and the root rows themselves.
        subFilter.or(new QFilter("id", "in", rootIdStatusMap.keySet()));
        DynamicObject[] taskDyns = this.taskEntityService.query("taskstatus,root", new QFilter[]{subFilter});
        // Rows without a root are dropped, so each group holds only one root's descendants. The
        // root's own status comes from the input list, not from this query.
        Map<Long, List<DynamicObject>> rootSubTaskMap =
                Arrays.stream(taskDyns).filter(dyn -> dyn.get("root") != null).collect(Collectors.groupingBy(dy -> dy.getLong("root.id")));
        // Each root's value is replaced by calculateStatus over its own status plus its
        // descendants. For example, root C with children {C, I} gives I. put only overwrites keys
        // that are already present.
        rootIdStatusMap.forEach((rootId, rootStatus) -> rootIdStatusMap.put(rootId, this.calculateStatus(rootStatus, rootSubTaskMap.get(rootId))));
        return rootIdStatusMap;
    }

    @Override
    public DynamicObject queryDfTaskById(Long dfTaskId) {
        // Loads only the id, parent, batch number and error message fields for one task.
        return this.taskEntityService.query("id,parent,batchnumber,errormsg,errormsg_tag", dfTaskId);
    }

    @Override
    public DynamicObject[] getFailTaskArrByBatchNumber(String batchNumber) {
        QFilter qFilter = new QFilter("batchnumber", "=", batchNumber);
        // The full query variant is used here, not the simple-info one, for tasks of the batch in
        // exception E.
        qFilter.and(new QFilter("taskstatus", "=", "E"));
        return this.taskEntityService.queryByQFilter(new QFilter[]{qFilter});
    }

    /**
     * 任务状态计算
     *
     * @param parentStatus 父任务
     * @param subTaskList  子任务列表
     * @return 任务状态
     */
    private String calculateStatus(String parentStatus, List<DynamicObject> subTaskList) {
        // The parent status is always in the set. A null or empty child list, as for a root with
        // no children, leaves only the parent's status.
        Set<String> statusSet = new HashSet<>(16);
        statusSet.add(parentStatus);
        if (CollectionUtils.isNotEmpty(subTaskList)) {
            subTaskList.forEach(taskDyn -> statusSet.add(taskDyn.getString("taskstatus")));
        }
        if (statusSet.contains("E")) {
            return "E";
        }
        if (statusSet.contains("P")) {
            return "P";
        }
        // The order is E, then P, then I. Any other status, such as NO or RC, falls through to C.
        if (statusSet.contains("I")) {
            return "I";
        }
        return "C";
    }

    /**
     * 查询当前可回滚的任务
     * @param batchNumber 批次号
     * @return 需执行的任务列表
     */
    private List<DynamicObject> queryCanRollbackTaskByBatchNumber(String batchNumber) {
        QFilter filter = new QFilter("batchnumber", "=", batchNumber);
        QFilter statusQFilter = new QFilter("taskstatus", "not in", ImmutableList.of("NO",
                "I", "RC"));
        DynamicObject[] taskDynArr = this.taskEntityService.queryContainEntryDataByQFilterAndDesc(new QFilter[]{filter, statusQFilter});
        return Arrays.asList(taskDynArr);
    }

    /**
     * 任务保存，先取批次号，通过批次号获取批任务是否存在，存在则进行任务合并，不存在则生成并保存批任务，最后保存任务
     *
     * @param dataFixTaskBoList 任务列表
     * @return 任务实体对象列表
     */
    private List<DynamicObject> saveTask(List<DataFixTaskBo> dataFixTaskBoList) {
        // 核心是批次号
        DataFixTaskBo singleTask = dataFixTaskBoList.get(0);
        // The batch number is read from the first task only; every task in the list is taken to
        // belong to that batch.
        String batchNumber = singleTask.getDataFixParam().getBatchNumber();
        DynamicObject batchTask = this.dFBatchTaskEntityService.queryByBatchNumber(batchNumber);
        // Stays 0 until it is taken from the existing batch or from the batch record saved below.
        Long batchTaskId = 0L;
        // 批次号存在
        if (batchTask != null) {
            // When the batch exists, tasks whose config already has a task in it are merged into
            // that task and dropped. The result may be null or empty, and then nothing new is
            // saved.
            dataFixTaskBoList = this.joinTaskByBatchNumber(batchNumber, dataFixTaskBoList);
            batchTaskId = batchTask.getLong("id");
        }

        // 存在需保存的任务
        if (dataFixTaskBoList != null && dataFixTaskBoList.size() > 0) {
            List<DynamicObject> taskDynamicObjectList = new ArrayList<>(10);
            for (int index = 0; index < dataFixTaskBoList.size(); index++) {
                DataFixTaskBo dataFixTaskBo = dataFixTaskBoList.get(index);
                // Each task gets a sequence number starting at 1, for example 3 for the third
                // task. Numbering covers only the tasks left after merging.
                taskDynamicObjectList.add(dataFixTaskBo.toDynamicObject(Integer.valueOf(index + 1)));
            }

            // The batch record, its create log and the new task rows are saved inside a new
            // transaction opened here and closed in finally; on failure it is marked for rollback,
            // so none of them is kept.
            TXHandle required = TX.requiresNew();
            try {
                if (batchTask == null) {
                    DynamicObject batchTaskDyn = singleTask.getBatchTaskDyn();
                    this.dFBatchTaskEntityService.save(batchTaskDyn);
                    // The id is read after saving, so the new tasks link to the id assigned to the
                    // saved batch record.
                    batchTaskId = batchTaskDyn.getLong("id");
                    // 保存批任务生成日志
                    DynamicObject batchLog = getBatchTaskLogDyn(batchTaskId, "create");
                    dFBatchTaskLogEntityService.save(batchLog);
                }
                Long finalBatchTaskId = batchTaskId;
                // Every new task row is linked to the batch through batchtask_id before the single
                // save call.
                taskDynamicObjectList.forEach(data -> data.set("batchtask_id", finalBatchTaskId));
                this.taskEntityService.save(taskDynamicObjectList.toArray(new DynamicObject[0]));
            } catch (Exception exception) {
                required.markRollback();
                throw exception;
            } finally {
                required.close();
            }
            return taskDynamicObjectList;
        } else {
            // Returns null when every task was merged; taskPreDistribute does not use this return
            // value.
            return null;
        }
    }

    /**
     * 进行任务的执行，任务执行失败则停止后续任务
     *
     * @param batchNumber       批次号
     * @param dataFixTaskBoList 任务列表
     */
    private void doTaskExecute(String batchNumber, List<DataFixTaskBo> dataFixTaskBoList) {
        // Taken once for the whole list and released in finally, even if a task's run throws.
        DLock dLock = DataFixTaskDLockUtils.lockByTask(batchNumber, LOCK_NAME);
        try {
            for (DataFixTaskBo dataFixTaskBo : dataFixTaskBoList) {
                //进行线程执行
                if (!dataFixTaskBo.run()) {
                    // A false result stops the loop. Tasks after the failed one are not run in
                    // this call and keep their current status.
                    break;
                }
            }
        } finally {
            DataFixTaskDLockUtils.unlock(dLock);
        }
    }

    /**
     * 根据批次号进行任务的合并
     * 1、通过批次号获取所有的已存在的子任务信息
     * 2、保存
     * 3、正常返回
     *
     * @param batchNumber        批次号
     * @param dataFixTaskBoList 子任务
     * @return 保存后的子任务信息
     */
    private List<DataFixTaskBo> joinTaskByBatchNumber(String batchNumber, List<DataFixTaskBo> dataFixTaskBoList) {
        // Null or empty input returns null, and saveTask then saves nothing.
        if (CollectionUtils.isEmpty(dataFixTaskBoList)) {
            return null;
        }
        // 当前批次下同配置的已生成任务
        Set<Long> configIdSet = dataFixTaskBoList.stream()
                .map(data -> data.getDataFixConfigDy().getLong("id")).collect(Collectors.toSet());
        // Finds tasks already in this batch whose blood relation id matches any config id of the
        // incoming tasks.
        QFilter filter = new QFilter("batchnumber", "=", batchNumber);
        QFilter configIdQFilter = new QFilter("bloodrelation.id", "in", configIdSet);
        DynamicObject[] currentConfigTaskDynArr = this.taskEntityService
                .queryContainEntryDataByQFilterAndDesc(new QFilter[]{filter, configIdQFilter});

        // 新任务列表信息
        List<DataFixTaskBo> newDataFixTaskBoList = new ArrayList<>(dataFixTaskBoList.size());
        // 数据修复信息
        List<DynamicObject> needJoinDataDynList = new ArrayList<>(10);
        // 合并重复的任务信息
        if (HDTCArrayUtils.isNotEmpty(currentConfigTaskDynArr)) {
            // The map key is the config id as a string, which is why the lookup uses
            // Long.toString. When two records share a config, the later one is kept.
            Map<String, DynamicObject> configAndDyMap = Arrays.stream(currentConfigTaskDynArr).collect(
                    Collectors.toMap(data -> data.getString("bloodrelation.id"), data -> data, (v1, v2) -> v2));
            dataFixTaskBoList.stream().forEach(dataFixTaskBo -> {
                Long currentConfigId = dataFixTaskBo.getDataFixConfigDy().getLong("id");
                DynamicObject existDyn = configAndDyMap.get(currentConfigId.toString());
                // A config with no existing task in the batch leaves the incoming task in the new
                // list to be saved.
                if (existDyn == null) {
                    newDataFixTaskBoList.add(dataFixTaskBo);
                    return;
                }

                // Otherwise the incoming task takes the existing task's id, and each of its data
                // params becomes an entry row of the existing task. The task itself is not saved as a
                // new record.
                dataFixTaskBo.setTaskId(existDyn.getLong("id"));
                dataFixTaskBo.getDataFixParam().getDataFixDataParamList().forEach(data -> {
                    // The rows join the existing task's entry rows, which is where tasks read their data.
                    DynamicObject dFTaskDataDyn = existDyn.getDynamicObjectCollection("entryentity").addNew();
                    dFTaskDataDyn.set("bizid", data.getId());
                    // Old and new values are passed through DataFixTaskBo.parseJsonString and
                    // stored as big text fields.
                    DynamicObjectUtils.setBigText(dFTaskDataDyn,"oldvalue", DataFixTaskBo.parseJsonString(data.getOldValue()));
                    DynamicObjectUtils.setBigText(dFTaskDataDyn,"newvalue", DataFixTaskBo.parseJsonString(data.getNewValue()));
                });
                if (!needJoinDataDynList.contains(existDyn)) {
                    needJoinDataDynList.add(existDyn);
                }
            });

            if (CollectionUtils.isNotEmpty(needJoinDataDynList)) {
                // The joined tasks are saved before saveTask opens its new transaction, so they are
                // not part of it.
                this.taskEntityService.save(needJoinDataDynList.toArray(new DynamicObject[0]));
            }
            return newDataFixTaskBoList;
        }
        // When no matching task exists in the batch, the input list is returned unchanged and
        // every task is saved as new.
        return dataFixTaskBoList;
    }

    /**
     * Builds an unsaved log row linked to the batch id with the given operation key; every caller
     * saves it itself.
     */
    public DynamicObject getBatchTaskLogDyn(Long batchTaskId, String opKey) {
        DynamicObject dFBatchTaskLog = dFBatchTaskLogEntityService.generateEmptyDynamicObject();
        dFBatchTaskLog.set("batchtask_id", batchTaskId);
        dFBatchTaskLog.set("opkey", opKey);
        return dFBatchTaskLog;
    }
}
