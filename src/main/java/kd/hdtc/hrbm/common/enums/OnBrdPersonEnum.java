/*
 * Standard onboarding child tables: each ties a candidate-file entity (hcfNumber) to the
 * onboarding-person home page that shows it (onBrdPageNumber), the container on that page that
 * receives its extension fields (fieldArea), and, for a multi-row table, the page that lists its
 * rows (onBrdTablePageNumber; null for a single-row table). A number that maps to a constant
 * counts as a standard preset.
 */
package kd.hdtc.hrbm.common.enums;

import java.util.Arrays;

/**
 * @desc: 标准待入职子表枚举
 */
public enum OnBrdPersonEnum {

    /**
     * 候选人基本信息
     */
    CANDIDATE("hcf_candidate", "hom_onbrdpersonhome", "fs_baseinfo", null),
    /**
     * 候选人教育经历
     */
    CANDIDATE_EDU_EXP("hcf_caneduexp", "hom_onbrdpersonhome", "fs_eduexp", "hom_onbrdeduexptable");

    /**
     * 候选人档案实体标识
     */
    private final String hcfNumber;

    /**
     * 入职人员首页标识
     */
    private final String onBrdPageNumber;

    /**
     * 扩展字段所在区域
     */
    private final String fieldArea;

    /**
     * 多行列表页面标识
     */
    private final String onBrdTablePageNumber;

    OnBrdPersonEnum(String hcfNumber, String onBrdPageNumber, String fieldArea, String onBrdTablePageNumber) {
        this.hcfNumber = hcfNumber;
        this.onBrdPageNumber = onBrdPageNumber;
        this.fieldArea = fieldArea;
        this.onBrdTablePageNumber = onBrdTablePageNumber;
    }

    public String getHcfNumber() {
        return hcfNumber;
    }

    public String getOnBrdPageNumber() {
        return onBrdPageNumber;
    }

    public String getFieldArea() {
        return fieldArea;
    }

    public String getOnBrdTablePageNumber() {
        return onBrdTablePageNumber;
    }

    /**
     * 根据候选人档案实体标识获取枚举
     *
     * @param hcfNumber 候选人档案实体标识
     * @return 枚举，非标准子表时返回null
     */
    public static OnBrdPersonEnum getEnumByHcfNumber(String hcfNumber) {
        return Arrays.stream(values())
                .filter(it -> it.hcfNumber.equals(hcfNumber))
                .findFirst()
                .orElse(null);
    }
}
