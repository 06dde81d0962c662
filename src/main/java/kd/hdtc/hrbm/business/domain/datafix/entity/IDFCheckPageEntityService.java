/*
 * Data access contract that returns the check page records linked to one data-fix scene.
 */
package kd.hdtc.hrbm.business.domain.datafix.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

public interface IDFCheckPageEntityService extends IBaseEntityService {

    DynamicObject[] getCheckPagesByDfSceneId(Long dfSceneId);
}
