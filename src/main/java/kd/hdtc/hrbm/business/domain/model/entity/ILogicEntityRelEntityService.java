/*
 * Data access for the rows of hrbm_logicentityrel that link a logic entity to the metadata (number,
 * name, table) generated or extended for it. Served by the same implementation as the data-fix
 * LogicEntityRelService.
 */
package kd.hdtc.hrbm.business.domain.model.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

public interface ILogicEntityRelEntityService extends IBaseEntityService {

    /**
     * 根据逻辑实体id查询关系
     *
     * @param logicEntityId 逻辑实体id
     * @return 关系行（含审计字段，可改后保存），无则空数组
     */
    DynamicObject[] queryLogicEntityRelByLogicEntityId(long logicEntityId);
}
