/*
 * Reads batch task records from the hrbm_dftask_batch entity, which the constructor passes to the
 * base service. Every finder selects the same ALL_FIELDS list, so callers always get batch number,
 * status, timing, retry, error and scene columns whichever finder they use. Single-record finders
 * go through the inherited queryOne, multi-record finders through the inherited query.
 */
package kd.hdtc.hrbm.business.domain.datafix.entity.impl;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFBatchTaskEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;

/**
 * description: DFBatchTaskEntityServiceImpl
 *
 */
public class DFBatchTaskEntityServiceImpl extends AbstractBaseEntityService implements IDFBatchTaskEntityService {

    public DFBatchTaskEntityServiceImpl() {
        super("hrbm_dftask_batch");
    }

    /**
     * 全部字段
     */
    private static final String ALL_FIELDS = "batchnumber, taskstatus, verifystatus,starttime, retrytime, endtime, retrycount, errormsg,errormsg_tag, scene,verifyremark,bostaskid";

    /**
     * 根据批次号查询
     *
     * @param batchNumber 批次号
     * @return 批次任务信息
     */
    @Override
    public DynamicObject queryByBatchNumber(String batchNumber) {
        // Matches the batch number by equality and hands the filter to queryOne, so one record is
        // expected per batch number.
        QFilter qFilter = new QFilter("batchnumber", QCP.equals, batchNumber);
        return queryOne(ALL_FIELDS, new QFilter[]{qFilter});
    }

    /**
     * 根据id查询
     *
     * @param batchTaskId id
     * @return 批次任务信息
     */
    @Override
    public DynamicObject queryOneById(Long batchTaskId) {
        // A null id returns null at once, before any filter is built.
        if (batchTaskId == null) {
            return null;
        }
        QFilter qFilter = new QFilter("id", QCP.equals, batchTaskId);
        return queryOne(ALL_FIELDS, new QFilter[]{qFilter});
    }

    /**
     * 根据批次号查询
     *
     * @param batchNumberList 批次号
     * @return 批次任务信息
     */
    @Override
    public DynamicObject[] queryByBatchNumberList(Collection<String> batchNumberList) {
        // A null or empty collection returns an empty array, so no IN query with zero values is
        // issued.
        if (CollectionUtils.isEmpty(batchNumberList)) {
            return new DynamicObject[0];
        }
        QFilter qFilter = new QFilter("batchnumber", QCP.in, batchNumberList);
        return query(ALL_FIELDS, new QFilter[]{qFilter});
    }

    /**
     * 根据过滤条件查询
     *
     * @param qFilters 过滤条件
     * @return 批次任务信息
     */
    @Override
    public DynamicObject[] queryByQFilter(QFilter[] qFilters) {
        // Caller filters are passed through unchanged, and no enable condition is added here.
        return query(ALL_FIELDS, qFilters);
    }
}
