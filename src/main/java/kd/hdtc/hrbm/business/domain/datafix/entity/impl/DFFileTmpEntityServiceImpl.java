/*
 * Looks up temporary file records in hrbm_dffiletmp by batch number, loading only the batchnumber
 * and scene fields.
 */
package kd.hdtc.hrbm.business.domain.datafix.entity.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFFileTmpEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * description: DFFileTmpEntityServiceImpl
 *
 */
public class DFFileTmpEntityServiceImpl extends AbstractBaseEntityService implements IDFFileTmpEntityService {

    public DFFileTmpEntityServiceImpl() {
        super("hrbm_dffiletmp");
    }

    /**
     * 全部字段
     */
    private static final String ALL_FIELDS = "batchnumber,scene";

    /**
     * 根据批次号查询
     *
     * @param batchNumber 批次号
     * @return 临时文件信息
     */
    @Override
    public DynamicObject getByBatchNumber(String batchNumber) {
        // Filters on batch number alone, passing the value into the filter as given, and queryOne
        // supplies the single result.
        QFilter filter = new QFilter("batchnumber", QCP.equals, batchNumber);
        return queryOne(ALL_FIELDS, new QFilter[]{filter});
    }
}
