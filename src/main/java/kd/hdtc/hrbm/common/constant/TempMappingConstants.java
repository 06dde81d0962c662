/*
 * Ids of the preset template-mapping records (hrbm template mapping) that the app looks up
 * directly rather than by rule.
 */
package kd.hdtc.hrbm.common.constant;

/**
 * @desc: 模版映射常量
 */
public final class TempMappingConstants {

    /**
     * 基础资料模版映射id
     */
    public static final Long BASEDATA_TEMPLATE_ID = 1070L;

    /**
     * 受组织控制的基础资料模版映射id
     */
    public static final Long ORG_BASEDATA_TEMPLATE_ID = 1080L;

    private TempMappingConstants() {
    }
}
