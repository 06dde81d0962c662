package kd.hdtc.hrbm.business.domain.dataupgrade.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 数据升级执行记录实体服务（每个导入文件一行明细）
 */
public interface IDataExecRecordEntityService extends IBaseEntityService {
}
