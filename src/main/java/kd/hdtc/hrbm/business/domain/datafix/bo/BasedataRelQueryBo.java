/*
 * Builds a tree of base-data lookups. Each node loads the records of one base-data entity for a
 * set of ids, selecting the relation fields named in its field-type config. For each relation it
 * creates a child node for the ids those fields reference, if any, and the tree grows recursively
 * until no record references further. The constructor only stores arguments, so init() must run
 * before getBasedataValue. getBasedataValue searches this node first and then its children,
 * depth-first, for a record matching an entity number and id.
 */
package kd.hdtc.hrbm.business.domain.datafix.bo;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFFieldDefEntityService;
import kd.hdtc.hrdbs.business.common.ServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseCommonDomainService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 基础数据类型辅助类
 *
 */
public class BasedataRelQueryBo {

    /**
     * Static, so one query service is shared by every node in every tree.
     */
    private static final IBaseCommonDomainService baseCommonDomainService =
            ServiceFactory.getService(IBaseCommonDomainService.class);
    /**
     * Used only by getRelFieldStr, to reload a config that lacks the relation entry.
     */
    private final IDFFieldDefEntityService fixConfigTypeEntityService = kd.hdtc.hrbm.business.common.ServiceFactory
            .getService(IDFFieldDefEntityService.class);
    /**
     * 基础类字段配置的类型单据值对象.
     */
    private DynamicObject fieldTypeConfigDy;
    /**
     * 当前节点的实体标识.
     */
    private String entityNumber;
    /**
     * 当前节点的字段名称.
     */
    private String field;

    /**
     * 该节点对应的基础类实体标识.
     */
    private String basedataEntityNumber;

    /**
     * 该节点对应的基础类数据ID.
     */
    private Set<Object> idSet;
    /**
     * 当前所有ID对应的值对象.
     */
    private Map<Object, DynamicObject> idDynamicObjectMap;
    /**
     * 下级基础类对应的bo对象.
     */
    private List<BasedataRelQueryBo> childrenBasedataRelQueryBoList = Lists.newArrayList();

    /**
     * 构造BasedataQueryBo.
     *
     * @param entityNumber 上级实体标识
     * @param field 上级字段
     * @param idSet 该实体对应的Id
     * @param fieldTypeConfigDy 对应的字段类型配置
     */
    public BasedataRelQueryBo(String entityNumber, String field, Set<Object> idSet,
                              DynamicObject fieldTypeConfigDy) {
        this.entityNumber = entityNumber;
        this.field = field;
        // The config must be non-null here because its number is read at once to pick the
        // base-data entity to query.
        this.basedataEntityNumber = fieldTypeConfigDy.getString("number");
        this.idSet = idSet;
        this.fieldTypeConfigDy = fieldTypeConfigDy;
    }

    /**
     * 当前节点初始化.
     */
    public void init() {
        idDynamicObjectMap = Maps.newHashMap();
        // getRelFieldStr runs before the relation loop below. It may replace fieldTypeConfigDy
        // with the cached full definition, which the loop then reads.
        DynamicObject[] basedataDynamicObjectArray =
                baseCommonDomainService.queryByFilter(basedataEntityNumber, getRelFieldStr(),
                        new QFilter("id", "in", idSet).toArray());
        // Keys are the id values exactly as get("id") returns them, so callers of getBasedataValue
        // must pass an id of the same type, or the map lookup misses.
        Stream.of(basedataDynamicObjectArray)
                .forEach(it -> idDynamicObjectMap.put(it.get("id"), it));
        if (fieldTypeConfigDy == null) {
            return;
        }
        DynamicObjectCollection relCollection = fieldTypeConfigDy.getDynamicObjectCollection("entryentity_rel");

        // Each relation row whose records reference any ids gives one child: its entity is this
        // config's number, its field is the relation key, and its own config is the row's relfield.
        // Each child is initialised at once, so a chain of relations is queried one level at a
        // time and ends where no record references further, even when it leads back to this entity.
        for (DynamicObject relRow : relCollection) {
            String relFieldKey = relRow.getString("relfieldkey");
            Set<Object> relBasedataIdSet = getRelBasedataIdSet(relFieldKey);
            if (relBasedataIdSet.isEmpty()) {
                continue;
            }
            BasedataRelQueryBo basedataRelQueryBo =
                    new BasedataRelQueryBo(fieldTypeConfigDy.getString("number"), relFieldKey,
                            relBasedataIdSet, relRow.getDynamicObject("relfield"));
            basedataRelQueryBo.init();
            childrenBasedataRelQueryBoList.add(basedataRelQueryBo);
        }
    }

    /**
     * 获取关联字段名称.
     *
     * @return 关联字段
     */
    private String getRelFieldStr() {
        // With no config, or no relation rows, only "number" is selected besides what the query
        // returns by default.
        if (fieldTypeConfigDy == null) {
            return "number";
        }
        // A config loaded without the relation entry is swapped for the cached definition with the
        // same number. This changes the field for later use in init().
        if (!fieldTypeConfigDy.containsProperty("entryentity_rel")) {
            fieldTypeConfigDy = fixConfigTypeEntityService
                    .queryFromCache(fieldTypeConfigDy.getString("number"));
        }

        DynamicObjectCollection relCollection = fieldTypeConfigDy.getDynamicObjectCollection("entryentity_rel");
        if (CollectionUtils.isEmpty(relCollection)) {
            return "number";
        }
        // For example, relation keys "org" and "dept" give the select list "org,dept".
        return relCollection.stream().map(it -> it.getString("relfieldkey")).collect(Collectors.joining(","));
    }

    /**
     * 获取关联字段的ID.
     *
     * @param relFieldKey 关联实体
     * @return ID.
     */
    private Set<Object> getRelBasedataIdSet(String relFieldKey) {
        // Records with no object in that field are dropped. Ids referenced by several records
        // collapse into one entry of the set.
        return idDynamicObjectMap.entrySet().stream().map(it -> it.getValue())
                .map(it -> it.getDynamicObject(relFieldKey))
                .filter(it -> ObjectUtils.isNotEmpty(it)).map(it -> it.get("id"))
                .collect(Collectors.toSet());

    }

    /**
     * 获取该基础类对应的关联字段实体.
     *
     * @param basedataEntityNumber 基础类
     * @param basedataId 基础类ID
     * @return 关联基础类
     */
    public DynamicObject getBasedataValue(String basedataEntityNumber, Object basedataId) {
        // This node answers when it holds that entity and id. Otherwise children are searched in
        // order, also below a node of the same entity, as in a self-referencing relation, and the
        // first non-null result wins. Null means no node in the subtree holds that entity and id.
        if (this.basedataEntityNumber.equals(basedataEntityNumber) && idDynamicObjectMap.containsKey(basedataId)) {
            return idDynamicObjectMap.get(basedataId);
        }
        for (BasedataRelQueryBo basedataRelQueryBo : childrenBasedataRelQueryBoList) {
            DynamicObject value = basedataRelQueryBo.getBasedataValue(basedataEntityNumber, basedataId);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getField() {
        return field;
    }

}
