/*
 * Gathers five notification channel id strings as public constants, together with a version number
 * and one shared instance; the constructor is private.
 */
package talvator.dars;

import androidx.compose.runtime.internal.StabilityInferred;

import org.jetbrains.annotations.NotNull;

/**
 * Channel ids used by the plugin.
 */
@StabilityInferred(parameters = 1)
public final class NotificationChannels {

    @NotNull
    public static final String generalChannelId = "general";
    @NotNull
    public static final String alertsChannelId = "alerts";
    @NotNull
    public static final String scannerChannelId = "scanner";
    @NotNull
    public static final String enterpriseChannelId = "enterprise";
    @NotNull
    public static final String teamChannelId = "team";

    public static final int version = 0;

    @NotNull
    public static final NotificationChannels instance = new NotificationChannels();

    /**
     * Private, so code outside this class cannot create instances beyond the shared one.
     */
    private NotificationChannels() {
    }
}
