/*
 * Builds an Android LocaleList from a Locale array in one static call.
 */
package talvator.dars;

import android.os.LocaleList;

import java.util.Locale;

public final class LocaleLists {
    public static LocaleList of(Locale[] list) {
        return new LocaleList(list);
    }
}
