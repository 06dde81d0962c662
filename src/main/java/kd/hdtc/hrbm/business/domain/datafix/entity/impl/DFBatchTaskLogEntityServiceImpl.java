/*
 * Entity service bound to hrbm_dftask_bhlog. It adds no finders of its own, so every read and
 * write comes from the inherited base service methods.
 */
package kd.hdtc.hrbm.business.domain.datafix.entity.impl;

import kd.hdtc.hrbm.business.domain.datafix.entity.IDFBatchTaskLogEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * description: DFBatchTaskLogEntityServiceImpl
 *
 */
public class DFBatchTaskLogEntityServiceImpl extends AbstractBaseEntityService implements IDFBatchTaskLogEntityService {

    public DFBatchTaskLogEntityServiceImpl() {
        super("hrbm_dftask_bhlog");
    }
}
