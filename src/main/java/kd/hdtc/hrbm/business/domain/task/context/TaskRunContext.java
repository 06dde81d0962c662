/*
 * Holds per-task run state in a thread-local. create registers an instance for the current thread,
 * and init loads the task record, parses its stored parameter and context JSON, and fetches the
 * operation lookups. Code on that thread reaches the state through get, and remove clears it.
 * Context changes are merged in memory and written back to the record's execctx field, while
 * parameters are only read.
 */
package kd.hdtc.hrbm.business.domain.task.context;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.extcase.entity.IExtCaseEntityService;
import kd.hdtc.hrbm.business.domain.task.entity.IOperateEntityService;
import kd.hdtc.hrbm.business.domain.task.entity.ITaskRecordEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.JsonUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * <p> 任务上下文
 */
public class TaskRunContext {
    private static final ITaskRecordEntityService TASK_RECORD_ENTITY_SERVICE = ServiceFactory.getService(ITaskRecordEntityService.class);
    private static final IExtCaseEntityService EXT_CASE_ENTITY_SERVICE = ServiceFactory.getService(IExtCaseEntityService.class);
    private static final IOperateEntityService OPERATE_ENTITY_SERVICE = ServiceFactory.getService(IOperateEntityService.class);
    private long taskId;
    private String runParamStr;
    private Map<String, Object> runParamMap;
    private String context;
    private Map<String, Object> runContextMap;
    private DynamicObject taskRecordDynamicObject;
    private Map<String, DynamicObject> operateMap;
    private Map<String, DynamicObject> allOperateMap;
    private long extCaseManageId;

    private TaskRunContext() {
    }

    /**
     * Each thread sees only the instance it registered, so remove should be called when a task
     * ends, or a pooled thread keeps the old context.
     */
    private static final ThreadLocal<TaskRunContext> TASK_RUN_CONTEXT_THREAD_LOCAL = new ThreadLocal<>();

    public static TaskRunContext get() {
        return TASK_RUN_CONTEXT_THREAD_LOCAL.get();
    }

    /**
     * Unlike create, this constructor does not register the instance with the thread-local, so get
     * will not return it.
     */
    public TaskRunContext(long taskId) {
        this.taskId = taskId;
    }

    public static TaskRunContext create(long taskId) {
        TaskRunContext taskRunContext = new TaskRunContext(taskId);
        TASK_RUN_CONTEXT_THREAD_LOCAL.set(taskRunContext);
        return TaskRunContext.get();
    }

    public static void remove() {
        TASK_RUN_CONTEXT_THREAD_LOCAL.remove();
    }

    /**
     * Must run after construction and before the map-based getters, because operateMap,
     * allOperateMap, runParamMap and runContextMap stay null until this method sets them.
     */
    public void init() {
//        初始化任务
        taskRecordDynamicObject = TASK_RECORD_ENTITY_SERVICE.queryTaskRecord(taskId);
        runParamStr = taskRecordDynamicObject == null ? null : taskRecordDynamicObject.getString("execparam");
        context = taskRecordDynamicObject == null ? null : taskRecordDynamicObject.getString("execctx");
        // An empty execctx starts an ordered empty map, so later addContextValue calls have
        // something to merge into.
        runContextMap = StringUtils.isEmpty(context) ? Maps.newLinkedHashMap() : (Map<String, Object>) JsonUtils.castType(context, Map.class);
//        用例管理ID
        extCaseManageId = Optional.ofNullable(taskRecordDynamicObject).map(it -> it.getDynamicObject("extcasemanage")).map(it -> it.getLong("id")).orElseGet(() -> 0L);
//        初始化操作项
        operateMap = EXT_CASE_ENTITY_SERVICE.getOpDynamicObjectMap(extCaseManageId);
        allOperateMap = OPERATE_ENTITY_SERVICE.getAllOpDynamicObjectMap();
//        初始化参数
        runParamMap = StringUtils.isEmpty(runParamStr) ? Maps.newLinkedHashMap() : (Map<String, Object>) JsonUtils.castType(runParamStr, Map.class);
    }

    /**
     * 根据编码获取操作动态对象
     *
     * @param refOpNumber 参数
     * @return 操作对象
     */
    public DynamicObject getOperateDyByNumber(String refOpNumber) {
        // Operations of the current case take precedence; the full operation map is consulted only
        // when the number is absent from the case map.
        DynamicObject operateDy = operateMap.get(refOpNumber);
        if (operateDy != null) {
            return operateDy;
        }
        return allOperateMap.get(refOpNumber);
    }

    /**
     * 获取上下文值
     *
     * @param ctxKey 上下文key
     * @param <T>    类型
     * @return 值
     */
    public <T> T getContextValue(String ctxKey) {
        return (T) runContextMap.get(ctxKey);
    }

    /**
     * 添加上下文
     *
     * @param paramMap 上下文参数
     */
    public void addContextValue(Map<String, Object> paramMap) {
        if (CollectionUtils.isEmpty(paramMap)) {
            return;
        }
        // Incoming keys overwrite existing ones, and the whole merged map, not just the new
        // entries, is serialized into execctx and saved.
        runContextMap.putAll(paramMap);
        if (taskRecordDynamicObject != null) {
            taskRecordDynamicObject.set("execctx", JsonUtils.toStr(runContextMap));
            TASK_RECORD_ENTITY_SERVICE.saveContextInTrans(taskRecordDynamicObject);
        }
    }

    public long getTaskId() {
        return taskId;
    }

    public String getRunParamStr() {
        return runParamStr;
    }

    /**
     * 获取参数值
     *
     * @param key key
     * @return 参数值
     */
    public Object getRunParamByKey(String key) {
        return this.runParamMap == null ? null : this.runParamMap.get(key);
    }

    public Map<String, Object> getRunParamMap() {
        // Returns a snapshot copy, so later changes are not reflected in it and the result cannot
        // be modified.
        return ImmutableMap.copyOf(runParamMap);
    }

    public Map<String, Object> getRunContextMap() {
        return ImmutableMap.copyOf(runContextMap);
    }

    public void setRunContextMap(Map<String, Object> runContextMap) {
        // Replaces the map in memory only; nothing is persisted until the next addContextValue
        // call.
        this.runContextMap = runContextMap;
    }

    public long getExtCaseManageId() {
        return extCaseManageId;
    }
}
