// Stand-in for hrdbs' array helpers.
package kd.hdtc.hrdbs.common.util;

public class HDTCArrayUtils {
    private HDTCArrayUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }
}
