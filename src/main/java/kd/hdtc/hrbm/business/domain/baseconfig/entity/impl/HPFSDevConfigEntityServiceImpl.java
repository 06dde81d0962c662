/*
 * Entity service bound to the hpfs_devconfig entity through the base constructor; all query and
 * save logic comes from AbstractBaseEntityService.
 */
package kd.hdtc.hrbm.business.domain.baseconfig.entity.impl;

import kd.hdtc.hrbm.business.domain.baseconfig.entity.IHPFSDevConfigEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * @desc: 开发者配置描述
 **/
public class HPFSDevConfigEntityServiceImpl extends AbstractBaseEntityService implements IHPFSDevConfigEntityService {

    public HPFSDevConfigEntityServiceImpl() {
        super("hpfs_devconfig");
    }
}
