// Stand-in for the host's login string helper: the emptiness check the app calls.
package kd.bos.login.utils;

public class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
