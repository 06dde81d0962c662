/*
 * Data access contract for logic entity relation records, fetched by one id or by a list of logic
 * entity ids.
 */
package kd.hdtc.hrbm.business.domain.datafix.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

public interface LogicEntityRelService extends IBaseEntityService {

    DynamicObject queryById(Long fatherId);

    DynamicObject[] queryByLogicEntityIds(List<Long> logicEntityIdList);

}
