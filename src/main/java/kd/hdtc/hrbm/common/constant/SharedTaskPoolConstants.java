/*
 * Holds the entity numbers of the shared task pool. The task entity list is an immutable Guava
 * list, so callers cannot change it.
 */
package kd.hdtc.hrbm.common.constant;

import java.util.List;

import com.google.common.collect.ImmutableList;

/**
 * 共享任务池常量
 */
public final class SharedTaskPoolConstants {

    /**
     * 共享任务池实体
     */
    public static final String ENTITY_SHARED_TASK_POOL = "hrbm_sharedtaskpool";

    /**
     * 任务实体：处理中任务、已完成任务（权限关系按它们查找）
     */
    public static final List<String> ENTITY_TAG_LIST = ImmutableList.of("task_task", "task_taskhistory");

    /**
     * The private constructor keeps this constant holder from being instantiated.
     */
    private SharedTaskPoolConstants() {
    }
}
