/*
 * Groups the tasks under one root task: the root's id, the root task bo, and all task bos of that
 * group. DataFixTaskBatchBo fills it through the setters. It takes the root from the first task
 * bo's root task, or uses that first bo itself.
 */
package kd.hdtc.hrbm.business.domain.datafix.bo;

import java.util.List;

/**
 * 数据修复单根任务对象
 */
public class DataFixSingleRootTaskBo {

    /**
     * 根任务id
     */
    private Long rootTaskId;

    /**
     * 根任务
     */
    private DataFixTaskBo rootTask;

    /**
     * 根任务包含的所有任务
     */
    private List<DataFixTaskBo> allTaskList;

    public Long getRootTaskId() {
        return rootTaskId;
    }

    public void setRootTaskId(Long rootTaskId) {
        this.rootTaskId = rootTaskId;
    }

    public DataFixTaskBo getRootTask() {
        return rootTask;
    }

    public void setRootTask(DataFixTaskBo rootTask) {
        this.rootTask = rootTask;
    }

    public List<DataFixTaskBo> getAllTaskList() {
        return allTaskList;
    }

    public void setAllTaskList(List<DataFixTaskBo> allTaskList) {
        this.allTaskList = allTaskList;
    }
}
