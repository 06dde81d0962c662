/*
 * Wraps one data-fix task as a domain object that is built either from a stored task record or
 * from a new DataFixParam with parent and root links. toDynamicObject turns a new task into a
 * record: the parameter without its data list goes into "param", and each data item becomes an
 * "entryentity" row. castAndGetDataFixParam reads "param_tag" and the entry rows back into the
 * same shape. run and rollback send the full parameter, data list included, to the domain service.
 * Each status change they make is saved at once in its own new transaction. toDataFixTaskBo
 * rebuilds the parent and root links from a list of stored records.
 */
package kd.hdtc.hrbm.business.domain.datafix.bo;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.id.ID;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.datafix.IDataFixDomainService;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFBatchTaskEntityService;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFTaskEntityService;
import kd.hdtc.hrbm.common.pojo.datafix.DataFixDataParam;
import kd.hdtc.hrbm.common.pojo.datafix.DataFixOriginParam;
import kd.hdtc.hrbm.common.pojo.datafix.DataFixParam;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.JsonUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.DynamicObjectUtils;

/**
 * 任务领域对象
 *
 */
public class DataFixTaskBo {

    private IDataFixDomainService dataFixDomainService = ServiceFactory.getService(IDataFixDomainService.class);

    private IDFTaskEntityService taskEntityService = ServiceFactory.getService(IDFTaskEntityService.class);

    private IDFBatchTaskEntityService dFBatchTaskEntityService = ServiceFactory.getService(IDFBatchTaskEntityService.class);

    private Long sceneId;

    private String sceneNumber;

    private DynamicObject dataFixConfigDy;

    /**
     * Generated at construction, so a new task has an id before any record exists. The
     * record-based constructor replaces it with the stored id.
     */
    private Long taskId = ID.genLongId();

    private DataFixTaskBo rootTask;

    private DataFixTaskBo parentTask;

    private DynamicObject taskDynamicObject;

    private DataFixParam dataFixParam;

    // 本次修复数据原值参数
    private DataFixOriginParam dataFixOriginParam;

    /**
     * Only the record-based constructor sets this. When it is true, run bumps the retry count and
     * stamps the retry time before executing.
     */
    private boolean retry = false;

    /**
     * 传入任务动态对象，构造任务领域对象
     */
    public DataFixTaskBo(DynamicObject taskDyn, DataFixTaskBo parentTask, DataFixTaskBo rootTask, boolean retry) {
        initByDynamicObject(taskDyn);
        this.retry = retry;
        this.parentTask = parentTask;
        this.rootTask = rootTask;
    }

    /**
     * 传入任务参数，构造任务领域对象
     */
    public DataFixTaskBo(DataFixParam dataFixParam, DataFixTaskBo parentTask, DataFixTaskBo rootTask, DynamicObject bloodRelation) {
        this.dataFixParam = dataFixParam;
        // The pre-generated id is written into the caller's DataFixParam object itself, so the
        // caller sees it too.
        this.dataFixParam.setTaskId(taskId);
        this.parentTask = parentTask;
        this.rootTask = rootTask;
        this.dataFixConfigDy = bloodRelation;
    }

    /**
     * 根据任务动态对象，初始化任务领域对象
     */
    private void initByDynamicObject(DynamicObject taskDyn) {
        // The record must reference a scene, because getLong is called on the returned object
        // straight away.
        DynamicObject sceneDyn = taskDyn.getDynamicObject("scene");
        sceneId = sceneDyn.getLong("id");
        sceneNumber = sceneDyn.getString("number");
        taskDynamicObject = taskDyn;
        taskId = taskDyn.getLong("id");
        // Rebuilds the parameter together with its data rows, so a retry executes the same data
        // that was stored.
        dataFixParam = castAndGetDataFixParam(taskDyn);
        DynamicObject bloodRelation = taskDyn.getDynamicObject("bloodrelation");
        this.dataFixConfigDy = bloodRelation;
    }

    /**
     * 组装数据参数
     *
     * @param dataFixDataParamList 数据参数
     */
    public void packageDataParam(List<DataFixDataParam> dataFixDataParamList) {
        dataFixParam.setDataFixDataParamList(dataFixDataParamList);
    }

    /**
     * 获取数据修复参数字符串
     */
    public String getDataFixParamStr() {
        if (dataFixParam == null) {
            return null;
        }
        return JsonUtils.toStr(dataFixParam);
    }

    /**
     * 获取用于保存的数据修复参数字符串（不含数据参数）
     */
    public String getSaveDataFixParamStr() {
        if (dataFixParam == null) {
            return null;
        }
        // The clone lets the live parameter keep its data list while the stored JSON leaves it
        // out. The list is stored separately as entry rows by addEntryDataByDataFixParam.
        DataFixParam cloneDataFixParam = dataFixParam.clone();
        cloneDataFixParam.setDataFixDataParamList(null);
        return JsonUtils.toStr(cloneDataFixParam);
    }

    /**
     * 获取数据修复配置
     */
    public DynamicObject getDataFixConfigDy() {
        return dataFixConfigDy;
    }

    /**
     * 设置数据修复配置
     */
    public void setDataFixConfigDy(DynamicObject dataFixConfigDy) {
        this.dataFixConfigDy = dataFixConfigDy;
    }

    /**
     * 获取任务本次数据修复时，原值参数
     */
    public DataFixOriginParam getDataFixOriginParam() {
        return dataFixOriginParam;
    }

    /**
     * 设置任务本次数据修复时，原值参数
     */
    public void setDataFixOriginParam(DataFixOriginParam dataFixOriginParam) {
        this.dataFixOriginParam = dataFixOriginParam;
    }

    /**
     * 设置taskId
     */
    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    /**
     * 获取根任务
     */
    public DataFixTaskBo getRootTask() {
        return rootTask;
    }

    /**
     * 转换参数并填充
     */
    public DataFixParam castAndGetDataFixParam(DynamicObject taskDyn) {
        DataFixParam dataFixParam = JSONObject.parseObject(taskDyn.getString("param_tag"), DataFixParam.class);
        // 获取数据参数集合
        DynamicObjectCollection dataParamCollection = taskDyn.getDynamicObjectCollection("entryentity");
        // 若数据参数集合不为空，则进行转换并填充
        if (dataParamCollection.size() > 0) {
            List<DataFixDataParam> dataFixDataParamList = new ArrayList<>(dataParamCollection.size());
            dataParamCollection.stream()
                    .forEach(paramDyn -> {
                        DataFixDataParam dataFixDataParam = new DataFixDataParam();
                        dataFixDataParam.setId(paramDyn.get("bizid"));
                        // parseJson turns text containing '{' into a fastjson structure and keeps
                        // other text as a string. For example, {"a":1} becomes a JSONObject and
                        // abc stays "abc".
                        dataFixDataParam.setNewValue(parseJson(DynamicObjectUtils.getBigText(paramDyn, "newvalue")));
                        dataFixDataParam.setOldValue(parseJson(DynamicObjectUtils.getBigText(paramDyn, "oldvalue")));
                        dataFixDataParamList.add(dataFixDataParam);
                    });
            dataFixParam.setDataFixDataParamList(dataFixDataParamList);
        }
        return dataFixParam;
    }

    /**
     * 获取任务动态对象
     */
    public DynamicObject getTaskDynamicObject() {
        return taskDynamicObject;
    }

    /**
     * 任务执行
     *
     * @return 执行成功/执行失败
     */
    public boolean run() {
        // Status codes written in this class are I (created), P (running), C (done), E (failed), R
        // (rolling back), RC (rolled back) and RE (rollback failed). N is only read here. C and N
        // are skipped, so re-running a batch leaves finished tasks alone.
        String taskStatus = taskDynamicObject.getString("taskstatus");
        if (StringUtils.equals(taskStatus, "C") || StringUtils.equals(taskStatus, "N")) {
            // 若任务状态为“执行完成/忽略”，直接返回
            return true;
        }
        if (retry) {
            fillRetryField();
        }
        // Clears the previous run's error first, so a later success does not keep an old message.
        DynamicObjectUtils.setBigText(taskDynamicObject, "errormsg", "");
        // The status is committed in its own transaction before batchExec starts, so P stays saved
        // even if an outer transaction rolls back.
        updateTaskStatus("P");
        try {
            String dataFixParamStr = getDataFixParamStr();
            dataFixDomainService.batchExec(dataFixParamStr);
            taskDynamicObject.set("endtime", new Date());
            updateTaskStatus("C");
            return true;
        } catch (Throwable ex) {
            DynamicObjectUtils.setBigText(taskDynamicObject, "errormsg", getStackTraceString(ex));
            updateTaskStatus("E");
            return false;
        }
    }

    /**
     * 任务回滚，回滚数据，任务得更新状态
     *
     * @return 回滚成功/回滚失败
     */
    public boolean rollback() {
        // Unlike run, there is no status check here, so a task in any status is rolled back.
        DynamicObjectUtils.setBigText(taskDynamicObject, "errormsg", "");
        updateTaskStatus("R");
        try {
            String dataFixParamStr = getDataFixParamStr();
            dataFixDomainService.batchRollback(dataFixParamStr);
            taskDynamicObject.set("endtime", new Date());
            updateTaskStatus("RC");
            return true;
        } catch (Throwable ex) {
            DynamicObjectUtils.setBigText(taskDynamicObject, "errormsg", getStackTraceString(ex));
            updateTaskStatus("RE");
            return false;
        }
    }

    /**
     * 填充重试字段
     */
    private void fillRetryField() {
        // The count goes up by one on every retried run, for example from 0 to 1 on the first
        // retry.
        taskDynamicObject.set("retrycount", taskDynamicObject.getInt("retrycount") + 1);
        taskDynamicObject.set("retrytime", new Date());
    }

    /**
     * 获取异常堆栈字符串
     */
    private static String getStackTraceString(Throwable throwable) {
        // Recurses to the deepest cause, so only the root cause's message and frames are recorded.
        if (throwable.getCause() != null) {
            return getStackTraceString(throwable.getCause());
        }
        StringBuilder sb = new StringBuilder("traceId:");
        sb.append(RequestContext.get().getTraceId()).append('\n');
        sb.append("message:").append(throwable.getMessage()).append('\n');
        for (StackTraceElement stackTraceElement : throwable.getStackTrace()) {
            // 超过8000字符后不再追加堆栈
            if (sb.length() > 8000) {
                return sb.toString();
            }
            sb.append(stackTraceElement).append('\n');
        }
        return sb.toString();
    }

    /**
     * 更新任务状态
     */
    private void updateTaskStatus(String taskStatus) {
        // Opens a new transaction for the save. On an exception it is marked for rollback and the
        // exception is rethrown, and finally always closes it.
        TXHandle required = TX.requiresNew();
        try {
            taskDynamicObject.set("taskstatus", taskStatus);
            DynamicObjectUtils.addModifyAuditInfo(taskDynamicObject);
            taskEntityService.save(taskDynamicObject);
        } catch (Exception exception) {
            required.markRollback();
            throw exception;
        } finally {
            required.close();
        }
    }

    /**
     * 转动态对象
     */
    public DynamicObject toDynamicObject(Integer index) {
        // A task that already has a record, whether loaded or converted earlier, returns it
        // unchanged and ignores index.
        if (!ObjectUtils.isEmpty(taskDynamicObject)) {
            return taskDynamicObject;
        }
        taskDynamicObject = taskEntityService.generateEmptyDynamicObject();
        // Children read rootTask.taskId and parentTask.taskId, which are fixed at construction, so
        // their references match the ids stored here whatever order records are built in.
        taskDynamicObject.set("id", taskId);
        taskDynamicObject.set("number", getTaskNumber(index));
        taskDynamicObject.set("batchnumber", dataFixParam.getBatchNumber());
        if (!ObjectUtils.isEmpty(rootTask)) {
            taskDynamicObject.set("root_id", rootTask.taskId);
        }
        if (!ObjectUtils.isEmpty(parentTask)) {
            taskDynamicObject.set("parent_id", parentTask.taskId);
        }
        // Every task in a tree takes the scene of its root's parameter.
        taskDynamicObject.set("scene_id", rootTask == null ? dataFixParam.getSceneId() : rootTask.dataFixParam.getSceneId());
        taskDynamicObject.set("taskstatus", "I");
        // The data list is left out of param and added as entry rows at the end of this method.
        DynamicObjectUtils.setBigText(taskDynamicObject, "param", getSaveDataFixParamStr());
        taskDynamicObject.set("starttime", new Date());
        DynamicObjectUtils.addAuditInfo(taskDynamicObject);
        taskDynamicObject.set("group_id", dataFixParam.getGroupId());
        taskDynamicObject.set("bizsubarea_id", dataFixParam.getBizSubAreaId());
        taskDynamicObject.set("bloodrelation", dataFixConfigDy);
        addEntryDataByDataFixParam(taskDynamicObject);
        return taskDynamicObject;
    }

    /**
     * 向子实体数据中填入参数
     */
    public void addEntryDataByDataFixParam(DynamicObject taskDyn) {
        if (dataFixParam == null) {
            return;
        }
        List<DataFixDataParam> dataParamList = dataFixParam.getDataFixDataParamList();
        if (CollectionUtils.isEmpty(dataParamList)) {
            return;
        }
        DynamicObjectCollection dataParamCollection = taskDyn.getDynamicObjectCollection("entryentity");
        dataParamList.stream().forEach(dataParamBo -> {
            DynamicObject dataParamDyn = dataParamCollection.addNew();
            dataParamDyn.set("bizid", dataParamBo.getId());
            // parseJsonString stores strings as they are, platform objects through JsonUtils and
            // anything else through fastjson.
            DynamicObjectUtils.setBigText(dataParamDyn, "newvalue", parseJsonString(dataParamBo.getNewValue()));
            DynamicObjectUtils.setBigText(dataParamDyn, "oldvalue", parseJsonString(dataParamBo.getOldValue()));
        });
    }

    /**
     * 获取任务编号
     *
     * @param index 任务唯一顺位
     * @return 批次号_实体编码.字段标识_唯一顺位
     */
    private String getTaskNumber(Integer index) {
        // Entity and field come from the root for every task in the tree, but the batch number
        // comes from this task's own parameter. For example, batch B1, root entity ent, field fld
        // and index 7 give B1_ent.fld_007.
        DataFixTaskBo task = rootTask == null ? this : rootTask;
        return new StringBuilder(dataFixParam.getBatchNumber())
                .append("_")
                .append(task.getDataFixParam().getEntityNumber())
                .append(".")
                .append(task.getDataFixParam().getField())
                .append(String.format(Locale.ROOT, "_%03d", index))
                .toString();
    }

    /**
     * 获取父任务
     */
    public DataFixTaskBo getParentTask() {
        return parentTask;
    }

    /**
     * 生成任务的锁KEY
     */
    public String getLockKey() {
        // Batch number plus task id, for example B1_123, is distinct per task within a batch.
        return new StringBuilder(dataFixParam.getBatchNumber()).append("_").append(taskId).toString();
    }

    /**
     * 获取数据修复参数
     */
    public DataFixParam getDataFixParam() {
        return dataFixParam;
    }

    public Long getSceneId() {
        return sceneId;
    }

    public String getSceneNumber() {
        return sceneNumber;
    }

    public Long getTaskId() {
        return taskId;
    }

    /**
     * 把修复任务实体数据转成领域BO
     */
    public static List<DataFixTaskBo> toDataFixTaskBo(List<DynamicObject> taskDynList, boolean retry) {
        // Records are linked in list order. A record with an empty root reference becomes the
        // current root. A child is linked only to a parent that appeared earlier in the list,
        // otherwise its parent is null, and it takes whichever root came last.
        DataFixTaskBo rootTaskBo = null;
        List<DataFixTaskBo> taskBoList = new ArrayList<>(10);
        Map<Long, DataFixTaskBo> taskIdBoMap = new HashMap<>(16);
        for (DynamicObject taskDyn : taskDynList) {
            DataFixTaskBo taskBo;
            if (taskDyn.getDynamicObject("root") == null) {
                taskBo = new DataFixTaskBo(taskDyn, null, null, retry);
                rootTaskBo = taskBo;
            } else {
                // The primitive id is boxed to Long for the map lookup, so it matches the keys put
                // below.
                long parentId = taskDyn.getLong("parent.id");
                taskBo = new DataFixTaskBo(taskDyn, taskIdBoMap.get(parentId), rootTaskBo, retry);
            }
            taskIdBoMap.put(taskDyn.getLong("id"), taskBo);
            taskBoList.add(taskBo);
        }
        return taskBoList;
    }

    public DynamicObject getBatchTaskDyn() {
        DynamicObject dFBatchTask = dFBatchTaskEntityService.generateEmptyDynamicObject();
        dFBatchTask.set("batchnumber", dataFixParam.getBatchNumber());
        dFBatchTask.set("scene_id", rootTask == null ? dataFixParam.getSceneId() : rootTask.dataFixParam.getSceneId());
        dFBatchTask.set("taskstatus", "I");
        dFBatchTask.set("verifystatus", "W");
        DynamicObjectUtils.addAuditInfo(dFBatchTask);
        if (!ObjectUtils.isEmpty(taskDynamicObject)) {
            dFBatchTask.set("starttime", taskDynamicObject.get("starttime"));
        }
        return dFBatchTask;
    }

    private Object parseJson(String json) {
        try {
            // Text without '{' is returned unparsed, so "[1,2]" stays a string. Text that fails to
            // parse also falls back to the raw string.
            if (StringUtils.isEmpty(json) || json.indexOf("{") < 0) {
                return json;
            } else {
                return JSONObject.parse(json);
            }
        } catch (JSONException e) {
            return json;
        }
    }

    /**
     * Null maps to null and strings are returned without quoting, so plain text survives the round
     * trip through parseJson.
     */
    public static String parseJsonString(Object json) {
        if (json == null) {
            return null;
        }
        if (json instanceof String) {
            return json.toString();
        }
        if (json instanceof DynamicObject
                || json instanceof MulBasedataDynamicObjectCollection
                || json instanceof MuliLangTextProp) {
            return JsonUtils.toStr(json);
        } else {
            return JSONObject.toJSONString(json);
        }
    }

}
