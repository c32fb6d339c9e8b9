/*
 * Extends the commons-lang ArrayUtils with addAllArrays, which joins any number of arrays in
 * argument order into one.
 */
package jp.dravovio.jfc.core.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ArrayUtils extends org.apache.commons.lang.ArrayUtils {

    /** The logger for this class. */
    private static final Log logger = LogFactory.getLog(ArrayUtils.class);

    protected ArrayUtils() {}

    public static <T> T[] addAllArrays(T[]... arrays) {
        final List<T> list = new ArrayList<T>();
        // Taken from the first non-null array only. For example, (null, {"a"}, {"b","c"}) gives
        // {"a","b","c"} with the first array's element type.
        Class<?> componentType = null;
        for (final T[] array : arrays) {
            if (array != null) {
                if (componentType == null) {
                    componentType = array.getClass().getComponentType();
                }
                list.addAll(Arrays.asList(array));
            }
        }
        // Null only when every argument was null or none was given; non-null empty arrays still
        // yield an empty array.
        if (componentType == null) {
            return null;
        } else {
            final T[] emptyArray = (T[]) Array.newInstance(componentType, 0);
            return list.toArray(emptyArray);
        }
    }

}
