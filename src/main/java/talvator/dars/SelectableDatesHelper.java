/*
 * Answers date and year selectability, but both methods ignore their arguments and always return
 * true.
 */
package talvator.dars;

import androidx.compose.material3.SelectableDates;

public final class SelectableDatesHelper {

    public static boolean isSelectableDate(SelectableDates selectableDates, long utcTimeMillis) {
        return true;
    }

    public static boolean isSelectableYear(SelectableDates selectableDates, int year) {
        return true;
    }
}
