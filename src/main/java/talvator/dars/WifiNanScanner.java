/*
 * Reads Remote ID from Wi-Fi Aware (NAN) service discovery (ASTM F3411, Android 8.0+). It attaches
 * to Wi-Fi Aware and subscribes to the Remote ID service; each discovered service's specific info
 * holds a message counter and a message pack, and the pack goes to the ScanResultSink on the
 * main thread. Wi-Fi Aware shows no MAC address, so the peer handle's id stands in for it.
 * stopScanning() closes the subscription and drops messages not yet delivered.
 */
package talvator.dars;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.aware.AttachCallback;
import android.net.wifi.aware.DiscoverySessionCallback;
import android.net.wifi.aware.PeerHandle;
import android.net.wifi.aware.SubscribeDiscoverySession;
import android.net.wifi.aware.WifiAwareManager;
import android.net.wifi.aware.WifiAwareSession;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;
import java.util.Locale;

@SuppressLint("MissingPermission")
public class WifiNanScanner {

    private static final String TAG = "WifiNanScanner";
    static final String SOURCE_TAG = "WiFi NaN";
    /** The service name ASTM F3411 gives Remote ID over Wi-Fi Aware. */
    static final String SERVICE_NAME = "org.opendroneid.remoteid";
    /** The message counter comes before the message pack. */
    private static final int MESSAGE_OFFSET = 1;

    private final Context context;
    private final ScanResultSink sink;
    /** Runs the Wi-Fi Aware callbacks; null means the main thread. */
    private final Handler callbackHandler;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean scanning = false;
    private WifiAwareSession awareSession;
    private SubscribeDiscoverySession subscribeSession;

    final DiscoverySessionCallback discoveryCallback = new DiscoverySessionCallback() {
        @Override
        public void onSubscribeStarted(SubscribeDiscoverySession session) {
            if (!scanning) { session.close(); return; }
            subscribeSession = session;
        }

        @Override
        public void onServiceDiscovered(PeerHandle peer, byte[] serviceSpecificInfo,
                                        List<byte[]> matchFilter) {
            if (!scanning || serviceSpecificInfo == null) return;
            long id = peer.hashCode() & 0xFFFFFFFFL;
            String address = String.format(Locale.US, "00:00:%02X:%02X:%02X:%02X",
                    (id >> 24) & 0xFF, (id >> 16) & 0xFF, (id >> 8) & 0xFF, id & 0xFF);
            RemoteIdMessages.deliver(handler, sink, serviceSpecificInfo, MESSAGE_OFFSET, address,
                    0, SystemClock.elapsedRealtimeNanos(), SOURCE_TAG);
        }
    };

    private final AttachCallback attachCallback = new AttachCallback() {
        @Override
        public void onAttached(WifiAwareSession session) {
            if (!scanning) { session.close(); return; }
            awareSession = session;
            session.subscribe(SubscribeConfigFactory.newBuilder().setServiceName(SERVICE_NAME).build(),
                    discoveryCallback, callbackHandler != null ? callbackHandler : handler);
        }

        @Override
        public void onAttachFailed() {
            Log.w(TAG, "Wi-Fi Aware attach failed");
        }
    };

    public WifiNanScanner(Context context, ScanResultSink sink, Handler callbackHandler) {
        this.context = context;
        this.sink = sink;
        this.callbackHandler = callbackHandler;
    }

    public void startScanning() {
        if (scanning) return;
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_AWARE)) {
            Log.d(TAG, "Wi-Fi Aware not supported on this device");
            return;
        }
        WifiAwareManager manager = (WifiAwareManager) context.getSystemService(Context.WIFI_AWARE_SERVICE);
        if (manager == null || !manager.isAvailable()) {
            Log.d(TAG, "Wi-Fi Aware not available");
            return;
        }
        scanning = true;
        manager.attach(attachCallback, callbackHandler != null ? callbackHandler : handler);
        Log.i(TAG, "Wi-Fi Aware subscription requested");
    }

    public void stopScanning() {
        scanning = false;
        handler.removeCallbacksAndMessages(null);
        if (subscribeSession != null) { subscribeSession.close(); subscribeSession = null; }
        if (awareSession != null) { awareSession.close(); awareSession = null; }
    }
}
