/*
 * Puts two objects into a list, first then second, through ListFactory.asList.
 */
package talvator.dars;

import java.util.List;

/** Builds a list from two objects. */
public final class ObjectPairs {

    public static List toList(Object first, Object second) {
        return ListFactory.asList(new Object[]{first, second});
    }
}
