/*
 * Reads check page configuration rows from hrbm_dfcheckpage and returns the ALL_FIELDS columns for
 * every page tied to a given scene id.
 */
package kd.hdtc.hrbm.business.domain.datafix.entity.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFCheckPageEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * description: 数据校验页面查询服务层
 */
public class DFCheckPageEntityServiceImpl extends AbstractBaseEntityService implements IDFCheckPageEntityService {

    public DFCheckPageEntityServiceImpl() {
        super("hrbm_dfcheckpage");
    }

    private static final String ALL_FIELDS = "number,name,dfsceneinfo,checkentity,checkparamcfg,description";

    @Override
    public DynamicObject[] getCheckPagesByDfSceneId(Long dfSceneId) {
        // A null scene id returns an empty array, so callers can iterate the result without a null
        // check.
        if (dfSceneId == null) {
            return new DynamicObject[0];
        }
        QFilter qFilter = new QFilter("dfsceneinfo", QCP.equals, dfSceneId);
        return query(ALL_FIELDS, new QFilter[]{qFilter});
    }
}
