// Stand-in for hrdbs' object helpers: null, empty text, empty collection, map or array count as empty.
package kd.hdtc.hrdbs.common.util;

public class ObjectUtils {
    private ObjectUtils() {
    }

    public static boolean isEmpty(Object o) {
        return kd.bos.dataentity.utils.ObjectUtils.isEmpty(o);
    }

    public static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }
}
