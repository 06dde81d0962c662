/*
 * Declares the upkeep of entity cards: the card of a logic entity on the entity generated or
 * extended for it (hrbm_entitycardentry, one row per property shown), and the relation card that
 * places a child logic entity's card on its parent (hrbm_entityrelcard).
 */
package kd.hdtc.hrbm.business.domain.model;

import java.util.Set;

public interface IEntityCardDomainService {

    /**
     * 保存逻辑实体的卡片；逻辑实体有上级逻辑实体时同时保存其关联卡片
     *
     * @param logicEntityId 逻辑实体id
     * @param metaNumber    卡片对应的实体编码
     */
    void saveEntityCardAndRelEntityCard(long logicEntityId, String metaNumber);

    /**
     * 保存逻辑实体的卡片，以及挂在给定上级逻辑实体下的关联卡片
     *
     * @param logicEntityId       逻辑实体id
     * @param parentLogicEntityId 上级逻辑实体id，0 表示无
     * @param metaNumber          卡片对应的实体编码
     */
    void saveEntityCardAndRelEntityCard(long logicEntityId, long parentLogicEntityId, String metaNumber);

    /**
     * 删除逻辑实体的卡片及其作为上级或下级的关联卡片
     *
     * @param logicEntityIds 逻辑实体id集合
     */
    void deleteByLogicEntityIds(Set<Long> logicEntityIds);
}
