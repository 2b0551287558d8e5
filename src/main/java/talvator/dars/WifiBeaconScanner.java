/*
 * Reads Remote ID from Wi-Fi beacons (ASTM F3411). Each Wi-Fi scan's results are searched for a
 * vendor-specific element (id 221) with the Remote ID OUI FA:0B:BC and type 0x0D, which holds a
 * message counter and a message pack. The pack goes to the ScanResultSink on the main thread
 * with the access point's address and signal level. Scans repeat every SCAN_INTERVAL_MS while
 * scanning; stopScanning() ends them and drops messages not yet delivered.
 */
package talvator.dars;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.nio.ByteBuffer;
import java.util.List;

@SuppressLint("MissingPermission")
public class WifiBeaconScanner {

    private static final String TAG = "WifiBeaconScanner";
    static final String SOURCE_TAG = "WiFi Beacon";
    private static final int VENDOR_SPECIFIC_ELEMENT = 221;
    private static final byte[] REMOTE_ID_OUI = {(byte) 0xFA, (byte) 0x0B, (byte) 0xBC};
    private static final int REMOTE_ID_OUI_TYPE = 0x0D;
    /** OUI, OUI type and message counter come before the message pack. */
    private static final int MESSAGE_OFFSET = 5;
    /** Four scans in two minutes is the most Android allows an app in the foreground. */
    private static final long SCAN_INTERVAL_MS = 30_000L;

    private final Context context;
    private final ScanResultSink sink;
    /** Runs the scan-result receiver; null means the main thread. */
    private final Handler callbackHandler;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final WifiManager wifiManager;
    private volatile boolean scanning = false;

    private final Runnable scanTrigger = new Runnable() {
        @Override public void run() {
            if (!scanning) return;
            if (!wifiManager.startScan()) Log.d(TAG, "Wi-Fi scan request refused");
            handler.postDelayed(this, SCAN_INTERVAL_MS);
        }
    };

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (!scanning) return;
            List<ScanResult> results = wifiManager.getScanResults();
            if (results == null) return;
            for (ScanResult r : results) handleResult(r);
        }
    };

    public WifiBeaconScanner(Context context, ScanResultSink sink, Handler callbackHandler) {
        this.context = context;
        this.sink = sink;
        this.callbackHandler = callbackHandler;
        this.wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
    }

    public void startScanning() {
        if (scanning || wifiManager == null) return;
        scanning = true;
        ContextCompat.registerReceiver(context, scanReceiver,
                new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), null,
                callbackHandler, ContextCompat.RECEIVER_NOT_EXPORTED);
        handler.post(scanTrigger);
        Log.i(TAG, "Wi-Fi beacon scan started");
    }

    public void stopScanning() {
        if (!scanning) return;
        scanning = false;
        handler.removeCallbacksAndMessages(null);
        try {
            context.unregisterReceiver(scanReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    private void handleResult(ScanResult r) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || r.BSSID == null) return;
        for (ScanResult.InformationElement ie : r.getInformationElements()) {
            if (ie.getId() != VENDOR_SPECIFIC_ELEMENT) continue;
            ByteBuffer buf = ie.getBytes();
            byte[] body = new byte[buf.remaining()];
            buf.get(body);
            if (body.length <= MESSAGE_OFFSET
                    || body[0] != REMOTE_ID_OUI[0] || body[1] != REMOTE_ID_OUI[1]
                    || body[2] != REMOTE_ID_OUI[2] || body[3] != REMOTE_ID_OUI_TYPE) continue;
            // ScanResult.timestamp counts microseconds since boot.
            RemoteIdMessages.deliver(handler, sink, body, MESSAGE_OFFSET, r.BSSID, r.level,
                    r.timestamp * 1000L, SOURCE_TAG);
        }
    }
}
