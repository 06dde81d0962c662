/*
 * Maps the exist rules to the codes "1" to "3". getCode gives the stored code, and getByCode finds
 * the constant for a stored code.
 */
package kd.hdtc.hrbm.common.enums;

/**
 * 操作的数据已存在规则（扩展案例操作 hrbm_operate 的 existrule）
 */
public enum OperateExistRuleEnum {

    /**
     * 已存在则删除后新增
     */
    EXIST_DELETE_INSERT("1"),
    /**
     * 已存在则更新
     */
    EXIST_UPDATE("2"),
    /**
     * 已存在则跳过
     */
    EXIST_SKIP("3");

    private final String code;

    OperateExistRuleEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 按编码取规则
     *
     * @param code 编码
     * @return 规则，未知或为空时为null
     */
    public static OperateExistRuleEnum getByCode(String code) {
        for (OperateExistRuleEnum value : values()) {
            // Calling equals on the constant's code keeps a null argument from throwing. A null,
            // empty or unknown code, such as "4", falls through to return null.
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
