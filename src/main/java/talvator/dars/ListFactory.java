/*
 * Makes fixed-size lists backed by the given object arrays, for SingletonLists and ObjectPairs.
 */
package talvator.dars;

import java.util.Arrays;
import java.util.List;

public final class ListFactory {

    public static List listOf(Object[] elements) {
        return Arrays.asList(elements);
    }

    public static List asList(Object[] elements) {
        return Arrays.asList(elements);
    }
}
