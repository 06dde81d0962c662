/*
 * Data access contract for data-fix task records selected by query filters. It can return a single
 * record, full records, records with their entry rows, records with entries in descending order,
 * or simple task information only.
 */
package kd.hdtc.hrbm.business.domain.datafix.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

public interface IDFTaskEntityService extends IBaseEntityService {

    DynamicObject queryOneByQFilter(QFilter[] qFilters);

    DynamicObject[] queryByQFilter(QFilter[] qFilters);

    DynamicObject[] queryContainEntryDataByQFilter(QFilter[] qFilters);

    /**
     * 查询任务简单信息
     */
    public DynamicObject[] queryTaskSimpleInfoByQFilter(QFilter[] qFilters);

    DynamicObject[] queryContainEntryDataByQFilterAndDesc(QFilter[] qFilters);

}
