// Stand-in for hbp's array helpers: the null-safe emptiness check the app calls.
package kd.hr.hbp.common.util;

public class HRArrayUtils {
    private HRArrayUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
