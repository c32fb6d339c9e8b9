/*
 * Extends commons-collections CollectionUtils with a typed toArray and add helpers that tolerate
 * null.
 */
package jp.dravovio.jfc.core.util;

import java.lang.reflect.Array;
import java.util.Collection;

public class CollectionUtils extends org.apache.commons.collections.CollectionUtils {

    protected CollectionUtils() {}

    public static <A, E extends A> A[] toArray(final Collection<E> collection, Class<A> componentType) {
        // Sized to the collection, so toArray fills this array in place. componentType sets the
        // runtime type, so a List<Integer> with Number.class gives a Number[].
        final A[] emptyArray = (A[]) Array.newInstance(componentType, collection.size());
        return collection.toArray(emptyArray);
    }

    public static <E> void add(final Collection<E> collection, E[] array) {
        // A null collection or a null or empty array does nothing; null elements inside the array
        // are still added.
        if (collection == null || ArrayUtils.isEmpty(array)) {
            return;
        }
        for (final E e : array) {
            collection.add(e);
        }
    }

    public static <E> void add(final Collection<E> collection, E element) {
        // Null elements are skipped here, unlike in the array overload.
        if (collection == null || element == null) {
            return;
        }
        collection.add(element);
    }

}
