package kd.hdtc.hrbm.business.domain.baseconfig.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * @Description : 接口服务
 */
public interface IHPFSDevConfigEntityService extends IBaseEntityService {}
