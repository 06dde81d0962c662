// Stand-in for hrdbs' conversion helpers.
package kd.hdtc.hrdbs.common.util;

public class ConvertUtils {
    private ConvertUtils() {
    }

    public static String toString(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    /** A modifiable list of the array's elements (empty for null). */
    public static <T> java.util.List<T> toList(T[] array) {
        return array == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>(java.util.Arrays.asList(array));
    }
}
