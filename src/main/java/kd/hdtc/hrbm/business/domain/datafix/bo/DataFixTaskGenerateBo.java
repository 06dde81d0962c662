/*
 * Builds the task tree for one root blood-relation config and returns it as a list of
 * DataFixTaskBo. generate first looks up the scene of the root's entity, then loads every enabled
 * relation whose root number matches, then walks parent links depth-first from the root. Each
 * relation yields one task, and its parameter carries this object's fix date, batch number and
 * root scene. The list is in pre-order: each task comes before its subtree.
 */
package kd.hdtc.hrbm.business.domain.datafix.bo;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.datafix.entity.DFSceneInfoEntityService;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFBloodRelationEntityService;
import kd.hdtc.hrbm.common.pojo.datafix.DataFixParam;
import kd.hdtc.hrdbs.common.constants.QFilterConstants;
import kd.hdtc.hrdbs.common.util.QFilterBuilder;

/**
 * 数据修复任务生成对象
 *
 */
public class DataFixTaskGenerateBo {

    private final IDFBloodRelationEntityService dfBloodRelationEntityService =
        ServiceFactory.getService(IDFBloodRelationEntityService.class);
    private final DFSceneInfoEntityService dFSceneEntityService = ServiceFactory.getService(DFSceneInfoEntityService.class);

    /**
     * 修复日期
     */
    private Date fixDate = new Date();
    /**
     * 根任务所对应的场景id
     */
    private Long sceneId;
    /**
     * 根任务所对应的场景编码
     */
    private String sceneNumber;
    /**
     * 关联批次号
     */
    private String batchNumber;
    /**
     * 根血缘关系的实体标识编码
     */
    private String entityNumber;
    /**
     * 根血缘关系配置数据
     */
    private DynamicObject rootBloodRelationDy;
    /**
     * 根任务所对应的场景实例对象
     */
    private DynamicObject sceneDy;
    /**
     * 关系图中的所有血缘关系配置数据
     */
    private List<DynamicObject> bloodRelationDyList;
    /**
     * 任务领域对象集合
     */
    private List<DataFixTaskBo> dataFixTaskBoList;
    /**
     * 根任务领域对象
     */
    private DataFixTaskBo rootDataFixTaskBo;
    /**
     * 每个节点的父任务领域对象
     */
    private Map<DynamicObject, DataFixTaskBo> parentDataFixTaskBoMap = Maps.newHashMap();

    /**
     * The root config must reference an entity, because its number is read here to look up the
     * scene.
     */
    public DataFixTaskGenerateBo(DynamicObject rootBloodRelationDy, String batchNumber) {
        this.rootBloodRelationDy = rootBloodRelationDy;
        this.entityNumber = rootBloodRelationDy.getDynamicObject("entity").getString("number");
        this.dataFixTaskBoList = Lists.newArrayList();
        this.batchNumber = batchNumber;
    }

    /**
     * 生成数据修复任务领域对象集合
     */
    public List<DataFixTaskBo> generate() {
        // Must run before any task is created, because createDataFixParam copies sceneId and
        // sceneNumber.
        init();
        QFilter qFilter = new QFilter("root.number", "=", rootBloodRelationDy.getString("number"));
        QFilter[] qFilters = new QFilterBuilder(qFilter)
                .append(QFilterConstants.Q_ENABLE)
                .build();
        DynamicObject[] bloodRelationDyArr = dfBloodRelationEntityService.queryByQFilter(qFilters);
        // This holds every enabled node under the root. Each recursion step picks its direct
        // children from it.
        bloodRelationDyList = Lists.newArrayList(bloodRelationDyArr);
        createDataFixTask(rootBloodRelationDy, null);
        return dataFixTaskBoList;
    }

    /**
     * 初始化，填充根任务的场景信息
     */
    private void init() {
        sceneDy = dFSceneEntityService.getInfoByEntityNumber(entityNumber);
        // When no scene matches the entity, the id falls back to 0 and the number to "".
        sceneId = Optional.ofNullable(sceneDy).map(it -> it.getLong("id")).orElseGet(() -> 0L);
        sceneNumber = Optional.ofNullable(sceneDy).map(it -> it.getString("number")).orElseGet(() -> "");
    }

    /**
     * 递归创建任务对象
     */
    private void createDataFixTask(DynamicObject currentSourceDy, DataFixTaskBo parentTask) {
        // The root task is created only once, with handle way ORM. rootDataFixTaskBo is still null
        // at that point, so the root's own root link is null.
        if (currentSourceDy == rootBloodRelationDy && rootDataFixTaskBo == null) {
            DataFixParam rootDataFixParam = createDataFixParam(currentSourceDy, "ORM");
            DataFixTaskBo rootTask = new DataFixTaskBo(rootDataFixParam, parentTask, rootDataFixTaskBo, currentSourceDy);
            dataFixTaskBoList.add(rootTask);
            parentDataFixTaskBoMap.put(currentSourceDy, parentTask);
            rootDataFixTaskBo = rootTask;
        }
        // Children are relations whose parent id equals the current node's id. The subtraction
        // equals 0 exactly when the two longs are equal.
        List<DynamicObject> childrenDyList = bloodRelationDyList.stream()
                .filter(it -> currentSourceDy.getLong("id") - it.getDynamicObject("parent").getLong("id") == 0)
                .collect(Collectors.toList());
        childrenDyList.stream().forEach(childBloodDyn -> {
            String handleWay = childBloodDyn.getString("handleway");
            DataFixParam childDataFixParam = createDataFixParam(childBloodDyn, handleWay);
            // At the root, parentTask is null and children hang off the root task. Deeper down,
            // they hang off the task passed in. For the chain R to A to B, A's parent is R and B's
            // parent is A.
            DataFixTaskBo childDataFixTaskBo = new DataFixTaskBo(childDataFixParam, parentTask == null ? rootDataFixTaskBo : parentTask, rootDataFixTaskBo, childBloodDyn);
            dataFixTaskBoList.add(childDataFixTaskBo);
            // The recursion is depth-first, so the list reads R, A, B and then A's siblings.
            createDataFixTask(childBloodDyn, childDataFixTaskBo);
        });
    }

    /**
     * 创建数据修复参数
     */
    private DataFixParam createDataFixParam(DynamicObject parentBloodRelationDy, String handleWay) {
        // Missing pieces fall back to "" for entity and field and to 0 for group and sub-area.
        String entityNumber = Optional.ofNullable(parentBloodRelationDy)
                .map(it -> it.getDynamicObject("entity"))
                .map(it -> it.getString("number"))
                .orElse("");
        String field = Optional.ofNullable(parentBloodRelationDy)
                .map(it -> it.getString("fieldkey"))
                .orElse("");
        Long groupId = Optional.ofNullable(parentBloodRelationDy)
                .map(it -> it.getLong("group.id"))
                .orElse(0L);
        Long bizSubArea = Optional.ofNullable(parentBloodRelationDy)
                .map(it -> it.getLong("bizsubarea.id"))
                .orElse(0L);
        DataFixParam dataFixParam = new DataFixParam();
        dataFixParam.setFixDate(fixDate);
        dataFixParam.setBatchNumber(batchNumber);
        dataFixParam.setSceneId(sceneId);
        dataFixParam.setSceneNumber(sceneNumber);
        dataFixParam.setEntityNumber(entityNumber);
        dataFixParam.setField(field);
        dataFixParam.setHandleWay(handleWay);
        dataFixParam.setGroupId(groupId);
        dataFixParam.setBizSubAreaId(bizSubArea);
        // 将修复字段加入查询字段集合
        dataFixParam.getQueryColSet().add(field);
        return dataFixParam;
    }

}
