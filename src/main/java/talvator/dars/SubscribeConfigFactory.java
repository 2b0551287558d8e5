/*
 * Creates a fresh Wi-Fi Aware SubscribeConfig builder on every call.
 */
package talvator.dars;

import android.net.wifi.aware.SubscribeConfig;

public final class SubscribeConfigFactory {

    public static SubscribeConfig.Builder newBuilder() {
        return new SubscribeConfig.Builder();
    }
}
