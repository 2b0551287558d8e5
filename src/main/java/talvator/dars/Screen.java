/*
 * Lists the plugin's inner screens as an enum and exposes them through a Kotlin EnumEntries list
 * built once from values().
 */
package talvator.dars;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Navigation destination model for inner plugin screens. */
public enum Screen {
    LIVE_LIST,
    LIVE_DETAIL,
    HISTORY_LIST,
    SESSION_DETAIL,
    REPLAY,
    SETTINGS,
    LICENSES;

    private static final EnumEntries<Screen> entries = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<Screen> getEntries() {
        return entries;
    }
}
