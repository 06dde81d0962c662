/*
 * Runs one extension case end to end. It loads the case management row and the rule handler class
 * named on its case, then saves a task record in status R. The handler's run parameters are stored
 * on the record, then the operation services from the case's operation map run in the map's
 * iteration order, and finally the run context goes back to the handler. From parameter generation
 * onward, an exception is logged, stops the remaining steps and sets status E; otherwise the
 * status is C. Failures before the try block propagate out of run, and those before the first save
 * leave no task record at all.
 */
package kd.hdtc.hrbm.business.domain.task;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.caserule.handle.ICaseRuleHandle;
import kd.hdtc.hrbm.business.domain.extcase.entity.IExtCaseEntityService;
import kd.hdtc.hrbm.business.domain.extcase.entity.IExtCaseManageEntityService;
import kd.hdtc.hrbm.business.domain.task.bo.OperateBo;
import kd.hdtc.hrbm.business.domain.task.context.TaskRunContext;
import kd.hdtc.hrbm.business.domain.task.entity.ITaskRecordEntityService;
import kd.hdtc.hrdbs.common.util.ThrowableUtils;
import kd.hdtc.hrdbs.common.util.platform.DynamicObjectUtils;

/**
 * 扩展案例任务执行器：案例规则生成运行参数，保存任务记录，按配置顺序执行各操作服务，最后回调案例规则
 */
public class ExtCaseTaskRunner {

    private static final Log LOG = LogFactory.getLog(ExtCaseTaskRunner.class);

    private ExtCaseTaskRunner() {
    }

    /**
     * 执行扩展案例
     *
     * @param extCaseManageId 案例管理id
     * @return 任务记录id，状态 C 成功、E 失败（失败原因记录在 errormsg）
     */
    public static long run(long extCaseManageId) {
        IExtCaseEntityService extCaseEntityService = ServiceFactory.getService(IExtCaseEntityService.class);
        ITaskRecordEntityService taskRecordEntityService = ServiceFactory.getService(ITaskRecordEntityService.class);
        DynamicObject caseManage = ServiceFactory.getService(IExtCaseManageEntityService.class).queryExtCaseManageById(extCaseManageId);
        DynamicObject extCase = extCaseEntityService.queryOne("casehandle",
                new QFilter("id", "=", caseManage.getDynamicObject("extcase").getPkValue()).toArray());
        // A class name that cannot be loaded or built fails here, before any task record exists.
        ICaseRuleHandle handle = (ICaseRuleHandle) newInstance(extCase.getString("casehandle"));

        DynamicObject taskRecord = taskRecordEntityService.generateEmptyDynamicObject();
        taskRecord.set("extcasemanage", caseManage);
        taskRecord.set("taskstatus", "R");
        taskRecord.set("starttime", new Date());
        // The first save returns the new primary key, used as the task id for the context and the
        // final re-read.
        long taskId = (Long) taskRecordEntityService.save(taskRecord);

        String status = "C";
        String errorMsg = "";
        // Created before the try so the finally block can always clear the context set up for this
        // run.
        TaskRunContext context = TaskRunContext.create(taskId);
        try {
            // The run parameters are written to the record before context.init and before any
            // operation runs.
            taskRecord.set("execparam", handle.generateRunParamStr(caseManage));
            taskRecordEntityService.save(taskRecord);
            context.init();
            // Each operation gets a fresh instance; the first exception stops the loop and skips
            // the handler callback.
            for (DynamicObject operate : extCaseEntityService.getOpDynamicObjectMap(extCaseManageId).values()) {
                AbstractOperateService operateService = (AbstractOperateService) newInstance(operate.getString("serviceclass"));
                operateService.init(new OperateBo(operate));
                operateService.operate(context.getRunParamMap());
            }
            // The handler is called only after every operation has finished without throwing.
            handle.callback(extCaseManageId, context.getRunContextMap());
        } catch (Exception exception) {
            LOG.error("ExtCaseTaskRunner run failed, extCaseManageId:" + extCaseManageId, exception);
            status = "E";
            errorMsg = ThrowableUtils.toString(exception);
        } finally {
            // Runs on success and failure alike, so no context outlives this run.
            TaskRunContext.remove();
        }
        // Re-reads the stored record instead of reusing taskRecord, so the end status is written
        // onto the stored copy.
        DynamicObject finished = taskRecordEntityService.queryTaskRecord(taskId);
        finished.set("taskstatus", status);
        finished.set("endtime", new Date());
        DynamicObjectUtils.setBigText(finished, "errormsg", errorMsg);
        taskRecordEntityService.save(finished);
        return taskId;
    }

    private static Object newInstance(String className) {
        try {
            // Requires a public no-argument constructor; any reflective failure becomes an
            // IllegalStateException that names the class.
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Can not create " + className, exception);
        }
    }
}
