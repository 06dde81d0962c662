/*
 * Fetches field conversion configuration rows from hrbm_dffieldcfg for one source entity. Rows are
 * keyed by the number of the referenced entity rather than by its id.
 */
package kd.hdtc.hrbm.business.domain.datafix.entity.impl;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFFieldCfgEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdbs.common.constants.QFilterConstants;
import kd.hdtc.hrdbs.common.util.QFilterBuilder;

/**
 * description: 字段转换配置查询服务层
 *
 */
public class DFFieldCfgEntityServiceImpl extends AbstractBaseEntityService implements IDFFieldCfgEntityService {

    public DFFieldCfgEntityServiceImpl() {
        super("hrbm_dffieldcfg");
    }

    private static final Log LOG = LogFactory.getLog(DFFieldCfgEntityServiceImpl.class);

    /**
     * 根据原始单据实体编码查询所有字段配置信息
     *
     * @param originEntityNumber 原始实体编码
     * @return List<DynamicObject> 字段配置信息
     */
    @Override
    public List<DynamicObject> getByOriginEntityNumber(String originEntityNumber) {
        // The entity.number path filters through the referenced entity. Q_ENABLE limits the result
        // to rows that match that enable condition.
        QFilter[] qFilters = new QFilterBuilder()
                .append(new QFilter("entity.number", QCP.equals,
                        originEntityNumber))
                .append(QFilterConstants.Q_ENABLE)
                .build();
        // Only entity, fielddef and fieldkey are selected, so other columns are not loaded on the
        // returned objects.
        DynamicObject[] queryFieldConfigDyList = query(
                "entity,fielddef,fieldkey",
                qFilters);
        // Arrays.asList gives a fixed-size list view over the array. Callers may set elements, but
        // add or remove throws UnsupportedOperationException.
        return Arrays.asList(queryFieldConfigDyList);
    }
}
