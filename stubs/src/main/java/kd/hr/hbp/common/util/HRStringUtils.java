// Stand-in for hbp's string helpers: the null-safe checks the app calls.
package kd.hr.hbp.common.util;

public class HRStringUtils {
    private HRStringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean startsWithIgnoreCase(String s, String prefix) {
        if (s == null || prefix == null) {
            return s == null && prefix == null;
        }
        return s.regionMatches(true, 0, prefix, 0, prefix.length());
    }
}
