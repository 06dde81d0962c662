/*
 * Looks up blood relation records in hrbm_dfbloodrelation and always selects ALL_FIELDS. Each
 * finder wraps its own condition with QFilterBuilder and appends QFilterConstants.Q_ENABLE. Only
 * records that match that enable constant are returned, whatever filters the caller supplies.
 */
package kd.hdtc.hrbm.business.domain.datafix.entity.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFBloodRelationEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdbs.common.constants.QFilterConstants;
import kd.hdtc.hrdbs.common.util.QFilterBuilder;

/**
 * description: BloodRelationService
 *
 */
public class DFBloodRelationEntityServiceImpl extends AbstractBaseEntityService implements
        IDFBloodRelationEntityService {

    private static final Log LOG = LogFactory.getLog(DFBloodRelationEntityServiceImpl.class);

    public DFBloodRelationEntityServiceImpl() {
        super("hrbm_dfbloodrelation");
    }

    /**
     * 全部字段
     */
    private static final String ALL_FIELDS =
            "number, name, entity, root, parent, fieldkey, handleway, condition, micserviceconfig,group,bizsubarea,enable,status,issyspreset,createtime,modifytime,creator,modifier,disabler,scene";

    /**
     * 根据number查询
     */
    @Override
    public DynamicObject queryByNumber(String number) {
        // 设置过滤条件
        QFilter[] qFilters = new QFilterBuilder(new QFilter("number", QCP.equals, number))
                .append(QFilterConstants.Q_ENABLE).build();
        // The number condition and the enable condition go to queryOne together as one filter
        // array.
        return queryOne(ALL_FIELDS, qFilters);
    }

    /**
     * Caller filters are appended first and the enable condition after them. A caller therefore
     * cannot widen the result to records that Q_ENABLE excludes.
     */
    @Override
    public DynamicObject[] queryByQFilter(QFilter[] qFilters) {
        // 设置过滤条件
        return query(ALL_FIELDS,  new QFilterBuilder()
                .append(qFilters).append(QFilterConstants.Q_ENABLE).build());
    }

    /**
     * 根据多个number查询
     */
    @Override
    public DynamicObject[] queryByNumbers(List<String> numbers) {
        // Builds one IN condition over the whole list, with no empty-list check before the query
        // runs.
        QFilter[] qFilters = new QFilterBuilder(new QFilter("number", QCP.in, numbers))
                .append(QFilterConstants.Q_ENABLE).build();
        return query(ALL_FIELDS, qFilters);
    }

}
