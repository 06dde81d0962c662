/*
 * Carries the input of a data fix: a lineage number and the record arrays before and after the
 * fix, all fixed at construction. A batch number can be set afterwards.
 */
package kd.hdtc.hrbm.common.pojo.datafix;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据修复原始参数：血缘关系编码、修复前数据与修复后数据
 */
public class DataFixOriginParam {

    private final String bloodNumber;

    private final DynamicObject[] oldDyArr;

    private final DynamicObject[] fixDataDyArr;

    /**
     * The only mutable field, null until setBatchNumber is called.
     */
    private String batchNumber;

    public DataFixOriginParam(String bloodNumber, DynamicObject[] oldDyArr, DynamicObject[] fixDataDyArr) {
        this.bloodNumber = bloodNumber;
        // The arrays are stored as given, not copied, so changes the caller makes to them show
        // through the getters.
        this.oldDyArr = oldDyArr;
        this.fixDataDyArr = fixDataDyArr;
    }

    public String getBloodNumber() {
        return bloodNumber;
    }

    public DynamicObject[] getOldDyArr() {
        return oldDyArr;
    }

    public DynamicObject[] getFixDataDyArr() {
        return fixDataDyArr;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
    }
}
