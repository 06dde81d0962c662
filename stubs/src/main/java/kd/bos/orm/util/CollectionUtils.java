// Stand-in for the host's ORM collection helpers: the null-safe emptiness check.
package kd.bos.orm.util;

import java.util.Collection;

public class CollectionUtils {
    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
