/*
 * Reads and saves hrbm_extcasemanage records. A record is read with every header field, so the
 * caller can change its status and save it back without losing anything.
 */
package kd.hdtc.hrbm.business.domain.extcase.entity.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.business.domain.extcase.entity.IExtCaseManageEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

public class ExtCaseManageEntityServiceImpl extends AbstractBaseEntityService implements IExtCaseManageEntityService {

    private static final String ALL_FIELDS =
            "number,name,extcase,bizmodel,caserule,cusstatus,creator,createtime,modifier,modifytime";

    public ExtCaseManageEntityServiceImpl() {
        super("hrbm_extcasemanage");
    }

    @Override
    public DynamicObject queryExtCaseManageById(long id) {
        return queryOne(ALL_FIELDS, new QFilter("id", "=", id).toArray());
    }
}
