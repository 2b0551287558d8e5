/*
 * Reads bytes from a USB connection on a background daemon thread, feeds them to a frame parser,
 * and turns each decoded frame into a scan result that is posted to the main thread.
 * UsbConnectionManager drives the lifecycle: startScanning() opens the port, onPortOpened() launches
 * the read loop, and onPortClosed() or stopScanning() ends it. The loop runs only while the running
 * flag is set and the port reports that it is connected.
 */
package talvator.dars;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.Locale;

public class UsbDarsScanner implements UsbConnectionManager.ConnectionListener {
    private static final String TAG = "UsbScanner";
    private static final String SOURCE_TAG = "USB/DARS";
    private static final int READ_BUFFER_SIZE = 512;
    private static final int READ_TIMEOUT_MS = 50;
    /**
     * This flag is shared by all instances and read through isConnected(). It follows the latest
     * connect, disconnect or stop of any scanner, while deviceConnected tracks this instance only.
     */
    private static volatile boolean connected = false;
    private final FrameParser frameParser;
    private Thread readThread;
    private final ScanResultSink listener;
    private final UsbConnectionManager usbPort;
    private volatile boolean running = false;
    private volatile boolean deviceConnected = false;
    /**
     * Makes sure markEverConnected is called only on the first decoded frame, once per scanner
     * instance.
     */
    private volatile boolean firstFrameSeen = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;

    private void handleFrame(byte[] frame, int rssi, int messageType, byte[] payload) {
        // The first six frame bytes form the MAC. The & 255 mask stops negative bytes from
        // sign-extending, so 0xAB prints as AB and not as FFFFFFAB.
        String macFormatted = String.format(Locale.US, "%02X:%02X:%02X:%02X:%02X:%02X", frame[0] & 255, frame[1] & 255, frame[2] & 255, frame[3] & 255, frame[4] & 255, frame[5] & 255);
        // Example: 0A:1B:2C:3D:4E:5F becomes 0A1B2C3D4E5F, which is a 48-bit hex value and fits in
        // a long.
        String macHex = macFormatted.replace(":", "");
        long macValue;
        try {
            macValue = Long.parseLong(macHex, 16);
        } catch (NumberFormatException e) {
            Log.w(TAG, "Invalid MAC: " + macFormatted);
            return;
        }
        long timestampNs = SystemClock.elapsedRealtimeNanos();
        if (!this.firstFrameSeen) {
            this.firstFrameSeen = true;
            AdvertSettings.markEverConnected(this.context);
        }
        // Message type byte followed by the 25-byte message body
        byte[] parsed = new byte[26];
        parsed[0] = (byte) messageType;
        // The payload must hold at least 25 bytes, or arraycopy throws on the read thread.
        System.arraycopy(payload, 0, parsed, 1, 25);
        IdentityFieldBuilder idFields = new IdentityFieldBuilder();
        // The listener runs on the main looper, not on the read thread. Each call captures freshly
        // built values, so later frames cannot change them.
        this.mainHandler.post(() -> {
            this.listener.onScanResult(parsed, macFormatted, macValue, rssi, timestampNs, idFields, SOURCE_TAG);
        });
    }

    public UsbDarsScanner(Context context, ScanResultSink listener) {
        this.context = context;
        this.listener = listener;
        this.usbPort = new UsbConnectionManager(context, this);
        this.frameParser = new FrameParser(new FrameParser.Listener() {
            @Override
            public void onFrame(byte[] frame, int rssi, int messageType, byte[] payload) {
                UsbDarsScanner.this.handleFrame(frame, rssi, messageType, payload);
            }

            @Override
            public void onHeartbeat() {
                Log.d(TAG, "Heartbeat received from DARS device");
            }
        });
    }

    public static boolean isConnected() {
        return connected;
    }

    private void stopReadThread() {
        // The field is cleared before the wait, so a later start never sees the old thread. The
        // join waits at most 500 ms, and an InterruptedException during the join is ignored.
        Thread t = this.readThread;
        this.readThread = null;
        if (t != null && t.isAlive()) {
            t.interrupt();
            try {
                t.join(500L);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private void readLoop() {
        byte[] buf = new byte[READ_BUFFER_SIZE];
        Log.d(TAG, "Read loop started");
        long lastStatsTime = System.currentTimeMillis();
        long bytesInInterval = 0;
        int noDataLoops = 0;
        // Each read blocks for up to 50 ms.
        while (this.running && this.usbPort.isConnected()) {
            int n = this.usbPort.read(buf, READ_TIMEOUT_MS);
            if (n > 0) {
                bytesInInterval += n;
                // Only the first n bytes are fresh, so the parser is given the count and never
                // sees stale bytes left from earlier reads.
                this.frameParser.feed(buf, n);
                noDataLoops = 0;
            } else if (n < 0) {
                Log.w(TAG, "Read returned error (-1) — port may have closed");
                break;
            } else {
                noDataLoops++;
                // Counts consecutive empty reads. At 50 ms each, 100 reads is about 5 s. The test
                // is == 100, so the warning is logged once per silent stretch, and the count
                // resets when data arrives.
                if (noDataLoops == 100) {
                    Log.w(TAG, "USB rx: 5 s without data — ESP32 may be silent or bulkTransfer is returning error (-1 masked as 0).");
                }
            }
            long now = System.currentTimeMillis();
            // Every 5000 ms of wall-clock time the byte count is logged and then reset.
            if (now - lastStatsTime >= 5000) {
                Log.i(TAG, "USB rx stats: " + bytesInInterval + " bytes in last 5 s" + (bytesInInterval == 0 ? " — ESP32 silent (wrong mode or old firmware?)" : ""));
                lastStatsTime = now;
                bytesInInterval = 0;
            }
        }
        Log.d(TAG, "Read loop ended");
    }

    private void startReadThread() {
        // Stopping any existing thread first keeps a single reader feeding frameParser.
        stopReadThread();
        this.readThread = new Thread(this::readLoop, "UsbScanner-read");
        this.readThread.setDaemon(true);
        this.readThread.start();
    }

    @Override
    public void onPortClosed() {
        this.deviceConnected = false;
        connected = false;
        Log.i(TAG, "DARS USB device disconnected");
        stopReadThread();
    }

    @Override
    public void onPortOpened() {
        this.deviceConnected = true;
        connected = true;
        Log.i(TAG, "DARS USB device connected — starting read loop");
        startReadThread();
    }

    public boolean isDeviceConnected() {
        return this.deviceConnected;
    }

    public void startScanning() {
        // running must be true before the port starts, because the connection callback launches
        // readLoop, and readLoop exits at once while running is false.
        this.running = true;
        this.usbPort.start();
    }

    public void stopScanning() {
        // Clearing running first lets the loop exit at its next check even if the interrupt is
        // missed. deviceConnected is left unchanged here.
        this.running = false;
        connected = false;
        this.usbPort.stop();
        stopReadThread();
    }
}
