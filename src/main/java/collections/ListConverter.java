/*
 * Wraps an array as a fixed-size List backed by that array.
 */
package collections;

import java.util.Arrays;
import java.util.List;

public final class ListConverter {
    public static List asList(Object[] array) {
        return Arrays.asList(array);
    }
}
