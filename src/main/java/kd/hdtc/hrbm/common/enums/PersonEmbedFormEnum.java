/*
 * Person information forms that a person-file form embeds: each ties the embedding form
 * (number) and the logic entity's model entity (logicEntity) to the standard form that is
 * embedded (refFormNumber) and that form's entity (refEntityNumber). A pair without a constant is
 * not embedded.
 */
package kd.hdtc.hrbm.common.enums;

import java.util.Arrays;

/**
 * @desc: 人员档案内嵌单据枚举
 */
public enum PersonEmbedFormEnum {

    /**
     * 教育经历
     */
    ERMAN_PEREDUEXP("hspm_ermanfilereform", "hrpi_pereduexp", "hspm_pereduexp_rf", "hspm_pereduexp"),
    /**
     * 职称信息
     */
    ERMAN_PERPROTITLE("hspm_ermanfilereform", "hrpi_perprotitle", "hspm_perprotitle_rf", "hspm_perprotitle"),
    /**
     * 职业资格
     */
    ERMAN_PEROCPQUAL("hspm_ermanfilereform", "hrpi_perocpqual", "hspm_perocpqual_rf", "hspm_perocpqual");

    /**
     * 内嵌主表单标识
     */
    private final String number;

    /**
     * 逻辑实体对应的实体标识
     */
    private final String logicEntity;

    /**
     * 内嵌表单标识
     */
    private final String refFormNumber;

    /**
     * 内嵌表单对应的实体标识
     */
    private final String refEntityNumber;

    PersonEmbedFormEnum(String number, String logicEntity, String refFormNumber, String refEntityNumber) {
        this.number = number;
        this.logicEntity = logicEntity;
        this.refFormNumber = refFormNumber;
        this.refEntityNumber = refEntityNumber;
    }

    public String getNumber() {
        return number;
    }

    public String getLogicEntity() {
        return logicEntity;
    }

    public String getRefFormNumber() {
        return refFormNumber;
    }

    public String getRefEntityNumber() {
        return refEntityNumber;
    }

    /**
     * 根据内嵌主表单标识和逻辑实体获取枚举
     *
     * @param number      内嵌主表单标识
     * @param logicEntity 逻辑实体对应的实体标识
     * @return 枚举，未内嵌时返回null
     */
    public static PersonEmbedFormEnum getEnumByNumber(String number, String logicEntity) {
        return Arrays.stream(values())
                .filter(it -> it.number.equals(number) && it.logicEntity.equals(logicEntity))
                .findFirst()
                .orElse(null);
    }
}
