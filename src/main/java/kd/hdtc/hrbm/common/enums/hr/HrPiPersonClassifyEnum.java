/*
 * Ties each person classify constant to its lower-case stored value, returned by getNumber; for
 * example, EMP_ATTACHED gives empattached.
 */
package kd.hdtc.hrbm.common.enums.hr;

/**
 * 人员信息分类：附属于自然人、企业人或依附企业人的信息类别（hrpi 的 classify 取值）
 */
public enum HrPiPersonClassifyEnum {

    /**
     * 附属自然人
     */
    PER_ATTACHED("perattached"),
    /**
     * 附属企业人
     */
    EMP_ATTACHED("empattached"),
    /**
     * 依附企业人
     */
    DEP_EMP_ATTACHED("depempattached");

    private final String number;

    HrPiPersonClassifyEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
