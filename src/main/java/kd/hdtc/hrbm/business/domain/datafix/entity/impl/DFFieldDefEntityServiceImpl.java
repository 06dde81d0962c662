/*
 * Resolves one field definition by number from hrbm_dffielddef. It loads the header fields
 * together with the fieldkey column of entryentity and the relation columns of entryentity_rel.
 */
package kd.hdtc.hrbm.business.domain.datafix.entity.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFFieldDefEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdbs.common.constants.QFilterConstants;
import kd.hdtc.hrdbs.common.util.QFilterBuilder;

/**
 * description: 字段定义查询服务层
 *
 */
public class DFFieldDefEntityServiceImpl extends AbstractBaseEntityService implements IDFFieldDefEntityService {

    public DFFieldDefEntityServiceImpl() {
        super("hrbm_dffielddef");
    }

    private static final Log LOG = LogFactory.getLog(DFFieldDefEntityServiceImpl.class);

    /**
     * 全部字段
     */
    private static final String ALL_FIELDS =
            "number, name, entity, entryentity.fieldkey, entryentity_rel.relfieldkey, entryentity_rel.relfield";

    /**
     * 根据编码从缓存查询字段定义信息
     *
     * @param number 字段定义编码
     * @return DynamicObject 字段定义信息
     */
    @Override
    public DynamicObject queryFromCache(String number) {
        // Combines equality on number with Q_ENABLE, and both conditions form the filter array
        // handed to the cache lookup.
        QFilter[] qFilters = new QFilterBuilder(new QFilter("number", QCP.equals, number))
                .append(QFilterConstants.Q_ENABLE)
                .build();
        // Reads through the inherited getSingleFromCache rather than queryOne, unlike the other
        // single-record finders in these services.
        return getSingleFromCache(ALL_FIELDS, qFilters);
    }
}
