package talvator.dars;

import androidx.compose.runtime.internal.StabilityInferred;

import atak.core.aqp;

/**
 * Channel ids used by the plugin.
 */
@StabilityInferred(parameters = 1)
public final class NotificationChannels {

    @aqp
    public static final String generalChannelId = "general";
    @aqp
    public static final String alertsChannelId = "alerts";
    @aqp
    public static final String scannerChannelId = "scanner";
    @aqp
    public static final String enterpriseChannelId = "enterprise";
    @aqp
    public static final String teamChannelId = "team";

    public static final int version = 0;

    @aqp
    public static final NotificationChannels instance = new NotificationChannels();

    private NotificationChannels() {
    }
}
