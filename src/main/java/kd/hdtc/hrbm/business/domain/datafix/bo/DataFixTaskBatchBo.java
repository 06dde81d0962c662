/*
 * Builds the task view of one data-fix batch from its task records. Records are grouped by root
 * task id, and each group becomes a DataFixSingleRootTaskBo of converted task bos. Entity and
 * field display names are then filled in from entity metadata. When HDTCArrayUtils reports the
 * array empty, the task list stays empty and no names are looked up.
 */
package kd.hdtc.hrbm.business.domain.datafix.bo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.HDTCArrayUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * 数据修复批次bo
 *
 */
public class DataFixTaskBatchBo {

    /** 批次号 */
    private String batchNumber;

    private List<DataFixSingleRootTaskBo> taskList = new ArrayList<>(10);

    public DataFixTaskBatchBo(String batchNumber, DynamicObject[] taskDynArr) {
        this.batchNumber = batchNumber;
        if (HDTCArrayUtils.isEmpty(taskDynArr)) {
            return;
        }
        // Roots are records whose root.id is 0. If two records share an id, the later one is kept.
        Map<Long, DynamicObject> rootTaskMap =
            Arrays.stream(taskDynArr).filter(taskDyn -> taskDyn.getLong("root.id") == 0L)
                .collect(Collectors.toMap(data -> data.getLong("id"), val -> val, (v1, v2) -> v2));
        Map<Long, List<DynamicObject>> taskMap = new HashMap<>();
        for (DynamicObject taskDyn : taskDynArr) {
            Long rootId = taskDyn.getLong("root.id");
            Long id = taskDyn.getLong("id");
            // Example: a root with id 5 has root.id 0 and groups under 5; a child whose root.id is
            // 5 also groups under 5.
            Long groupRootId = rootId.longValue() == 0L ? id : rootId;
            List<DynamicObject> rootDynList = taskMap.getOrDefault(groupRootId, new ArrayList<>(10));
            DynamicObject rootTaskDyn;
            // When a group is still empty and its root is in the array, the group is started with
            // the root's record, whatever order the records come in.
            if (CollectionUtils.isEmpty(rootDynList) && (rootTaskDyn = rootTaskMap.get(groupRootId)) != null) {
                rootDynList.add(rootTaskDyn);
            }
            // The root, already placed first, is not added a second time; a child is always kept.
            if (!rootDynList.contains(taskDyn)) {
                rootDynList.add(taskDyn);
            }
            taskMap.put(groupRootId, rootDynList);
        }
        // taskMap is a HashMap, so the order of groups in taskList need not follow the input
        // order.
        taskMap.forEach((rootTaskId, taskDynList) -> {
            DataFixSingleRootTaskBo dataFixSingleRootTaskBo = new DataFixSingleRootTaskBo();
            dataFixSingleRootTaskBo.setRootTaskId(rootTaskId);
            List<DataFixTaskBo> taskBoList = DataFixTaskBo.toDataFixTaskBo(taskDynList, false);
            if (!CollectionUtils.isEmpty(taskBoList)) {
                // Groups normally start with the root record, so the first bo is the fallback root
                // when it reports no root task of its own.
                DataFixTaskBo rootTask = taskBoList.get(0).getRootTask();
                if (rootTask != null) {
                    dataFixSingleRootTaskBo.setRootTask(rootTask);
                } else {
                    dataFixSingleRootTaskBo.setRootTask(taskBoList.get(0));
                }
            }
            dataFixSingleRootTaskBo.setAllTaskList(taskBoList);
            taskList.add(dataFixSingleRootTaskBo);
        });
        joinEntityPropName();
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public List<DataFixSingleRootTaskBo> getTaskList() {
        return taskList;
    }

    /**
     * 更新数据源名称和字段名称
     */
    private void joinEntityPropName() {
        // Caches metadata by entity number, so each entity's metadata is fetched at most once for
        // the whole batch.
        Map<String, MainEntityType> entityTypeCache = new HashMap<>(taskList.size());
        taskList.stream().forEach(data -> {
            data.getAllTaskList().stream().forEach(task -> {
                String entityNumber = task.getDataFixParam().getEntityNumber();
                MainEntityType mainEntityType = entityTypeCache.get(entityNumber);
                if (mainEntityType == null) {
                    mainEntityType = MetadataUtils.getMainEntityType(task.getDataFixParam().getEntityNumber());
                }
                // Tasks whose entity has no metadata keep their names unset. The return only skips
                // this task within the lambda.
                if (mainEntityType == null) {
                    return;
                }
                task.getDataFixParam().setEntityName(mainEntityType.getDisplayName());
                entityTypeCache.put(entityNumber, mainEntityType);
                String field = task.getDataFixParam().getField();
                DynamicProperty fieldProp = mainEntityType.getProperty(field);
                // A field not found on the entity leaves the field name unset, while the entity
                // name already set is kept.
                if (fieldProp == null) {
                    return;
                }
                task.getDataFixParam().setFieldName(fieldProp.getDisplayName());
            });
        });
    }
}
