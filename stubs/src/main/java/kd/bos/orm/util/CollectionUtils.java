// Stand-in for the host platform: collection helpers.
package kd.bos.orm.util;

import java.util.ArrayList;
import java.util.Collection;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static <T> Collection<T> subtract(Collection<T> a, Collection<T> b) {
        Collection<T> result = new ArrayList<>(a);
        b.forEach(result::remove);
        return result;
    }
}
