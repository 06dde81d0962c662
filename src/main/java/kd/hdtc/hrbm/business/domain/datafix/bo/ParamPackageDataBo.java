/*
 * Builds the per-record old/new value list that a cascading data-fix task works on. A root task,
 * one with no parent, pairs its original old records with its fixed records by id and reads the
 * configured field from both. A child task re-queries its parent's records for the columns its
 * link conditions need, turns those conditions into filters on its own entity through
 * QueryConditionBo, and gives every matched record the parent's new value. Both paths store the
 * list on the current task's DataFixParam, and a child reads the list its parent stored, so a
 * parent must be packaged before its children. A separate static helper adds linked version
 * records to a list of history-entity records.
 */
package kd.hdtc.hrbm.business.domain.datafix.bo;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.common.pojo.datafix.DataFixDataParam;
import kd.hdtc.hrbm.common.pojo.datafix.DataFixParam;
import kd.hdtc.hrdbs.business.common.ServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseCommonDomainService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.HDTCArrayUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.DynamicObjectUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * 信息变更级联修复参数转换
 */
public class ParamPackageDataBo {
    /**
     * Static and shared by every instance and by the static helper below; all queries in this
     * class go through it.
     */
    private static final IBaseCommonDomainService baseCommonDomainService = ServiceFactory.getService(IBaseCommonDomainService.class);
    private DynamicObject dataFixConfigDy;
    private DataFixTaskBo currentTask;
    private DataFixTaskBo parentTask;

    /**
     * Config and parent come from the task itself, so a task whose getParentTask() is null takes
     * the root path in doPackage.
     */
    public static List<DataFixDataParam> paramPackage(DataFixTaskBo currentTask) {
        return new ParamPackageDataBo(currentTask.getDataFixConfigDy(), currentTask, currentTask.getParentTask()).doPackage();
    }

    public ParamPackageDataBo(DynamicObject dataFixConfigDy, DataFixTaskBo currentTask, DataFixTaskBo parentTask) {
        this.dataFixConfigDy = dataFixConfigDy;
        this.currentTask = currentTask;
        this.parentTask = parentTask;
    }

    /**
     * 包装参数
     */
    public List<DataFixDataParam> doPackage() {
        // No parent means this is the root of the cascade, and its values come from the original
        // old and fixed records, not from a query.
        if (parentTask == null) {
            return packageRootTaskData();
        }
        List<DataFixDataParam> currentParamDataList = new ArrayList<>(10);
        // 获取父任务关联条件及主键值
        DataFixParam parentDataFixParam = parentTask.getDataFixParam();
        List<DataFixDataParam> parentData = parentDataFixParam.getDataFixDataParamList();
        // A parent that packaged no records gives the child nothing to cascade, so an empty list
        // is returned and nothing is stored on the current task.
        if (CollectionUtils.isEmpty(parentData)) {
            return currentParamDataList;
        }

        DataFixParam currentDataFixParam = currentTask.getDataFixParam();
        // 处理过滤条件
        QueryConditionBo queryConditionBo = new QueryConditionBo(currentTask.getDataFixConfigDy(), currentDataFixParam);
        // Adds each condition's parent field to the parent's own query column set, so the re-query
        // below loads every value the conditions reference; literal conditions have a null parent
        // field and are filtered out. This changes the parent task's DataFixParam in place.
        parentDataFixParam.getQueryColSet().addAll(queryConditionBo.getFieldExplainBoList()
            .stream().map(QueryConditionFieldExplainBo::getParentFiled).filter(field -> StringUtils.isNotEmpty(field)).collect(Collectors.toSet()));
        String parentQueryStr = Joiner.on(",").join(parentDataFixParam.getQueryColSet());
        // 查询父任务信息
        Set<Object> parentIdSet = parentData.stream().map(DataFixDataParam::getId).collect(Collectors.toSet());
        // Re-reads the parent entity, limited to the ids the parent packaged, to get the link
        // field values, which the packaged DataFixDataParam entries do not carry.
        DynamicObject[] queryDyArray = baseCommonDomainService.queryByFilter(parentDataFixParam.getEntityNumber(), parentQueryStr, new QFilter("id", "in", parentIdSet).toArray());
        // 以id为key，构建映射map
        Map<Object, DataFixDataParam> bizIdMap = parentData.stream()
            .collect(Collectors.toMap(DataFixDataParam::getId, data -> data, (v1, v2) -> v2));
        // 查询主体数据
        Arrays.stream(queryDyArray).forEach(data -> {
            // Finds the parent's packaged entry for this record to get the new value to cascade; a
            // re-queried record with no entry is skipped.
            DataFixDataParam currentParam = bizIdMap.get(data.get("id"));
            if (currentParam == null) {
                return;
            }
            // 获取条件，填充值: only this parent record's link values, so its children get its new value
            queryConditionBo.getFieldExplainBoList().forEach(condition -> condition.fillParam(new DynamicObject[] {data}));
            QFilter[] currentQueryFilterArr = queryConditionBo.buildQFilterArray();
            // 查询条件
            String currentQueryStr = Joiner.on(",").join(currentDataFixParam.getQueryColSet());
            // 查询条件数据
            DynamicObject[] currentDyArray = baseCommonDomainService.queryByFilter(currentDataFixParam.getEntityNumber(), currentQueryStr, currentQueryFilterArr);
            currentParamDataList.addAll(packageTaskData(currentParam.getNewValue(), currentDyArray));
        });
        // The records built for every parent record are stored on the current task.
        currentTask.getDataFixParam().setDataFixDataParamList(currentParamDataList);
        return currentParamDataList;
    }

    /**
     * 如果为根任务需填充根任务参数
     */
    private List<DataFixDataParam> packageRootTaskData() {
        DynamicObject[] oldArr = currentTask.getDataFixOriginParam().getOldDyArr();
        DynamicObject[] fixDataDyArr = currentTask.getDataFixOriginParam().getFixDataDyArr();
        // Returns null, not an empty list, when either array is missing or empty, and nothing is
        // stored on the task in that case.
        if (HDTCArrayUtils.isEmpty(oldArr) || HDTCArrayUtils.isEmpty(fixDataDyArr)) {
            return null;
        }
        List<DataFixDataParam> dataFixDataParamList = new ArrayList<>(oldArr.length);
        // 使用 Collectors.toMap 收集到 Map
        Map<String, DynamicObject> oldMap = Arrays.stream(oldArr)
                .collect(Collectors.toMap(data -> data.getString("id"), da -> da, (v1, v2) -> v2));
        // The config names the single field whose change is being cascaded.
        String fieldKey = dataFixConfigDy.getString("fieldkey");
        // 判断是否大文本类型
        IDataEntityType dataEntityType = oldArr[0].getDataEntityType();
        Optional<IDataEntityProperty> fieldProp = dataEntityType.getProperties().stream()
            .filter(data -> StringUtils.equals(data.getName(), fieldKey))
            .findFirst();
        // An unknown field returns an empty list without storing it on the task.
        if (!fieldProp.isPresent()) {
            // 字段不存在，返回
            return dataFixDataParamList;
        }
        // 循环新值
        for (int index = 0; index < fixDataDyArr.length; index++) {
            DynamicObject fixData = fixDataDyArr[index];
            String dataId = fixData.getString("id");
            // Fixed records are matched to old records by string id; a fixed record with no old
            // counterpart is skipped, and duplicate old ids keep the later record.
            DynamicObject oldData = oldMap.get(dataId);
            if (oldData == null) {
                continue;
            }
            DataFixDataParam dataFixDataParam = new DataFixDataParam();
            dataFixDataParam.setId(fixData.get("id"));
            // 判断是否大文本类型
            if (fieldProp.get() instanceof LargeTextProp) {
                dataFixDataParam.setOldValue(DynamicObjectUtils.getBigText(oldData, fieldKey));
                dataFixDataParam.setNewValue(DynamicObjectUtils.getBigText(fixData, fieldKey));
            } else {
                dataFixDataParam.setOldValue(oldData.get(fieldKey));
                dataFixDataParam.setNewValue(fixData.get(fieldKey));
            }
            dataFixDataParamList.add(dataFixDataParam);
        }
        // Stored on the task so child tasks can read it as their parent data in doPackage.
        currentTask.getDataFixParam().setDataFixDataParamList(dataFixDataParamList);
        return dataFixDataParamList;
    }

    /**
     * 包装任务数据
     *
     * @param fixValue    修改的值对象
     * @param dataDyArray 数据对象数组
     * @return DataFixDataParam列表
     */
    private List<DataFixDataParam> packageTaskData(Object fixValue, DynamicObject[] dataDyArray) {
        DataFixParam dataFixParam = currentTask.getDataFixParam();
        // 构造参数
        List<DataFixDataParam> dataFixDataParamList = new ArrayList<>(dataDyArray.length);
        for (int index = 0; index < dataDyArray.length; index++) {
            DynamicObject oldData = dataDyArray[index];
            DataFixDataParam dataFixDataParam = new DataFixDataParam();
            dataFixDataParam.setId(oldData.get("id"));
            dataFixDataParam.setOldValue(oldData.get(dataFixParam.getField()));
            dataFixDataParam.setNewValue(fixValue);
            dataFixDataParamList.add(dataFixDataParam);
        }
        // Replaces whatever list the task held, even with an empty one when the query matched
        // nothing.
        currentTask.getDataFixParam().setDataFixDataParamList(dataFixDataParamList);
        return dataFixDataParamList;
    }

    /**
     * 联查当前版本数据
     *
     * @param needDealDataList 需要执行的数据（数据中若存在当前版本数据，则联查其关联版本数据，并入此列表中）
     * @param updateColSet     需更新的字段
     */
    public static void joinCurrentHisVersionData(List<DynamicObject> needDealDataList, Set<String> updateColSet) {
        // Adds records to the caller's list, so that list must be modifiable; an empty list or
        // empty column set leaves it unchanged.
        if (CollectionUtils.isEmpty(needDealDataList) || CollectionUtils.isEmpty(updateColSet)) {
            return;
        }
        String entityNumber = needDealDataList.get(0).getDataEntityType().getName();

        // Only history entities have the version fields used below, so any other entity returns
        // unchanged.
        if(!MetadataUtils.hisEntity(entityNumber)){
            return ;
        }
        // Selects every property of the first record's type, so the appended records carry all
        // columns.
        String queryCols = needDealDataList.get(0).getDataEntityType().getProperties()
                .stream().map(prop -> prop.getName()).collect(Collectors.joining(","));
        // 待修改当前版本数据列表
        Set<Object> queryIdSet = needDealDataList.stream().
                filter(data -> data.getBoolean("iscurrentversion"))
                .map(data -> data.get("sourcevid"))
                .collect(Collectors.toSet());
        // Only records flagged as current version contribute their sourcevid, so the query loads
        // the records those current versions point to.
        DynamicObject[] queryDyArray = baseCommonDomainService.queryByFilter(entityNumber, queryCols, new QFilter("id", "in", queryIdSet).toArray());
        // Records are matched by their id against the sourcevid of the list's records, with a
        // later duplicate sourcevid winning. For a current-version record with sourcevid 100,
        // record 100 is loaded, its update columns are overwritten with that record's values, and
        // it is appended.
        if (HDTCArrayUtils.isNotEmpty(queryDyArray)) {
            // 需修改数据映射map
            Map<Long, DynamicObject> currentVersionDataMap = needDealDataList.stream()
                    .collect(Collectors.toMap(data -> data.getLong("sourcevid"), data -> data, (v1, v2) -> v2));
            // 将查询到的版本数据并入待执行数据列表
            Arrays.stream(queryDyArray).forEach(data -> {
                Long id = data.getLong("id");
                // 获取当前需处理数据
                DynamicObject currentVersionData = currentVersionDataMap.get(id);
                // A loaded record with no record pointing to it through sourcevid is not appended.
                if (currentVersionData == null) {
                    return;
                }
                updateColSet.stream()
                        .forEach(updateCol -> {
                            // 跳过id字段
                            if (StringUtils.equalsIgnoreCase("id", updateCol)) {
                                return;
                            }
                            // 由于待处理列表中的值为旧值，此处需赋值为新值
                            data.set(updateCol, currentVersionData.get(updateCol));
                        });
                // The loaded record goes into the caller's list, which then holds both the current
                // versions and their linked records.
                needDealDataList.add(data);
            });
        }
    }
}
