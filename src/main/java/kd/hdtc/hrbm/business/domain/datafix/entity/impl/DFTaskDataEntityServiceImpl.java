/*
 * Binds the hrbm_dftask_data entity to the base entity service, so all reads and writes come from
 * inherited methods.
 */
package kd.hdtc.hrbm.business.domain.datafix.entity.impl;

import kd.hdtc.hrbm.business.domain.datafix.entity.IDFTaskDataEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * description: 任务数据
 *
 */
public class DFTaskDataEntityServiceImpl extends AbstractBaseEntityService implements IDFTaskDataEntityService {

    public DFTaskDataEntityServiceImpl() {
        super("hrbm_dftask_data");
    }
}
