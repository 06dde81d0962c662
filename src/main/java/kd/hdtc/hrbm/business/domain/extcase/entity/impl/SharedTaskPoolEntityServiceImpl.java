/*
 * Entity service for the shared task pool entity. It adds a delete by primary key on top of the
 * inherited query and save methods.
 */
package kd.hdtc.hrbm.business.domain.extcase.entity.impl;

import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.business.domain.extcase.entity.SharedTaskPoolEntityService;
import kd.hdtc.hrbm.common.constant.SharedTaskPoolConstants;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * 共享任务池实体服务
 */
public class SharedTaskPoolEntityServiceImpl extends AbstractBaseEntityService implements SharedTaskPoolEntityService {

    public SharedTaskPoolEntityServiceImpl() {
        super(SharedTaskPoolConstants.ENTITY_SHARED_TASK_POOL);
    }

    @Override
    public void delete(Object pkId) {
        // The id filter matches at most one record, and the work goes to the inherited
        // filter-based delete.
        delete(new QFilter("id", "=", pkId).toArray());
    }
}
