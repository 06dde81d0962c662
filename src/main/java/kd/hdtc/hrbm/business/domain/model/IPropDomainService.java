/*
 * Declares the operations on the properties (hrbm_prop) of logic entities: the property lists the
 * case-rule handles build fields from, the batch save of their technical info, and the indexes
 * new property rows take.
 */
package kd.hdtc.hrbm.business.domain.model;

import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface IPropDomainService {

    /**
     * 查询逻辑实体的全部属性（含扩展引入与已删除的属性），按序号排序
     *
     * @param logicEntityId 逻辑实体id
     * @return 属性集合
     */
    List<DynamicObject> getPropByEntityIdAndExtends(Long logicEntityId);

    /**
     * 查询逻辑实体未删除的属性，按序号排序
     *
     * @param logicEntityId 逻辑实体id
     * @return 属性集合
     */
    List<DynamicObject> getPropInfobyLogicEntityId(long logicEntityId);

    /**
     * 查询逻辑实体的所有属性（含已删除），按序号排序
     *
     * @param logicEntityId 逻辑实体id
     * @return 属性集合
     */
    List<DynamicObject> getAllPropInfoByLogicEntityId(long logicEntityId);

    /**
     * 按逻辑实体和附加条件查询属性
     *
     * @param logicEntityId 逻辑实体id
     * @param qFilter       附加条件，可为 null
     * @param orderBy       排序
     * @return 属性集合
     */
    List<DynamicObject> getPropsByEntityIdAndQFilter(Long logicEntityId, QFilter qFilter, String orderBy);

    /**
     * 查询逻辑实体中某开发商的属性（含已删除），按序号排序
     *
     * @param logicEntityId 逻辑实体id
     * @param isv           开发商标识
     * @return 属性集合
     */
    List<DynamicObject> getPropByEntityIdAndIsv(long logicEntityId, String isv);

    /**
     * 批量保存属性
     *
     * @param propList 属性集合
     */
    void batchSaveProp(List<DynamicObject> propList);

    /**
     * 申请新属性的序号：从逻辑实体现有最大序号之后，按步长 10 依次给出 count 个
     *
     * @param logicEntityId 逻辑实体id，新逻辑实体为 null
     * @param count         个数
     * @return 序号队列
     */
    LinkedList<Integer> getPropIndexList(Long logicEntityId, int count);
}
