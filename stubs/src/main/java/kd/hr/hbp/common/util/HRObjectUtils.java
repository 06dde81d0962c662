// Stand-in for hbp's object helpers: null, or an empty text, collection, map or array, counts as empty.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.utils.ObjectUtils;

public class HRObjectUtils {
    private HRObjectUtils() {
    }

    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }
}
