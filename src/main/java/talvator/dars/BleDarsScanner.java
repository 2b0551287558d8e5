/*
 * Scans Bluetooth LE advertisements for Remote ID service data: the ASTM F3411 service 0xFFFA and
 * the DARS service 0xFFF9. The service data holds an application code (0x0D), a message counter
 * and then one 25-byte message (legacy advertising) or a message pack (Bluetooth 5 long range).
 * The message or pack goes to the ScanResultSink on the main thread with the advertiser's
 * address, the RSSI and the source tag of its service. stopScanning() ends the scan and drops
 * messages not yet delivered.
 */
package talvator.dars;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

@SuppressLint("MissingPermission")
public class BleDarsScanner {

    private static final String TAG = "BleDarsScanner";
    static final ParcelUuid REMOTE_ID_SERVICE = ParcelUuid.fromString("0000fffa-0000-1000-8000-00805f9b34fb");
    static final ParcelUuid DARS_SERVICE = ParcelUuid.fromString("0000fff9-0000-1000-8000-00805f9b34fb");
    static final String SOURCE_REMOTE_ID = "BLE";
    static final String SOURCE_DARS = "BLE/DARS";
    /** Application code and message counter come before the message. */
    private static final int MESSAGE_OFFSET = 2;

    private final Context context;
    private final ScanResultSink sink;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner leScanner;
    private volatile boolean scanning = false;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handleResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult r : results) handleResult(r);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.w(TAG, "BLE scan failed: " + errorCode);
        }
    };

    public BleDarsScanner(Context context, ScanResultSink sink) {
        this.context = context;
        this.sink = sink;
    }

    public void startScanning() {
        if (scanning) return;
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bm != null ? bm.getAdapter() : null;
        if (adapter == null || !adapter.isEnabled()) {
            Log.w(TAG, "Bluetooth off — BLE scan not started");
            return;
        }
        leScanner = adapter.getBluetoothLeScanner();
        if (leScanner == null) return;
        List<ScanFilter> filters = Arrays.asList(
                new ScanFilter.Builder().setServiceData(REMOTE_ID_SERVICE, new byte[0]).build(),
                new ScanFilter.Builder().setServiceData(DARS_SERVICE, new byte[0]).build());
        ScanSettings.Builder settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        if (adapter.isLeCodedPhySupported()) {
            // Long range advertisements carry message packs in extended advertising.
            settings.setLegacy(false).setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED);
        }
        scanning = true;
        leScanner.startScan(filters, settings.build(), scanCallback);
        Log.i(TAG, "BLE scan started (0xFFFA, 0xFFF9)");
    }

    public void stopScanning() {
        scanning = false;
        handler.removeCallbacksAndMessages(null);
        if (leScanner != null) {
            try { leScanner.stopScan(scanCallback); } catch (Exception ignored) {}
        }
    }

    private void handleResult(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        BluetoothDevice device = result.getDevice();
        if (!scanning || record == null || device == null) return;
        String source = SOURCE_REMOTE_ID;
        byte[] data = record.getServiceData(REMOTE_ID_SERVICE);
        if (data == null) {
            source = SOURCE_DARS;
            data = record.getServiceData(DARS_SERVICE);
        }
        if (data == null) return;
        RemoteIdMessages.deliver(handler, sink, data, MESSAGE_OFFSET, device.getAddress(),
                result.getRssi(), result.getTimestampNanos(), source);
    }
}
