/*
 * Entity service bound to hrbm_dflogdetail. It declares a logger but no finders, so every
 * operation is inherited from the base service.
 */
package kd.hdtc.hrbm.business.domain.datafix.entity.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFLogDetailEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * description: 任务日志详情表
 *
 */
public class DFLogDetailEntityServiceImpl extends AbstractBaseEntityService implements IDFLogDetailEntityService {

    public DFLogDetailEntityServiceImpl() {
        super("hrbm_dflogdetail");
    }

    private static final Log LOG = LogFactory.getLog(DFLogDetailEntityServiceImpl.class);

}
