package talvator.dars;

import java.util.List;

public final class SingletonLists {

    public static List wrapInList(Object obj) {
        return ListFactory.listOf(new Object[]{obj});
    }
}
