// Stand-in for hrdbs' throwable helpers: the stack trace as text.
package kd.hdtc.hrdbs.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableUtils {
    private ThrowableUtils() {
    }

    public static String toString(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
