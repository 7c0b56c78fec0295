// Stand-in for the host platform's collection helpers: emptiness of collections and maps, and
// copying an array into a collection.
package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /** Adds each element of the array to the collection. */
    @SuppressWarnings("unchecked")
    public static <E> void mergeArrayIntoCollection(Object array, Collection<E> collection) {
        if (array == null) {
            return;
        }
        for (Object item : (Object[]) array) {
            collection.add((E) item);
        }
    }
}
