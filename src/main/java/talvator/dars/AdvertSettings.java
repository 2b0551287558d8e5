/*
 * Scans for BLE devices that advertise service 0xFFF1 or whose advertised name starts with "DARS",
 * connects to the first match over GATT, and forwards each notification frame to a ScanResultSink
 * on the main thread. A connection moves through onScanResult, connectGatt, an MTU request,
 * service discovery and a CCCD write; onDescriptorWrite then queues a settings read, a time sync
 * and a ping, and starts RSSI polling. Every read, write and RSSI request goes through one queue
 * run on the main-looper handler, so only one GATT operation is in flight; each completion
 * callback calls onCommandDone to release the next. Timeouts, scan failures and disconnects reset
 * the shared state and, while scanning is enabled, rescan after one second.
 */
package talvator.dars;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Lint for Bluetooth permissions is suppressed for the whole class, so callers must hold the scan
 * and connect permissions before startScanning.
 */
@SuppressLint("MissingPermission")
public class AdvertSettings {

    private static final long RETRY_DELAY_MS     = 1_000L;
    /**
     * Covers the span from connectGatt until the CCCD write succeeds. It is cancelled only in
     * onDescriptorWrite on success, on disconnect, or by stopScanning.
     */
    private static final long CONNECT_TIMEOUT_MS = 12_000L;
    private static final long SETTINGS_REFRESH_MS = 60_000L;

    /**
     * Each opcode is the first byte of a write to the settings characteristic; the bytes after it
     * depend on the opcode.
     */
    public static final byte CMD_AUDIO_MODE_FLAG = 0x01;
    public static final byte CMD_CHANNEL = 0x02;
    public static final byte CMD_MODE_SELECT = 0x03;
    public static final byte CMD_OPCODE_4    = 0x04;
    public static final byte CMD_OPCODE_5    = 0x05;
    public static final byte CMD_OPCODE_6    = 0x06;
    public static final byte CMD_OPCODE_7    = 0x07;
    public static final byte CMD_STATUS_REQUEST   = 0x08;
    public static final byte CMD_TEXT_TX          = 0x09;
    public static final byte CMD_CHAT_TEXT        = 0x0a;
    public static final byte CMD_FREQUENCY        = 0x0b;
    public static final byte CMD_SYNC_PRIORITY    = 0x0c;
    public static final byte CMD_OPCODE_3_ALT     = 0x03;
    public static final byte CMD_TIME_SYNC        = 0x0e;
    public static final byte CMD_PING_RELAY       = 0x0f;
    public static final byte CMD_DEVICE_NAME      = 0x11;
    public static final byte CMD_POWER_SET        = 0x12;
    public static final byte CMD_DEVICE_FLAG_SET  = 0x13;
    public static final byte CMD_FLAG_CLEAR       = 0x14;
    public static final byte CMD_OPCODE_21        = 0x15;
    public static final byte CMD_OPCODE_22        = 0x16;
    public static final int  MAX_TX_POWER_DBM     = 20;
    /**
     * 20 * 288 = 5760 (0x1680), the upper bound setTxPower clamps to; it fits in the two bytes
     * that command carries.
     */
    public static final int  MAX_POWER_LIMIT      = MAX_TX_POWER_DBM * 288;
    public static final int  FLAG_AUDIO          = 1 << 0;  // 0x0001
    public static final int  FLAG_FULL_FEATURED  = 1 << 1;  // 0x0002
    public static final int  FLAG_SENSOR         = 1 << 2;  // 0x0004
    public static final int  FLAG_USB            = 1 << 3;  // 0x0008
    public static final int  FLAG_LORA           = 1 << 4;  // 0x0010
    public static final int  FLAG_GPS            = 1 << 5;  // 0x0020
    public static final int  FLAG_BT             = 1 << 6;  // 0x0040
    public static final int  FLAG_WIFI           = 1 << 7;  // 0x0080
    public static final int  FLAG_RESERVED_8     = 1 << 8;  // 0x0100
    public static final int  FLAG_RESERVED_9     = 1 << 9;  // 0x0200
    public static final int  FLAG_RESERVED_10    = 1 << 10; // 0x0400
    /**
     * All eleven bits together, 0x07FF.
     */
    public static final int  FLAG_ALL            = FLAG_AUDIO | FLAG_FULL_FEATURED | FLAG_SENSOR | FLAG_USB | FLAG_LORA | FLAG_GPS | FLAG_BT | FLAG_WIFI | FLAG_RESERVED_8 | FLAG_RESERVED_9 | FLAG_RESERVED_10;
    public static final int  FLAG_LOW_NIBBLE     = FLAG_AUDIO | FLAG_FULL_FEATURED | FLAG_SENSOR | FLAG_USB;
    /**
     * Values matched by DeviceSettings.getModeName; any other mode byte, such as 1, is shown as
     * "?(1)".
     */
    public static final byte MODE_DARS   = 0;
    public static final byte MODE_LORA   = 2;
    public static final byte MODE_USB    = 3;
    public static final byte MODE_SENSOR = 4;

    /**
     * handleSensorData copies 32 - 7 = 25 payload bytes from offset 8, so the payload spans bytes
     * 8 to 32 of a frame.
     */
    public static final int  DEFAULT_MTU_PAYLOAD = 32;
    public static final int  MIN_FREQUENCY_MHZ    = 150;
    /**
     * 8 header bytes plus the 25 payload bytes; shorter notifications are dropped before
     * handleSensorData, which reads up to index 32 without checking.
     */
    private static final int MIN_FRAME_LENGTH     = 33;
    private static final int MTU_REQUEST          = 247;

    private static final String LOG_TAG       = "DarsGattScanner";
    public static final String PREFS_NAME     = "dars_scanner";
    /**
     * Set the first time any link reaches STATE_CONNECTED and never cleared by this class.
     */
    public static final String PREF_EVER_CONNECTED = "ever_connected_external_scanner";

    /**
     * Written by the constructor and by startScanning, and cleared by stopScanning only while it
     * still refers to that object.
     */
    private static volatile AdvertSettings instance;

    private static final UUID DATA_SERVICE_UUID           = uuidFromShort(0xFFF1);
    private static final UUID DATA_CHARACTERISTIC_UUID    = uuidFromShort(0xFFF2);
    private static final UUID SETTINGS_CHARACTERISTIC_UUID = uuidFromShort(0xFFF3);
    /**
     * Standard Client Characteristic Configuration descriptor (0x2902), written to turn on
     * notifications.
     */
    private static final UUID CCCD_UUID                   = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final ScanResultSink telemetrySink;
    /**
     * commandQueue and commandBusy are touched only inside runnables posted to this handler, so
     * they need no lock.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    private BluetoothLeScanner leScanner;
    BluetoothGatt        gatt;
    private BluetoothGattCharacteristic settingsCharacteristic;

    /**
     * Volatile because GATT and scan callbacks write these on Binder threads while the main thread
     * and public getters read them.
     */
    private volatile boolean scanEnabled = false;
    private volatile boolean subscribed  = false;
    private volatile boolean connecting  = false;
    volatile boolean linkUp = false;
    private volatile String  deviceName  = null;
    private volatile int     rssi        = 0;
    private volatile DeviceSettings settings;

    private final ArrayDeque<Runnable> commandQueue = new ArrayDeque<>();
    private boolean commandBusy = false;
    /**
     * Rereads the settings characteristic. parseSettings posts it again after each successful
     * read, but only when isFullFeatured() and the link is up, so the 60 s chain stops once a read
     * fails or those conditions end.
     */
    private final Runnable settingsRefresher = new Runnable() { @Override public void run() {
        if (linkUp) readData();
    } };

    /**
     * Immutable snapshot of one settings-characteristic read. parseSettings replaces it whole on
     * every read, and it is null while disconnected or stopped.
     */
    public static final class DeviceSettings {
        public final boolean audio;
        public final int     mode;
        public final int     channel;
        public final int     slot;
        public final int     bandwidthCode;
        public final int     flagsA;
        public final int     flagsB;
        public final int     deviceCode;
        public final long   sampleRate;
        public final int     rawCode;
        public final boolean fullFeatured;
        public final int     capabilities;
        public final int     remoteSensorId;
        public final boolean remoteFlag;
        public final String modelName;
        public final int     remoteCode;
        public final int     signalSlot;
        public final int boardFlags;

        DeviceSettings(boolean audio, int mode, int channel, int slot, int bandwidthCode,
                       int flagsA, int flagsB, int deviceCode, long sampleRate, int rawCode,
                       boolean fullFeatured, int capabilities, int remoteSensorId, boolean remoteFlag, String modelName,
                       int remoteCode, int signalSlot, int boardFlags) {
            this.audio = audio; this.mode = mode; this.channel = channel; this.slot = slot; this.bandwidthCode = bandwidthCode;
            this.flagsA = flagsA; this.flagsB = flagsB; this.deviceCode = deviceCode; this.sampleRate = sampleRate; this.rawCode = rawCode;
            this.fullFeatured = fullFeatured; this.capabilities = capabilities;
            this.remoteSensorId = remoteSensorId; this.remoteFlag = remoteFlag;
            // Keeps modelName non-null so callers can use it without checking.
            this.modelName = modelName != null ? modelName : "";
            this.remoteCode = remoteCode;
            this.signalSlot = signalSlot;
            this.boardFlags = boardFlags;
        }

        /**
         * Codes 0 to 3 map to 62.5, 125, 250 and 500, each value double the one before; any other
         * code gives 0.
         */
        public double getBandwidthHz() {
            switch (bandwidthCode) {
                case 0:  return 62.5;
                case 1:  return 125.0;
                case 2:  return 250.0;
                case 3:  return 500.0;
                default: return 0;
            }
        }

        /**
         * Divides by one million; for example 868000000 gives 868.0.
         */
        public double getSampleRateMhz() {
            return sampleRate / 1_000_000.0;
        }

        /**
         * Checks run in priority order. A true fullFeatured field always yields "" even when a
         * modelName string was parsed. Board bit 0x01 wins over the capability tests, and board
         * bit 0x04 suppresses the name that capability bit 0x40 would give.
         */
        public String getModelName() {
            if (fullFeatured) return "";
            if (isToughC5()) return "M5Stack ToughC5";
            if (isC5Board()) return "XIAO C5 + Expansion Board";
            if (hasBoardFlag4()) return "";
            if (isFullFeatured()) return "Waveshare C5";
            return "";
        }
        public boolean isToughC5()      { return (boardFlags & 0x01) != 0; }
        public boolean hasFlag2Ext()    { return (boardFlags & 0x02) != 0; }
        public boolean hasBoardFlag4()  { return (boardFlags & 0x04) != 0; }

        /**
         * isFullFeatured is not the fullFeatured field: it needs that field false, capability bit
         * 0x40 and a signalSlot of 0 or more. parseSettings sets that slot only when bit 0x40 is
         * set and at least 125 bytes were read.
         */
        public boolean isC5Board()     { return !fullFeatured && (capabilities & 0x1F) != 0 && !isToughC5(); }
        public boolean isFullFeatured() { return !fullFeatured && (capabilities & 0x40) != 0 && signalSlot >= 0; }
        /**
         * Returns -1 whenever capability bit 0x20 is set, even if a slot value was parsed.
         */
        public int getSignalSlot() { return (isFullFeatured() && !hasFlag20()) ? signalSlot : -1; }
        /**
         * remoteSensorId stays -1 unless the fullFeatured branch of parseSettings had at least 126
         * bytes.
         */
        public boolean hasRemoteSensor() { return fullFeatured && remoteSensorId >= 0; }

        public boolean hasFlag1()  { return (capabilities & 0x01) != 0; }
        public boolean hasFlag2()  { return (capabilities & 0x02) != 0; }
        public boolean hasFlag4()  { return (capabilities & 0x04) != 0; }
        public boolean hasFlag8()  { return (capabilities & 0x08) != 0; }
        public boolean hasFlag10() { return (capabilities & 0x10) != 0; }
        public boolean hasFlag20() { return (capabilities & 0x20) != 0; }

        public String getModeName() {
            switch (mode) {
                case MODE_DARS:   return "DARS";
                case MODE_LORA:   return "LORA";
                case MODE_USB:    return "USB";
                case MODE_SENSOR: return "SENSOR";
                default: return "?(" + mode + ")";
            }
        }
    }

    /**
     * Posted 1.5 s after subscription; it then posts itself every 2 s while the link is up.
     */
    private final Runnable rssiPoller = new RssiPoller(this);

    /**
     * Fires 12 s after connectGatt unless the CCCD write has succeeded by then. It drops the
     * half-open link, empties the command queue and scans again.
     */
    private final Runnable connectTimeout = () -> {
        if (scanEnabled && !subscribed) {
            Log.w(LOG_TAG, "Connection attempt timed out after " + CONNECT_TIMEOUT_MS + " ms — rescanning");
            connecting = false;
            linkUp = false;
            clearCommandQueue();
            disconnectGatt();
            startScan();
        }
    };

    /**
     * The scan uses no filters, so every advertisement arrives here and isDarsDevice decides which
     * ones to connect to.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (device == null || !isDarsDevice(result)) return;

            // Checking and setting connecting under the object lock means two results that arrive
            // together start only one connection; restartScan reads the same flag under the same
            // lock.
            synchronized (AdvertSettings.this) {
                if (subscribed || connecting || !scanEnabled) return;
                connecting = true;
            }
            ScanRecord record = result.getScanRecord();
            // Falls back to the MAC address when the advertisement carries no name.
            deviceName = record != null && record.getDeviceName() != null
                         ? record.getDeviceName() : device.getAddress();
            rssi = result.getRssi();
            Log.i(LOG_TAG, "Found DARS device " + device.getAddress() + " — connecting");
            // The scan stops before connecting, and any earlier GATT client is closed so only one
            // client object is live.
            stopScan();
            disconnectGatt();
            // Removing the callback before posting it keeps a single timeout pending per attempt.
            handler.removeCallbacks(connectTimeout);
            handler.postDelayed(connectTimeout, CONNECT_TIMEOUT_MS);
            // On API 23 and later the LE transport is forced; autoConnect false asks for a direct
            // connection.
            gatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                   ? device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
                   : device.connectGatt(context, false, gattCallback);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.w(LOG_TAG, "Scan failed: " + errorCode);
            scheduleRescan();
        }
    };

    /**
     * If Bluetooth is off or no LE scanner is available, it retries after RETRY_DELAY_MS through
     * scheduleRescan, which does nothing once scanning is disabled.
     */
    private void startScan() {
        BluetoothManager bm =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bm != null ? bm.getAdapter() : null;
        if (adapter == null || !adapter.isEnabled()) {
            Log.w(LOG_TAG, "Bluetooth off — retrying scan in " + RETRY_DELAY_MS + "ms");
            scheduleRescan();
            return;
        }
        leScanner = adapter.getBluetoothLeScanner();
        if (leScanner == null) { scheduleRescan(); return; }
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        Log.i(LOG_TAG, "Scanning (unfiltered) for DARS service 0xFFF1");
        leScanner.startScan(null, settings, scanCallback);
    }

    /**
     * The delayed task checks the flags again, so a stopScanning call or a subscription in the
     * meantime cancels the rescan.
     */
    private void scheduleRescan() {
        if (!scanEnabled) return;
        handler.postDelayed(() -> {
            if (scanEnabled && !subscribed) startScan();
        }, RETRY_DELAY_MS);
    }

    /**
     * Exceptions from stopScan, for example after the adapter was turned off, are ignored.
     */
    private void stopScan() {
        if (leScanner != null) {
            try { leScanner.stopScan(scanCallback); } catch (Exception ignored) {}
        }
    }

    /**
     * Expands a 16-bit UUID onto the Bluetooth base UUID; 0xFFF1 becomes
     * 0000fff1-0000-1000-8000-00805f9b34fb.
     */
    private static UUID uuidFromShort(int s) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", s));
    }

    /**
     * True means only that the command was queued. The write happens later on the main thread,
     * where writeCommand checks gatt and the characteristic again. A false return means nothing
     * was queued because there is no link or the settings characteristic was not found.
     */
    private boolean sendRaw(byte[] cmd) {
        if (gatt == null || settingsCharacteristic == null || !linkUp) {
            Log.w(LOG_TAG, "command skipped: gatt=" + (gatt != null)
                    + " setChar=" + (settingsCharacteristic != null)
                    + " linkUp=" + linkUp);
            return false;
        }
        enqueueCommand(() -> writeCommand(cmd));
        return true;
    }

    /**
     * Posted rather than run directly, so it clears after any enqueue already posted. Resetting
     * commandBusy keeps a completion that never arrived from blocking the queue on the next link.
     */
    private void clearCommandQueue() {
        handler.post(() -> {
            commandQueue.clear();
            commandBusy = false;
        });
    }

    /**
     * The field is nulled before closing, so queued command runnables that run afterwards see null
     * and release the queue instead of using a closed client.
     */
    private void disconnectGatt() {
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null) {
            try {
                g.disconnect();
                g.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Runs as a queued command. If the write cannot start, it releases the queue at once;
     * otherwise onCharacteristicWrite does. API 33 and later use the overload that takes the value
     * and returns a status code, while older levels put the value on the characteristic object
     * first.
     */
    private void writeCommand(byte[] cmd) {
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic ch = settingsCharacteristic;
        if (g == null || ch == null) {
            onCommandDone();
            return;
        }
        boolean started;
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                started = g.writeCharacteristic(ch, cmd,
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS;
            } else {
                ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                ch.setValue(cmd);
                started = g.writeCharacteristic(ch);
            }
        } catch (Exception e) {
            started = false;
            Log.w(LOG_TAG, "write error: " + e.getMessage());
        }
        // cmd[0] is a signed byte, so opcodes of 0x80 and above would log as negative.
        Log.i(LOG_TAG, "command opcode=" + cmd[0] + " len=" + cmd.length
                       + " started=" + started);
        if (!started) onCommandDone();
    }

    public static AdvertSettings getInstance() { return instance; }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Stale callback from a superseded GATT instance — only close it.
            if (gatt != null && g != gatt) {
                try { g.close(); } catch (Exception ignored) {}
                return;
            }
            // linkUp is set here, but sendRaw and readData still refuse commands until discovery
            // fills settingsCharacteristic. Discovery starts in onMtuChanged, or right away if the
            // MTU request cannot start.
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                linkUp = true;
                markEverConnected(context);
                refreshGattCache(g);
                Log.i(LOG_TAG, "Connected — requesting MTU " + MTU_REQUEST);
                if (!g.requestMtu(MTU_REQUEST)) {
                    Log.w(LOG_TAG, "requestMtu failed to start — discovering anyway");
                    g.discoverServices();
                }
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                Log.i(LOG_TAG, "Disconnected (status " + status + ")");
                handler.removeCallbacks(connectTimeout);
                connecting = false;
                subscribed = false;
                linkUp = false;
                settingsCharacteristic = null;
                deviceName = null;
                rssi = 0;
                settings = null;
                handler.removeCallbacks(rssiPoller);
                handler.removeCallbacks(settingsRefresher);
                clearCommandQueue();
                disconnectGatt();
                scheduleRescan();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            Log.i(LOG_TAG, "" + mtu + " (status " + status + ") — discovering");
            g.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // On failure nothing is retried here; connectTimeout later drops the link and rescans.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(LOG_TAG, "Service discovery failed: " + status);
                return;
            }
            BluetoothGattCharacteristic dataChar = null;
            if (g.getService(DATA_SERVICE_UUID) != null) {
                dataChar = g.getService(DATA_SERVICE_UUID)
                              .getCharacteristic(DATA_CHARACTERISTIC_UUID);
                settingsCharacteristic = g.getService(DATA_SERVICE_UUID)
                                          .getCharacteristic(SETTINGS_CHARACTERISTIC_UUID);
                Log.i(LOG_TAG, "Discovered: data=" + (dataChar != null)
                        + " settings(0xFFF3)=" + (settingsCharacteristic != null));
            }
            if (dataChar == null) {
                Log.w(LOG_TAG, "DARS Data characteristic not found");
                return;
            }
            // Turning on notifications needs both the local flag and the CCCD write; the outcome
            // arrives in onDescriptorWrite. Without a CCCD no descriptor write happens, so
            // connectTimeout fires later.
            g.setCharacteristicNotification(dataChar, true);
            BluetoothGattDescriptor cccd = dataChar.getDescriptor(CCCD_UUID);
            if (cccd != null) {
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(cccd);
            } else {
                Log.w(LOG_TAG, "CCCD not found — notifications may not flow");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g,
                BluetoothGattDescriptor d, int status) {
            // Only a CCCD write clears connecting and the timeout, and only when it succeeds. The
            // settings read, time sync and ping are queued in that order and run one at a time.
            if (CCCD_UUID.equals(d.getUuid())) {
                subscribed = (status == BluetoothGatt.GATT_SUCCESS);
                if (subscribed) {
                    connecting = false;
                    handler.removeCallbacks(connectTimeout);
                }
                Log.i(LOG_TAG, "Subscribed to DARS drone data (CCCD status " + status + ")");
                readData();
                sendTime();
                sendPing();
                handler.removeCallbacks(rssiPoller);
                handler.postDelayed(rssiPoller, 1500L);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g,
                BluetoothGattCharacteristic ch, byte[] value) {
            if (DATA_CHARACTERISTIC_UUID.equals(ch.getUuid()) && value != null
                    && value.length >= MIN_FRAME_LENGTH) {
                handleSensorData(value);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g,
                BluetoothGattCharacteristic ch, int status) {
            if (SETTINGS_CHARACTERISTIC_UUID.equals(ch.getUuid())
                    && status == BluetoothGatt.GATT_SUCCESS) {
                parseSettings(ch.getValue());
            }
            onCommandDone();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssiValue, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) rssi = rssiValue;
            onCommandDone();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g,
                BluetoothGattCharacteristic ch) {
            if (DATA_CHARACTERISTIC_UUID.equals(ch.getUuid())) {
                byte[] value = ch.getValue();
                if (value != null && value.length >= MIN_FRAME_LENGTH) handleSensorData(value);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g,
                BluetoothGattCharacteristic ch, byte[] value, int status) {
            if (SETTINGS_CHARACTERISTIC_UUID.equals(ch.getUuid())
                    && status == BluetoothGatt.GATT_SUCCESS) {
                parseSettings(value);
            }
            onCommandDone();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g,
                BluetoothGattCharacteristic ch, int status) {
            Log.i(LOG_TAG, "command write complete (status " + status + ")");
            onCommandDone();
        }

    };

    /**
     * Frame layout: bytes 0 to 5 are the sender address, byte 6 a signed RSSI, byte 7 the message
     * type, bytes 8 to 32 the payload, and byte 33, if present, a channel. The sink gets a 26-byte
     * frame: the type byte followed by the payload.
     */
    private void handleSensorData(byte[] record) {
        byte[] mac = new byte[6];
        System.arraycopy(record, 0, mac, 0, 6);
        byte senderRssi = record[6];
        int messageType = record[7] & 0xFF;
        byte[] payload = new byte[DEFAULT_MTU_PAYLOAD - 7];
        System.arraycopy(record, 8, payload, 0, payload.length);
        int channel = record.length >= MIN_FRAME_LENGTH + 1 ? (record[33] & 0xFF) : -1;
        // The six bytes become 12 hex digits once colons are removed; 01:02:03:04:05:06 gives
        // 0x010203040506, which fits in a long.
        String identity = String.format(Locale.US, "%02X:%02X:%02X:%02X:%02X:%02X",
                mac[0] & 0xFF, mac[1] & 0xFF, mac[2] & 0xFF,
                mac[3] & 0xFF, mac[4] & 0xFF, mac[5] & 0xFF);
        long sender;
        try {
            sender = Long.parseLong(identity.replace(":", ""), 16);
        } catch (NumberFormatException e) {
            return;
        }
        // The receive time is taken here, before the post to the main thread adds any delay.
        long receivedAt = android.os.SystemClock.elapsedRealtimeNanos();
        // With no byte 33 the source is "DARS-GATT", channel 0 gives "", channels 1 to 14 give
        // "DARS-W24" and higher ones "DARS-W5".
        String source = channel < 0 ? "DARS-GATT"
                        : channel == 0 ? ""
                        : channel <= 0x0E ? "DARS-W24" : "DARS-W5";
        byte[] frame = new byte[payload.length + 1];
        frame[0] = (byte) messageType;
        System.arraycopy(payload, 0, frame, 1, payload.length);
        IdentityFieldBuilder fields = new IdentityFieldBuilder();
        handler.post(() -> telemetrySink.onScanResult(frame, identity, sender,
                senderRssi, receivedAt, fields, source));
    }

    /**
     * Each field is read only if enough bytes arrived; a missing field defaults to 0, or -1 for
     * rawCode. Multi-byte values are little-endian, so d[7]=0x34, d[8]=0x12 gives deviceCode
     * 0x1234. Reads shorter than two bytes are ignored and the previous snapshot stays in place.
     */
    private void parseSettings(byte[] d) {
        if (d == null || d.length < 2) return;
        boolean audio = (d[0] & 0xFF) != 0;
        int mode = d[1] & 0xFF;
        int channel = d.length > 2 ? (d[2] & 0xFF) : 0;
        int slot = d.length > 3 ? (d[3] & 0xFF) : 0;
        int bandwidthCode = d.length > 4 ? (d[4] & 0xFF) : 0;
        int flagsA = d.length > 5 ? (d[5] & 0xFF) : 0;
        int flagsB = d.length > 6 ? (d[6] & 0xFF) : 0;
        int deviceCode = d.length > 8 ? ((d[7] & 0xFF) | ((d[8] & 0xFF) << 8)) : 0;
        long sampleRate = d.length > 12
                ? (((long)(d[9]&0xFF))|((long)(d[10]&0xFF)<<8)
                   |((long)(d[11]&0xFF)<<16)|((long)(d[12]&0xFF)<<24))
                : 0L;
        int rawCode = d.length >= 15 ? ((d[13]&0xFF)|((d[14]&0xFF)<<8)) : -1;
        // Reads byte 2, the same byte as channel. A 7-byte read with byte 2 = 0x05 gives
        // fullFeatured true, capabilities 0 and no remote fields.
        boolean fullFeatured = d.length >= 7 && (d[2] & 0xFF) != 0xFF;
        int capabilities = d.length >= 122 ? (d[121] & 0xFF) : 0;
        int remoteSensorId = -1;
        boolean remoteFlag = false;
        String modelName = "";
        int remoteCode = -1;
        int remoteRssi = -1;
        int boardFlags = 0;
        if (!fullFeatured) {
            if ((capabilities & 0x40) != 0 && d.length >= 125) {
                remoteCode = (d[122] & 0xFF) | ((d[123] & 0xFF) << 8);
                int raw = d[124] & 0xFF;
                // The raw byte is capped at 100; this value becomes the snapshot's signalSlot.
                remoteRssi = Math.min(100, raw);
            }
            if (d.length >= 126) boardFlags = d[125] & 0xFF;
        } else {
            if (d.length >= 126) {
                remoteSensorId = (d[122] & 0xFF) | ((d[123] & 0xFF) << 8);
                remoteFlag = d[124] != 0;
                // The length byte is clamped to the bytes actually present. If it says 20 but only
                // 10 bytes follow index 125, 10 bytes are decoded.
                int modelNameLength = Math.max(0, Math.min(d[125] & 0xFF, d.length - 126));
                modelName = new String(d, 126, modelNameLength, java.nio.charset.StandardCharsets.UTF_8);
            }
        }
        settings = new DeviceSettings(audio, mode, channel, slot, bandwidthCode, flagsA, flagsB, deviceCode, sampleRate, rawCode,
                fullFeatured, capabilities, remoteSensorId, remoteFlag, modelName,
                remoteCode, remoteRssi, boardFlags);
        // Any pending refresh is removed first, so each read leaves at most one scheduled refresh.
        handler.removeCallbacks(settingsRefresher);
        if (settings.isFullFeatured() && linkUp) {
            handler.postDelayed(settingsRefresher, SETTINGS_REFRESH_MS);
        }
        Log.i(LOG_TAG, "Device settings: mode=" + settings.getModeName()
                + " audio=" + audio + " fullFeatured=" + fullFeatured + " caps=" + capabilities);
    }

    public boolean setAudioEnabled(boolean enabled) {
        return sendOpcode(CMD_AUDIO_MODE_FLAG, (byte) (enabled ? 1 : 0));
    }

    /**
     * Sends opcode 0x03 with a 0 or 1 argument.
     */
    public boolean setFeatureThree(boolean enabled) {
        return sendOpcode(CMD_MODE_SELECT, (byte) (enabled ? 1 : 0));
    }

    /**
     * Sends opcode 0x02 (CMD_CHANNEL) with the given byte.
     */
    public boolean setModeSelect(byte targetMode) {
        return sendOpcode(CMD_CHANNEL, targetMode);
    }

    public boolean setFeatureTwentyTwo(boolean on) {
        return sendOpcode(CMD_OPCODE_22, (byte) (on ? 1 : 0));
    }

    public static boolean isEverConnected(Context c) {
        return PluginPrefs.resolveMapContext(c)
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(PREF_EVER_CONNECTED, false);
    }

    /**
     * Matches either the 0xFFF1 service UUID in the advertisement or a name starting with "DARS";
     * results with no scan record never match.
     */
    private static boolean isDarsDevice(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        if (record == null) return false;
        List<ParcelUuid> serviceUuids = record.getServiceUuids();
        if (serviceUuids != null) {
            for (ParcelUuid u : serviceUuids) {
                if (DATA_SERVICE_UUID.equals(u.getUuid())) return true;
            }
        }
        String name = record.getDeviceName();
        return name != null && name.startsWith("DARS");
    }

    /**
     * Writes only when the flag is still false. apply() saves in the background, and any exception
     * is ignored so a connect callback is never interrupted.
     */
    public static void markEverConnected(Context c) {
        try {
            SharedPreferences p = PluginPrefs.resolveMapContext(c)
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (!p.getBoolean(PREF_EVER_CONNECTED, false)) {
                p.edit().putBoolean(PREF_EVER_CONNECTED, true).apply();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Posted so it runs on the main thread after the callback returns. Each started command must
     * lead to exactly one call, or the queue stays blocked until clearCommandQueue.
     */
    final void onCommandDone() {
        handler.post(() -> {
            commandBusy = false;
            runNextCommand();
        });
    }

    /**
     * Starts the command at once if the queue is idle; otherwise it waits for onCommandDone.
     */
    final void enqueueCommand(Runnable command) {
        handler.post(() -> {
            commandQueue.add(command);
            if (!commandBusy) runNextCommand();
        });
    }

    /**
     * Calls the non-public refresh method by reflection to drop cached services before discovery;
     * if it is missing or fails, the error is only logged.
     */
    private void refreshGattCache(BluetoothGatt g) {
        try {
            java.lang.reflect.Method refresh = g.getClass().getMethod("refresh");
            Log.i(LOG_TAG, "GATT cache refresh -> " + refresh.invoke(g));
        } catch (Exception e) {
            Log.w(LOG_TAG, "GATT refresh unavailable: " + e.getMessage());
        }
    }

    /**
     * If a command throws, busy is cleared and the next command runs, so one failing command does
     * not stop the queue.
     */
    private void runNextCommand() {
        if (commandBusy) return;
        Runnable next = commandQueue.poll();
        if (next == null) return;
        commandBusy = true;
        try {
            next.run();
        } catch (Exception e) {
            commandBusy = false;
            runNextCommand();
        }
    }

    /**
     * The new object becomes the static instance as soon as it is built, before startScanning.
     */
    public AdvertSettings(Context context, ScanResultSink sink) {
        this.context = PluginPrefs.resolveMapContext(context);
        this.telemetrySink = sink;
        AdvertSettings.instance = this;
    }

    /**
     * Queues a read of the settings characteristic; the result arrives through
     * onCharacteristicRead and parseSettings.
     */
    public boolean readData() {
        if (gatt == null || settingsCharacteristic == null || !linkUp) return false;
        enqueueCommand(() -> {
            BluetoothGatt g = gatt;
            BluetoothGattCharacteristic ch = settingsCharacteristic;
            boolean started = false;
            if (g != null && ch != null) {
                try {
                    started = g.readCharacteristic(ch);
                } catch (Exception e) {
                    Log.w(LOG_TAG, "readCharacteristic failed: " + e.getMessage());
                }
            }
            if (!started) onCommandDone();
        });
        return true;
    }

    /**
     * Clamped to 0 to 5760 and sent little-endian: 6000 becomes 5760 and is sent as 0x80 0x16; -5
     * becomes 0.
     */
    public boolean setTxPower(int dbm) {
        int clamped = Math.max(0, Math.min(MAX_POWER_LIMIT, dbm));
        return sendRaw(new byte[]{CMD_POWER_SET, (byte) (clamped & 0xFF),
                (byte) ((clamped >> 8) & 0xFF)});
    }

    public boolean setFeatureNineteen(boolean on) {
        return sendOpcode(CMD_DEVICE_FLAG_SET, (byte) (on ? 1 : 0));
    }

    public boolean requestStatus() {
        return sendOpcode(CMD_FLAG_CLEAR, (byte) 0);
    }

    public boolean sendOpcode(byte opcode, byte arg) {
        return sendRaw(new byte[]{opcode, arg});
    }

    public boolean sendOpcodeWithPayload(byte opcode, byte[] payload) {
        byte[] full = new byte[1 + payload.length];
        full[0] = opcode;
        System.arraycopy(payload, 0, full, 1, payload.length);
        return sendRaw(full);
    }

    /**
     * Layout: opcode, phrase length, up to 32 phrase bytes, then the 16 key bytes; a 5-byte phrase
     * gives a 23-byte command. phrase must be non-null, and truncation can split a multi-byte
     * UTF-8 character.
     */
    public boolean setDeviceKey(String phrase, byte[] key16) {
        if (key16 == null || key16.length != 16) return false;
        byte[] raw = phrase.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        int len = Math.min(raw.length, 32);
        byte[] cmd = new byte[2 + len + 16];
        cmd[0] = CMD_TEXT_TX;
        cmd[1] = (byte) len;
        System.arraycopy(raw, 0, cmd, 2, len);
        System.arraycopy(key16, 0, cmd, 2 + len, 16);
        return sendRaw(cmd);
    }

    /**
     * Text is cut to 150 UTF-8 bytes; empty text is not sent and returns false.
     */
    public boolean sendText(String text) {
        byte[] raw = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        int len = Math.min(raw.length, 150);
        if (len <= 0) return false;
        byte[] cmd = new byte[2 + len];
        cmd[0] = CMD_CHAT_TEXT;
        cmd[1] = (byte) len;
        System.arraycopy(raw, 0, cmd, 2, len);
        return sendRaw(cmd);
    }

    /**
     * Converts MHz to whole Hz and accepts only 150 to 960 MHz. 868.1 becomes 868100000 =
     * 0x33BE27A0 and is sent as A0 27 BE 33.
     */
    public boolean setFrequency(double megahertz) {
        long hz = Math.round(megahertz * 1_000_000.0);
        if (hz < MIN_FREQUENCY_MHZ * 1_000_000L || hz > 960L * 1_000_000L) return false;
        return sendOpcodeWithPayload(CMD_FREQUENCY,
                new byte[]{(byte) hz, (byte) (hz >> 8), (byte) (hz >> 16), (byte) (hz >> 24)});
    }

    /**
     * Colons are removed and whitespace trimmed, then the name is cut to 20 bytes. A null or empty
     * name still sends a zero-length name.
     */
    public boolean setDeviceName(String name) {
        String n = name != null ? name.replace(":", "").trim() : "";
        byte[] raw = n.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        int len = Math.min(raw.length, 20);
        byte[] cmd = new byte[2 + len];
        cmd[0] = CMD_DEVICE_NAME;
        cmd[1] = (byte) len;
        System.arraycopy(raw, 0, cmd, 2, len);
        return sendRaw(cmd);
    }

    /**
     * Only the low 16 bits of channel are sent, little-endian.
     */
    public boolean setSyncPriority(int channel) {
        return sendOpcodeWithPayload(CMD_SYNC_PRIORITY, new byte[]{(byte) (channel & 0xFF), (byte) ((channel >> 8) & 0xFF)});
    }

    /**
     * Sends opcode 0x08 with the low 16 bits of count, little-endian.
     */
    public boolean setPingCount(int count) {
        return sendOpcodeWithPayload(CMD_STATUS_REQUEST, new byte[]{(byte) (count & 0xFF), (byte) ((count >> 8) & 0xFF)});
    }

    /**
     * Local time as six bytes: two-digit year, month, day, hour, minute, second. Calendar.MONTH
     * counts from 0, so March is sent as 3.
     */
    public boolean sendTime() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        byte[] body = {
            (byte) (c.get(java.util.Calendar.YEAR) % 100),
            (byte) (c.get(java.util.Calendar.MONTH) + 1),
            (byte)  c.get(java.util.Calendar.DAY_OF_MONTH),
            (byte)  c.get(java.util.Calendar.HOUR_OF_DAY),
            (byte)  c.get(java.util.Calendar.MINUTE),
            (byte)  c.get(java.util.Calendar.SECOND)
        };
        return sendOpcodeWithPayload(CMD_TIME_SYNC, body);
    }

    /**
     * Unix time in seconds, lowest 32 bits, little-endian.
     */
    public boolean sendPing() {
        long ping = System.currentTimeMillis() / 1000L;
        byte[] cmd = {CMD_PING_RELAY, (byte) ping, (byte) (ping >> 8), (byte) (ping >> 16), (byte) (ping >> 24)};
        return sendRaw(cmd);
    }

    public String getDeviceName() {
        return deviceName;
    }

    public DeviceSettings getSettings() {
        return settings;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * 0 means no link or no reading yet; otherwise -65 dBm gives 4 and -90 dBm gives 1.
     */
    public int getSignalLevel() {
        if (!linkUp || rssi == 0) return 0;
        if (rssi >= -60) return 5;
        if (rssi >= -70) return 4;
        if (rssi >= -78) return 3;
        if (rssi >= -88) return 2;
        return 1;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public boolean isLinkUp() {
        return linkUp;
    }

    /**
     * Repeated calls while scanning do nothing; the call also re-registers this object as the
     * static instance.
     */
    public void startScanning() {
        if (scanEnabled) return;
        scanEnabled = true;
        instance = this;
        startScan();
    }

    /**
     * Cancels the timers and the queue, drops any link and stops scanning; scheduleRescan then
     * does nothing because scanEnabled is false.
     */
    public void stopScanning() {
        scanEnabled = false;
        handler.removeCallbacks(connectTimeout);
        connecting = false;
        subscribed = false;
        linkUp = false;
        handler.removeCallbacks(rssiPoller);
        handler.removeCallbacks(settingsRefresher);
        clearCommandQueue();
        rssi = 0;
        settings = null;
        stopScan();
        disconnectGatt();
        if (instance == this) instance = null;
    }

    public boolean requestPing() {
        return sendOpcode(CMD_PING_RELAY, (byte) 0x01);
    }

    /**
     * Skipped while subscribed or while a connection attempt is in progress.
     * removeCallbacksAndMessages(null) drops everything pending on the handler, including queued
     * commands, pollers, timeouts and delayed rescans.
     */
    public void restartScan() {
        if (!scanEnabled || subscribed) return;
        synchronized (this) { if (connecting) return; }
        stopScan();
        handler.removeCallbacksAndMessages(null);
        startScan();
    }
}
