package kd.hdtc.hrbm.business.domain.dataupgrade.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 数据升级失败记录实体服务（失败原因挂在执行记录明细上）
 */
public interface IDataFailRecordEntityService extends IBaseEntityService {
}
