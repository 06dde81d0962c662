// Stand-in for hrdbs' conversion helpers.
package kd.hdtc.hrdbs.common.util;

public class ConvertUtils {
    private ConvertUtils() {
    }

    public static String toString(Object o) {
        return o == null ? null : String.valueOf(o);
    }
}
