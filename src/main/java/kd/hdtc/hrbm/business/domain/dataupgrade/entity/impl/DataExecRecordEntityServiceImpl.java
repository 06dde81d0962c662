/*
 * Entity service bound to the execution record entity named by
 * DataUpgradeConstants.ENTITY_DATA_EXEC_RECORD; every query and save it offers is inherited from
 * AbstractBaseEntityService.
 */
package kd.hdtc.hrbm.business.domain.dataupgrade.entity.impl;

import kd.hdtc.hrbm.business.domain.dataupgrade.entity.IDataExecRecordEntityService;
import kd.hdtc.hrbm.common.constant.dataupgrade.DataUpgradeConstants;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * 数据升级执行记录实体服务
 */
public class DataExecRecordEntityServiceImpl extends AbstractBaseEntityService implements IDataExecRecordEntityService {

    public DataExecRecordEntityServiceImpl() {
        super(DataUpgradeConstants.ENTITY_DATA_EXEC_RECORD);
    }
}
