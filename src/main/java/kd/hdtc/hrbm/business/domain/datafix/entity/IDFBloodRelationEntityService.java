/*
 * Data access contract for relation records keyed by their number, fetched singly, by a list of
 * numbers or by query filters.
 */
package kd.hdtc.hrbm.business.domain.datafix.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

public interface IDFBloodRelationEntityService extends IBaseEntityService {

    DynamicObject queryByNumber(String number);

    DynamicObject[] queryByQFilter(QFilter[] qFilters);

    DynamicObject[] queryByNumbers(List<String> numbers);
}
