/*
 * Data access contract that looks up a field definition by its number through a cache.
 */
package kd.hdtc.hrbm.business.domain.datafix.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

public interface IDFFieldDefEntityService extends IBaseEntityService {

    DynamicObject queryFromCache(String fieldDefNumber);

}
