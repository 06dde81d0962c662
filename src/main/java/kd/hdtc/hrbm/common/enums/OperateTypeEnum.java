/*
 * Maps the preset data operation types to their stored codes, "1" for technical and "2" for
 * business data.
 */
package kd.hdtc.hrbm.common.enums;

/**
 * 预置数据的操作类型
 */
public enum OperateTypeEnum {

    /**
     * 技术数据（元数据配套的配置）
     */
    TECH("1"),
    /**
     * 业务数据
     */
    BIZ("2");

    private final String code;

    OperateTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
