/*
 * Base of the case-rule handles that extend an existing form rather than generate a new one. On
 * top of AbstractCaseRuleHandle it records the entity cards of the logic entity against the
 * extended entity, through the entity card domain service; subclasses call it at the end of
 * endOperate and may override it.
 */
package kd.hdtc.hrbm.business.domain.caserule.handle;

import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.model.IEntityCardDomainService;

/**
 * 扩展案例 Handle
 */
public abstract class ExtCaseRuleHandle extends AbstractCaseRuleHandle {

    private final IEntityCardDomainService entityCardDomainService = ServiceFactory.getService(IEntityCardDomainService.class);

    /**
     * 保存逻辑实体及其关联实体的卡片信息
     *
     * @param logicEntityId 逻辑实体id
     * @param metaNumber    扩展的实体编码
     */
    protected void saveEntityCardAndRelEntityCard(long logicEntityId, String metaNumber) {
        entityCardDomainService.saveEntityCardAndRelEntityCard(logicEntityId, metaNumber);
    }
}
