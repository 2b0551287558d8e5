/*
 * Builds a list holding exactly one given element through ListFactory.listOf.
 */
package talvator.dars;

import java.util.List;

public final class SingletonLists {

    public static List wrapInList(Object element) {
        return ListFactory.listOf(new Object[]{element});
    }
}
