/*
 * Data access contract for data-fix batch task records, fetched by one batch number, by a
 * collection of batch numbers, by id or by query filters.
 */
package kd.hdtc.hrbm.business.domain.datafix.entity;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

public interface IDFBatchTaskEntityService extends IBaseEntityService {
    DynamicObject queryByBatchNumber(String batchNumber);

    DynamicObject[] queryByBatchNumberList(Collection<String> batchNumberColl);
    
    DynamicObject queryOneById(Long id);

    DynamicObject[] queryByQFilter(QFilter[] qFilters);

}
