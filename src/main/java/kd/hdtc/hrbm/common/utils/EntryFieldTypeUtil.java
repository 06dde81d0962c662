/*
 * Turns a header field type into the type of the same field placed in an entry, which carries
 * the "entry" suffix: "TextField" gives "TextFieldentry". A blank type, or one that already is an
 * entry type, is returned unchanged.
 */
package kd.hdtc.hrbm.common.utils;

import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @desc: 分录字段类型工具类
 */
public final class EntryFieldTypeUtil {

    /**
     * 分录字段类型后缀
     */
    public static final String ENTRY_SUFFIX = "entry";

    private EntryFieldTypeUtil() {
    }

    /**
     * 根据字段类型获取分录字段类型
     *
     * @param fieldType 字段类型
     * @return 分录字段类型
     */
    public static String getEntryFieldTypeByFieldType(String fieldType) {
        if (HRStringUtils.isEmpty(fieldType) || fieldType.endsWith(ENTRY_SUFFIX)) {
            return fieldType;
        }
        return fieldType + ENTRY_SUFFIX;
    }
}
