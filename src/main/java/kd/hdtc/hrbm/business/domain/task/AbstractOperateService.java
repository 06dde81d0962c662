/*
 * Each call to operate replaces the run parameter map, drops the cached JSON text and swaps in a
 * new result object. A result fetched from an earlier call is therefore never touched by a later
 * one. getRunParamStr builds the JSON lazily from whatever map the latest call set. Before the
 * first operate, the getters return an empty map and the field's initial empty result.
 */
package kd.hdtc.hrbm.business.domain.task;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.hdtc.hrbm.business.domain.task.bo.OperateBo;
import kd.hdtc.hrbm.business.domain.task.bo.OperateResultBo;
import kd.hdtc.hrbm.business.domain.task.context.TaskRunContext;

/**
 * 扩展案例操作服务基类
 * <p>任务运行器为每个操作新建一个实例，先 init(操作)，再 operate(运行参数)；子类在 doOperate 中完成工作，
 * 把产生的数据记入 getOperateResultBo()。运行参数来自 operate 的入参，不依赖 TaskRunContext，
 * 因而也可在没有任务上下文时直接运行（只有读写上下文的子类需要它）。
 */
public abstract class AbstractOperateService {

    private OperateBo operateBo;

    /**
     * Starts as an empty map, so getRunParamMap and getRunParamStrByKey work even before operate
     * runs.
     */
    private Map<String, Object> runParamMap = Collections.emptyMap();

    private String runParamStr;

    private OperateResultBo operateResultBo = new OperateResultBo();

    /**
     * 初始化操作
     *
     * @param operateBo 操作（来自 hrbm_operate）
     */
    public void init(OperateBo operateBo) {
        this.operateBo = operateBo;
    }

    /**
     * 执行操作；doOperate 抛出的异常原样抛出（结果标为失败）
     *
     * @param runParamMap 运行参数；为null时取当前任务上下文的运行参数，都没有则为空
     * @return 操作结果
     */
    public OperateResultBo operate(Map<String, Object> runParamMap) {
        if (runParamMap == null && TaskRunContext.get() != null) {
            runParamMap = TaskRunContext.get().getRunParamMap();
        }
        // unmodifiableMap wraps the caller's map as a read-only view rather than copying it, so
        // later changes the caller makes to that map are still seen here.
        this.runParamMap = runParamMap == null ? Collections.emptyMap() : Collections.unmodifiableMap(runParamMap);
        // Clears the cache so the next getRunParamStr serializes the new map instead of the
        // previous call's.
        this.runParamStr = null;
        if (this.operateBo == null) {
            // Running without init gets an empty OperateBo, so the result's operate number is
            // null.
            this.operateBo = new OperateBo();
        }
        this.operateResultBo = new OperateResultBo(operateBo.getNumber());
        try {
            doOperate();
        } catch (RuntimeException exception) {
            operateResultBo.setSuccess(false);
            operateResultBo.setMessage(exception.getMessage());
            throw exception;
        }
        return operateResultBo;
    }

    /**
     * 操作的具体工作
     */
    protected abstract void doOperate();

    /**
     * 回滚操作；默认无需回滚，返回成功结果
     *
     * @param runParamStr 运行参数JSON
     * @return 回滚结果
     */
    public OperateResultBo rollback(String runParamStr) {
        // Ignores its argument; the returned result keeps the default success flag of true.
        return new OperateResultBo(operateBo == null ? null : operateBo.getNumber());
    }

    /**
     * @return 运行参数（只读，不为null）
     */
    public Map<String, Object> getRunParamMap() {
        return runParamMap;
    }

    /**
     * @return 整个运行参数的JSON（可按 RunParamBo 读取）
     */
    public String getRunParamStr() {
        if (runParamStr == null) {
            // Copying into a LinkedHashMap keeps the map's iteration order in the JSON; the text
            // stays cached until the next operate.
            runParamStr = SerializationUtils.toJsonString(new LinkedHashMap<>(runParamMap));
        }
        return runParamStr;
    }

    /**
     * 按key取运行参数的字符串值
     *
     * @param key key
     * @return 字符串值原样返回，其他值返回其JSON，无此key或值为null时为null
     */
    public String getRunParamStrByKey(String key) {
        Object value = runParamMap.get(key);
        // A missing key or a null value casts to null; only non-string values are turned into
        // JSON.
        if (value == null || value instanceof String) {
            return (String) value;
        }
        return SerializationUtils.toJsonString(value);
    }

    public OperateBo getOperateBo() {
        return operateBo;
    }

    /**
     * @return 本次（或最近一次）操作的结果，不为null
     */
    public OperateResultBo getOperateResultBo() {
        return operateResultBo;
    }
}
