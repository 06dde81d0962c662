/*
 * Entity service bound to hrbm_tempmapping; all query and save logic comes from
 * AbstractBaseEntityService.
 */
package kd.hdtc.hrbm.business.domain.model.entity.impl;

import kd.hdtc.hrbm.business.domain.model.entity.ITempMappingEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

public class TempMappingEntityServiceImpl extends AbstractBaseEntityService implements ITempMappingEntityService {

    public TempMappingEntityServiceImpl() {
        super("hrbm_tempmapping");
    }
}
