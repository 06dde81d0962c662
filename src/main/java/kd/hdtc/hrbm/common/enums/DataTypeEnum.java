/*
 * Maps each change type of preset data to its stored string code, "1" to "3", which getCode
 * returns.
 */
package kd.hdtc.hrbm.common.enums;

/**
 * 预置数据的变更类型
 */
public enum DataTypeEnum {

    /**
     * 新增
     */
    ADD("1"),
    /**
     * 修改
     */
    UPDATE("2"),
    /**
     * 删除
     */
    DELETE("3");

    private final String code;

    DataTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
