/*
 * Data access contract for data-fix scene records, looked up by id, by object-class id and by
 * entity number. It also offers existence checks and an update of the enable state for an entity
 * number.
 */
package kd.hdtc.hrbm.business.domain.datafix.entity;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

public interface DFSceneInfoEntityService extends IBaseEntityService {

    boolean isExistsByBM(Long objectClassId);

    DynamicObject[] queryAllByBMIdList(List<Long> objectClassIdList);

    DynamicObject queryIdByBM(Long bm);

    DynamicObject[] queryAllByEntityNumber(List<String> entityNumberList);

    boolean isExistsByEntityNumber(String entityNumber);

    DynamicObject queryById(Long id);

    DynamicObject[] queryByIdList(Collection<Long> idList);

    void updateEnableByEntityNumber(String entityNumber);

    DynamicObject getInfoById(long id);

    DynamicObject getInfoByEntityNumber(String targetEntityNumber);
}
