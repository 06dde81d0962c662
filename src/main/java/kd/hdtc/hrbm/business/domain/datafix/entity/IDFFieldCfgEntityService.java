/*
 * Data access contract that returns the field configuration records belonging to one origin entity
 * number.
 */
package kd.hdtc.hrbm.business.domain.datafix.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

public interface IDFFieldCfgEntityService extends IBaseEntityService {

    List<DynamicObject> getByOriginEntityNumber(String entityNumber);
}
