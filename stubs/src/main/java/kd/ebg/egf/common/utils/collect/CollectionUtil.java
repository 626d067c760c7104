/*
 * Stand-in for the gateway platform (host): collection checks.
 */
package kd.ebg.egf.common.utils.collect;

import java.util.Collection;

public class CollectionUtil {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
