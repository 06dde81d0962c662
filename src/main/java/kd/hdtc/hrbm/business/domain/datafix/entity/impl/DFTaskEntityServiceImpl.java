/*
 * Queries task records in hrbm_dftask using three field sets. ALL_FIELDS holds the header columns.
 * ALL_FIELDS_ENTRY_ENTITY adds group, bizsubarea and the entryentity rows with bizid and old and
 * new values. SIMPLE_FIELDS keeps only identity, status and error columns. Every finder takes
 * caller-built filters and adds no conditions of its own. Multi-record finders sort by number,
 * ascending in all cases except the descending entry-loading variant.
 */
package kd.hdtc.hrbm.business.domain.datafix.entity.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFTaskEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * description: DFTaskEntityServiceImpl
 *
 */
public class DFTaskEntityServiceImpl extends AbstractBaseEntityService implements IDFTaskEntityService {

    private static final Log LOG = LogFactory.getLog(DFTaskEntityServiceImpl.class);

    /**
     * 全部字段
     */
    private static final String ALL_FIELDS =
            "number, name, scene, batchnumber, param,param_tag, taskstatus, root, parent, starttime, retrytime, endtime, retrycount,errormsg,errormsg_tag,modifier,modifytime,bloodrelation,batchtask";

    /**
     * 全部字段(带分录)
     */
    private static final String ALL_FIELDS_ENTRY_ENTITY =
            "number, name, scene, batchnumber, param,param_tag, taskstatus, root, parent, starttime, retrytime, endtime, retrycount,errormsg,errormsg_tag,modifier,modifytime,entryentity,entryentity.bizid,group,bizsubarea,entryentity.oldvalue,entryentity.oldvalue_tag,entryentity.newvalue,entryentity.newvalue_tag,bloodrelation,batchtask";

    /**
     * 简单字段
     */
    private static final String SIMPLE_FIELDS =
            "number, name, batchnumber, taskstatus,batchtask,errormsg,errormsg_tag";

    public DFTaskEntityServiceImpl() {
        super("hrbm_dftask");
    }

    @Override
    public DynamicObject queryOneByQFilter(QFilter[] qFilters) {
        // Filters come straight from the caller, and no ordering is set here. If several tasks
        // match, which one queryOne returns is not fixed by this code.
        return queryOne(ALL_FIELDS, qFilters);
    }

    @Override
    public DynamicObject[] queryByQFilter(QFilter[] qFilters) {
        return query(ALL_FIELDS, qFilters, "number asc");
    }

    /**
     * Selecting the entryentity fields loads each task's entry rows together with its header.
     * Results are therefore larger than those from queryByQFilter for the same filters.
     */
    @Override
    public DynamicObject[] queryContainEntryDataByQFilter(QFilter[] qFilters) {
        return query(ALL_FIELDS_ENTRY_ENTITY, qFilters, "number asc");
    }

    @Override
    public DynamicObject[] queryContainEntryDataByQFilterAndDesc(QFilter[] qFilters) {
        // Uses the same fields as queryContainEntryDataByQFilter but sorts by number descending,
        // so the highest task number comes first.
        return query(ALL_FIELDS_ENTRY_ENTITY, qFilters, "number desc");
    }

    @Override
    public DynamicObject[] queryTaskSimpleInfoByQFilter(QFilter[] qFilters) {
        // SIMPLE_FIELDS leaves out times, parameters and relation fields. It keeps number, name,
        // batch number, status, batch task and error columns.
        return query(SIMPLE_FIELDS, qFilters, "number asc");
    }
}
