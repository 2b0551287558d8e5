/*
 * Finds a supported USB serial device, gets permission for it, opens it as a serial port and lets
 * callers read from it. start() registers a broadcast receiver and then scans. The scan either
 * opens the first device the prober recognizes or asks the system for permission, and the answer
 * comes back through the receiver to openPort(). The open port is held in serialPort, which
 * openPort, closePort, read and isConnected all share. Attach broadcasts trigger a rescan and
 * detach broadcasts close the port, so start() must run before any events are handled, and stop()
 * undoes it.
 */
package talvator.dars;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Manages the USB serial connection to the DARS hardware device.
 * {@link #start()} registers for USB permission and attach/detach broadcasts
 * and scans for a supported device; attaching a device triggers a new scan.
 */
public class UsbConnectionManager {

    private static final String LOG_TAG = "UsbConnectionManager";
    /**
     * Action for the permission-result broadcast; the same string goes on the permission
     * PendingIntent and into the receiver's filter, so the answer is delivered to usbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.galdetix.android.droneid.USB_PERMISSION";

    /** Extra VID/PID added to the default probe table, handled by the CDC-ACM driver. */
    private static final int VENDOR_ID  = 0x303A;   // 12346
    private static final int PRODUCT_ID = 0x1001;   // 4097
    /**
     * Line settings applied in openPort: 115200 baud, 8 data bits, 1 stop bit, no parity.
     */
    private static final int BAUD_RATE  = 115200;

    /**
     * onPortOpened fires only after serialPort has been set, and onPortClosed fires only after it
     * has been cleared.
     */
    public interface ConnectionListener {
        void onPortOpened();
        void onPortClosed();
    }

    private final Context context;
    private final UsbManager usbManager;
    /** Prober built from the default probe table plus the extra VID/PID on CDC-ACM. */
    private final UsbSerialProber serialProber;
    private final ConnectionListener listener;

    /**
     * The current open port, or null when disconnected; isConnected() and read() both depend on
     * whether it is non-null.
     */
    private UsbSerialPort serialPort;
    private volatile boolean running = false;

    public UsbConnectionManager(Context context, ConnectionListener listener) {
        // All system services, receiver registrations and PendingIntents below use the resolved
        // context, not the one passed in.
        this.context  = PluginPrefs.resolveMapContext(context);
        this.listener = listener;
        this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);

        ProbeTable probeTable = UsbSerialProber.getDefaultProbeTable();
        // Adding to the default table keeps the devices it already matches and also matches the
        // extra VID/PID pair to the CDC-ACM driver.
        probeTable.addProduct(VENDOR_ID, PRODUCT_ID, CdcAcmSerialDriver.class);
        this.serialProber = new UsbSerialProber(probeTable);
    }

    /** Lifecycle start — registers receivers and scans for a device. */
    public void start() {
        running = true;

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // RECEIVER_NOT_EXPORTED limits delivery to system broadcasts and this app's own; the
        // permission intent is addressed to this package by setPackage in scanDevices.
        ContextCompat.registerReceiver(context, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Scanning right after registering catches a device that was plugged in before start(),
        // because no attach broadcast will arrive for it.
        scanDevices();
    }

    /** Lifecycle stop — closes port and unregisters receivers. */
    public void stop() {
        running = false;
        closePort();
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example when stop() runs without a prior start() or runs twice.
            context.unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException ignored) {
            // Not registered
        }
    }

    private void closePort() {
        // The field is cleared before close() so read() and isConnected() see the port as gone
        // even if close throws. A second call finds null and does nothing, so onPortClosed fires
        // once per opened port.
        UsbSerialPort port = serialPort;
        serialPort = null;
        if (port != null) {
            try {
                port.close();
            } catch (IOException e) {
                // Ignore
            }
            Log.i(LOG_TAG, "USB serial port closed");
            if (listener != null) listener.onPortClosed();
        }
    }

    /** Returns true if USB permission is already held for a device the prober recognizes. */
    private boolean hasPermittedDevice() {
        // Any exception from probing is swallowed, and the method then reports that no permitted
        // device exists.
        try {
            List<UsbSerialDriver> drivers = serialProber.findAllDrivers(usbManager);
            for (UsbSerialDriver driver : drivers) {
                if (usbManager.hasPermission(driver.getDevice())) return true;
            }
        } catch (Exception e) {
            // Ignore
        }
        return false;
    }

    private void openPort(UsbDevice device) {
        // A port already open stays in use, so a device attached meanwhile opens nothing.
        if (serialPort != null) return;
        // Drivers are probed again and matched by device ID because the UsbDevice from a broadcast
        // carries no driver; if nothing matches, the loop falls through to the not-found log.
        List<UsbSerialDriver> drivers = serialProber.findAllDrivers(usbManager);
        for (UsbSerialDriver driver : drivers) {
            if (driver.getDevice().getDeviceId() == device.getDeviceId()) {
                // openDevice returns null when permission is not held; nothing is opened and the
                // listener is not called.
                UsbDeviceConnection connection = usbManager.openDevice(device);
                if (connection == null) {
                    Log.e(LOG_TAG, "Could not open USB connection — check permissions");
                    return;
                }

                try {
                    // Only the driver's first port is used.
                    UsbSerialPort port = driver.getPorts().get(0);
                    port.open(connection);
                    // setParameters may fail on some ESP32 boards; continue with default settings.
                    try {
                        port.setParameters(BAUD_RATE, 8, 1, UsbSerialPort.PARITY_NONE);
                    } catch (IOException e) {
                        Log.w(LOG_TAG, "setParameters failed (expected for ESP32, ignoring): " + e.getMessage());
                    }

                    // Assert DTR/RTS where the driver supports it.
                    try {
                        port.setDTR(true);
                        port.setRTS(true);
                        Log.d(LOG_TAG, "DTR/RTS asserted");
                    } catch (IOException e) {
                        Log.d(LOG_TAG, "DTR/RTS not supported (ignoring): " + e.getMessage());
                    }
                    // serialPort is assigned only after open() succeeds, so an IOException from
                    // open() leaves isConnected() false and onPortOpened uncalled.
                    serialPort = port;
                    Log.i(LOG_TAG, "USB serial port opened: " + device.getDeviceName());
                    if (listener != null) listener.onPortOpened();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Failed to open USB serial port: " + e.getMessage());
                }
                return;
            }
        }
        Log.e(LOG_TAG, "openDevice: driver not found for device " + device.getDeviceId());
    }

    /**
     * Scan: logs every device attached to the host, then picks the first
     * device recognized by the prober and opens it or requests permission.
     */
    private void scanDevices() {
        // getSystemService can return null on hardware without USB host support, and the scan is
        // then skipped.
        if (usbManager == null) return;

        Map<String, UsbDevice> all = usbManager.getDeviceList();
        if (all.isEmpty()) {
            Log.d(LOG_TAG, "No USB devices attached to host");
        } else {
            for (UsbDevice d : all.values()) {
                Log.d(LOG_TAG, "USB device present: " + d.getDeviceName()
                    + " VID=" + String.format("0x%04X", d.getVendorId())
                    + " PID=" + String.format("0x%04X", d.getProductId())
                    + " class=" + d.getDeviceClass()
                    + " [" + d.getManufacturerName() + " / " + d.getProductName() + "]");
            }
        }

        // Filtered scan using the custom prober
        List<UsbSerialDriver> drivers = serialProber.findAllDrivers(usbManager);
        if (drivers.isEmpty()) {
            Log.d(LOG_TAG, "No supported USB serial devices found by prober");
            return;
        }

        // When several supported devices are attached, only the first one the prober returns is
        // considered.
        UsbSerialDriver driver = drivers.get(0);
        UsbDevice device = driver.getDevice();
        Log.d(LOG_TAG, "Found DARS USB device: " + device.getDeviceName()
            + " VID=" + String.format("0x%04X", device.getVendorId())
            + " PID=" + String.format("0x%04X", device.getProductId()));

        if (usbManager.hasPermission(device)) {
            openPort(device);
        } else {
            // Request permission; the PendingIntent is mutable on Android 12+.
            Intent intent = new Intent(ACTION_USB_PERMISSION)
                .setPackage(context.getPackageName());
            int flags = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Mutability lets the system add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to the
                // returned intent; from API 31 a mutability flag must be given.
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags);
            Log.d(LOG_TAG, "Requesting USB permission for " + device.getDeviceName());
            // The user's answer arrives later as an ACTION_USB_PERMISSION broadcast, and
            // usbReceiver opens the port if permission is granted.
            usbManager.requestPermission(device, pendingIntent);
        }
    }

    /**
     * Read pending data from the USB serial port.
     *
     * @return the port's read result, or -1 if the port is closed or the read failed
     */
    public int read(byte[] buffer, int timeoutMs) {
        // A local copy is used so that a closePort between the null check and the read cannot null
        // the reference being used.
        UsbSerialPort port = serialPort;
        if (port == null) return -1;
        try {
            // Whatever port.read returns is passed back unchanged; only an IOException becomes -1.
            return port.read(buffer, timeoutMs);
        } catch (IOException e) {
            Log.w(LOG_TAG, "Read error: " + e.getMessage());
            // A read error is treated as a lost device: the port is closed, the listener gets
            // onPortClosed, and later reads return -1 at once.
            closePort();
            return -1;
        }
    }

    public boolean isConnected() {
        return serialPort != null;
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {
                // EXTRA_DEVICE may be absent; a null device skips opening even when permission is
                // granted.
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

                if (granted && device != null) {
                    Log.d(LOG_TAG, "USB permission granted for " + device.getDeviceName());
                    openPort(device);
                } else if (!granted && usbManager != null && hasPermittedDevice()) {
                    Log.d(LOG_TAG, "USB permission result without extras — permission is held, connecting");
                    scanDevices();
                } else {
                    Log.w(LOG_TAG, "USB permission denied");
                }

            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {
                    Log.d(LOG_TAG, "USB device detached: " + device.getDeviceName());
                    // Any detach closes the current port, whether or not the detached device is
                    // the one that was opened.
                    closePort();
                }

            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                Log.d(LOG_TAG, "USB device attached — scanning for DARS device");
                // Rescans from scratch, which opens the first recognized device or asks for its
                // permission.
                scanDevices();
            }
        }
    };
}
