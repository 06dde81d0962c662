/*
 * Declares lookups of property relations (hrbm_proprel): pairs of a source property and a target
 * property of a given relation type.
 */
package kd.hdtc.hrbm.business.domain.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IPropRelPropDomainService {

    /**
     * 按逻辑实体和关系类型查询属性关系，包含源属性已删除的关系
     *
     * @param logicEntityId 源属性所属逻辑实体id
     * @param relType       关系类型
     * @return 关系集合（sourceprop、targetprop 带属性表头字段）
     */
    List<DynamicObject> getProRelByEntityIdAndRelTypeInclueDelete(long logicEntityId, String relType);
}
