/*
 * Constant holder that cannot be instantiated, with one offset value.
 */
package kd.hdtc.hrbm.common.constant.sihc;

/**
 * 干部任免单据扩充常量
 */
public final class SIHCAppRemConstants {

    /**
     * 扩充到分录的字段控件序号偏移，放在标准字段之后（与任免登记单分录扩展一致）
     */
    public static final int INDEX = 99;

    private SIHCAppRemConstants() {
    }
}
