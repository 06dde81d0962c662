/*
 * Entity service bound to the failure record entity named by
 * DataUpgradeConstants.ENTITY_DATA_FAIL_RECORD; every query and save it offers is inherited from
 * AbstractBaseEntityService.
 */
package kd.hdtc.hrbm.business.domain.dataupgrade.entity.impl;

import kd.hdtc.hrbm.business.domain.dataupgrade.entity.IDataFailRecordEntityService;
import kd.hdtc.hrbm.common.constant.dataupgrade.DataUpgradeConstants;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * 数据升级失败记录实体服务
 */
public class DataFailRecordEntityServiceImpl extends AbstractBaseEntityService implements IDataFailRecordEntityService {

    public DataFailRecordEntityServiceImpl() {
        super(DataUpgradeConstants.ENTITY_DATA_FAIL_RECORD);
    }
}
