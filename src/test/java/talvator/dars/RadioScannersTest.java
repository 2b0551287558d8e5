/*
 * The radios feed the sink: a drone's BLE advertisement, Wi-Fi beacon element, Wi-Fi Aware
 * service info and the USB receiver's records (through FrameParser) each come out as an aircraft
 * in the ScanResultSink; the external scanner's GATT link subscribes, sends its commands, forwards
 * its frames and reconnects when resumed; a stopped scanner delivers nothing more.
 */
package talvator.dars;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiManager;
import android.net.wifi.aware.PeerHandle;
import android.net.wifi.aware.WifiAwareManager;
import android.os.Binder;

import org.robolectric.RuntimeEnvironment;

import com.hoho.android.usbserial.driver.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiAwareManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class RadioScannersTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The listener ignores its callbacks; the tests read results straight from the sink's aircraft
     * map, keyed by the sender's address as a long.
     */
    private final ScanResultSink sink = new ScanResultSink(new ScanResultSink.Listener() {
        @Override public void onAircraftUpdated(AircraftObject aircraft) {}
        @Override public void onAircraftDetected(AircraftObject aircraft) {}
    });

    /**
     * Bytes placed ahead of a Remote ID message in BLE service data: the application code 0x0D,
     * then message counter 7.
     */
    private static final byte[] BLE_HEAD = {0x0D, 7};
    /**
     * Head of the Wi-Fi vendor element: three OUI bytes, a type byte, then counter 7.
     */
    private static final byte[] WIFI_HEAD = {(byte) 0xFA, 0x0B, (byte) 0xBC, 0x0D, 7};

    /**
     * A message pack of Basic ID, Location and System, with the operator placed 0.001 degree north
     * of the drone.
     */
    private static byte[] dronePack(String serial, double lat, double lon) {
        return RidTestMessages.pack(RidTestMessages.basicId(serial),
                RidTestMessages.location(lat, lon), RidTestMessages.system(lat + 0.001, lon));
    }

    /**
     * Finds the aircraft by its numeric address, then checks the serial, the position to within
     * 1e-6 degree and the transport label.
     */
    private void assertAircraft(long mac, String serial, double lat, double lon, String transport) {
        AircraftObject a = sink.getAircraftMap().get(mac);
        assertNotNull("no aircraft for " + Long.toHexString(mac), a);
        assertEquals(serial, a.getIdentifier1().getUasId());
        assertEquals(lat, a.getLocation().getLatitude(), 1e-6);
        assertEquals(lon, a.getLocation().getLongitude(), 1e-6);
        assertEquals(transport, a.getConnection().transport);
    }

    /**
     * Turns the default adapter on in Robolectric so that the scanners see Bluetooth as enabled.
     */
    private BluetoothAdapter bluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /**
     * Parses the raw AD bytes into a scan record at -60 dBm, with a timestamp of 1,000,000 ns.
     */
    private static ScanResult advertisement(BluetoothDevice device, byte[] adStructures) {
        return new ScanResult(device, ScanRecord.parseFromBytes(adStructures), -60, 1_000_000L);
    }

    /** One AD structure of 16-bit service data: length, type 0x16, UUID little-endian, data. */
    private static byte[] serviceData(int uuid16, byte[] data) {
        // The length byte counts the type, the UUID and the data but not itself. For example, 27
        // data bytes give a 31-byte structure whose length byte is 30.
        byte[] ad = new byte[4 + data.length];
        ad[0] = (byte) (3 + data.length);
        ad[1] = 0x16;
        // The UUID goes low byte first, so 0xFFFA is written as FA then FF.
        ad[2] = (byte) uuid16;
        ad[3] = (byte) (uuid16 >> 8);
        System.arraycopy(data, 0, ad, 4, data.length);
        return ad;
    }

    @Test
    public void bleRemoteIdAdvertisementBecomesAnAircraft() {
        BluetoothAdapter adapter = bluetoothOn();
        // This address is expected back as the map key 0xAABBCCDDEE01L.
        BluetoothDevice drone = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        // The stand-in scanner hands the advertisements it holds to each scan that starts.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advertisement(drone,
                serviceData(0xFFFA, RidTestMessages.prefix(BLE_HEAD, dronePack("SN-BLE-0001", 47.3977, 8.5456)))));
        BleDarsScanner scanner = new BleDarsScanner(context, sink);
        scanner.startScanning();
        // Idles the main looper so that work the scanner posted there runs before the check.
        ShadowLooper.idleMainLooper();

        assertAircraft(0xAABBCCDDEE01L, "SN-BLE-0001", 47.3977, 8.5456, "BLE");
        scanner.stopScanning();
    }

    @Test
    public void bleDarsAdvertisementRestartsAndAStoppedScannerDeliversNothingMore() {
        BluetoothAdapter adapter = bluetoothOn();
        BluetoothDevice drone = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        // Service UUID 0xFFF9 with a lone Basic ID and no pack is expected under the transport
        // BLE/DARS rather than BLE.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advertisement(drone,
                serviceData(0xFFF9, RidTestMessages.prefix(BLE_HEAD, RidTestMessages.basicId("SN-BLE-0002")))));
        BleDarsScanner scanner = new BleDarsScanner(context, sink);
        scanner.startScanning();
        ShadowLooper.idleMainLooper();
        assertEquals("BLE/DARS", sink.getAircraftMap().get(0xAABBCCDDEE02L).getConnection().transport);

        // The map is emptied so that any delivery after the restart would show up.
        sink.getAircraftMap().clear();
        scanner.stopScanning();
        scanner.startScanning(); // as on Bluetooth back on: the advertisement is seen again
        scanner.stopScanning();  // before it is delivered
        ShadowLooper.idleMainLooper();

        assertTrue(sink.getAircraftMap().isEmpty());
        // Besides nothing being delivered, no scan callback may stay registered with the LE
        // scanner.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void wifiBeaconVendorElementBecomesAnAircraft() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        android.net.wifi.ScanResult beacon = new android.net.wifi.ScanResult();
        beacon.BSSID = "aa:bb:cc:dd:ee:03";
        beacon.level = -48;
        // Element ID 221 is the 802.11 vendor-specific element; its payload is the Wi-Fi head
        // followed by the drone pack.
        beacon.informationElements = new android.net.wifi.ScanResult.InformationElement[] {
                new android.net.wifi.ScanResult.InformationElement(221, 0,
                        RidTestMessages.prefix(WIFI_HEAD, dronePack("SN-WIFI-0003", -33.8568, 151.2153)))};
        shadowOf(wifi).setScanResults(Collections.singletonList(beacon));

        WifiBeaconScanner scanner = new WifiBeaconScanner(context, sink, null);
        scanner.startScanning();
        // Sending the scan-results broadcast prompts the scanner to read the results set on the
        // shadow WifiManager.
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        ShadowLooper.idleMainLooper();

        assertAircraft(0xAABBCCDDEE03L, "SN-WIFI-0003", -33.8568, 151.2153, "WiFi Beacon");
        scanner.stopScanning();
    }

    @Test
    public void wifiAwareServiceInfoBecomesAnAircraft() {
        // Wi-Fi Aware needs the system feature, an available manager, a session to attach to and a
        // subscribe session before the scanner can subscribe.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_AWARE, true);
        WifiAwareManager aware = (WifiAwareManager) context.getSystemService(Context.WIFI_AWARE_SERVICE);
        ShadowWifiAwareManager shadowAware = shadowOf(aware);
        shadowAware.setAvailable(true);
        shadowAware.setWifiAwareSession(ShadowWifiAwareManager.newWifiAwareSession(aware, new Binder(), 1));
        shadowAware.setDiscoverySessionToSubscribe(ShadowWifiAwareManager.newSubscribeDiscoverySession(aware, 1, 2));

        WifiNanScanner scanner = new WifiNanScanner(context, sink, null);
        scanner.startScanning();
        ShadowLooper.idleMainLooper();
        // The discovery callback is called directly, as the framework would call it; the service
        // info is a one-byte head of 7 followed by the pack.
        scanner.discoveryCallback.onServiceDiscovered(new PeerHandle(0x0102),
                RidTestMessages.prefix(new byte[] {7}, dronePack("SN-NAN-0004", 35.6586, 139.7454)), null);
        ShadowLooper.idleMainLooper();

        // Wi-Fi Aware carries no MAC here, so the aircraft is expected under the peer handle's id
        // 0x0102.
        assertAircraft(0x0102L, "SN-NAN-0004", 35.6586, 139.7454, "WiFi NaN");
        scanner.stopScanning();
    }

    /** A USB device attached to the host, with permission granted. */
    private UsbDevice attachUsb(String name, int vendorId, int productId) {
        // The vendor and product ids decide, in the tests below, whether a device is taken as the
        // receiver: 0x303A/0x1001 is the receiver, and the keyboard's ids are not.
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 2, 0, 0,
                "Espressif", "DARS", "1.0", new android.hardware.usb.UsbConfiguration[0], null,
                false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    @Test
    public void usbReceiverFramesBecomeAnAircraft() throws InterruptedException {
        UsbDevice receiver = attachUsb("/dev/bus/usb/001/006", 0x303A, 0x1001);
        byte[] mac = {(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, 0x05};
        // Queued reads for the receiver: a heartbeat, then two detection records from the same MAC
        // with id 6, first the Basic ID and then the Location, both at -70.
        StandInDevice.give(receiver.getDeviceName(), StandInDevice.heartbeat());
        StandInDevice.give(receiver.getDeviceName(), StandInDevice.detection(mac, 6, RidTestMessages.basicId("SN-USB-0005"), -70));
        StandInDevice.give(receiver.getDeviceName(), StandInDevice.detection(mac, 6, RidTestMessages.location(51.5007, -0.1246), -70));

        UsbDarsScanner scanner = new UsbDarsScanner(context, sink);
        scanner.startScanning();
        // Results are not complete when startScanning returns. The loop polls every 10 ms, up to
        // 200 times (about 2 s), until the aircraft exists and has a location.
        for (int i = 0; i < 200 && (sink.getAircraftMap().isEmpty()
                || sink.getAircraftMap().get(0xAABBCCDDEE05L).getLocation() == null); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        scanner.stopScanning();

        assertAircraft(0xAABBCCDDEE05L, "SN-USB-0005", 51.5007, -0.1246, "USB/DARS");
        assertEquals(-70, sink.getAircraftMap().get(0xAABBCCDDEE05L).getConnection().rssi);
    }

    @Test
    public void anotherUsbDeviceAttachedWhileConnectedLeavesTheOpenPortAlone() {
        // The receiver is attached before start, so start opens its port.
        attachUsb("/dev/bus/usb/001/007", 0x303A, 0x1001);
        List<String> events = new ArrayList<>();
        UsbConnectionManager usb = new UsbConnectionManager(context, new UsbConnectionManager.ConnectionListener() {
            @Override public void onPortOpened() { events.add("opened"); }
            @Override public void onPortClosed() { events.add("closed"); }
        });
        usb.start();
        // A second device with other ids is attached while the port is open; its attach broadcast
        // must neither close nor reopen the port.
        UsbDevice keyboard = attachUsb("/dev/bus/usb/001/008", 0x046D, 0xC31C);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, keyboard));
        ShadowLooper.idleMainLooper();
        usb.stop();

        // Exactly one open and one close are expected, and the close comes from stop().
        assertEquals(Arrays.asList("opened", "closed"), events);
    }

    @Test
    public void frameParserReassemblesRecordsAcrossReadsAndSkipsNoise() {
        List<String> seen = new ArrayList<>();
        FrameParser parser = new FrameParser(new FrameParser.Listener() {
            @Override public void onFrame(byte[] frame, int rssi, int id, byte[] payload) {
                // Logs the first and sixth frame bytes, which the assertion expects to be the
                // MAC's first and last bytes, 0A and 0F.
                seen.add(String.format("%02X%02X rssi=%d id=%d payload=%s", frame[0], frame[5], rssi, id,
                        Arrays.equals(payload, RidTestMessages.location(1, 2))));
            }
            @Override public void onHeartbeat() { seen.add("heartbeat"); }
        });
        byte[] mac = {0x0A, 1, 2, 3, 4, 0x0F};
        byte[] frame = StandInDevice.detection(mac, 1, RidTestMessages.location(1, 2), -90);
        // The stream is three noise bytes, then a heartbeat, then the detection record.
        byte[] stream = RidTestMessages.prefix(new byte[] {0x55, (byte) 0xAA, 0x13},
                RidTestMessages.prefix(StandInDevice.heartbeat(), frame));
        // Five bytes are fed at a time, so records straddle feeds. Each chunk sits in a 64-byte
        // buffer, and only the given length may be read.
        for (int i = 0; i < stream.length; i += 5) {
            byte[] chunk = Arrays.copyOfRange(stream, i, Math.min(stream.length, i + 5));
            parser.feed(Arrays.copyOf(chunk, 64), chunk.length);
        }

        // The noise yields no event: the heartbeat comes first, then the single frame with rssi
        // -90, id 1 and an intact payload.
        assertEquals(Arrays.asList("heartbeat", "0A0F rssi=-90 id=1 payload=true"), seen);
    }

    /**
     * Expands a 16-bit UUID onto the Bluetooth base UUID.
     */
    private static UUID uuid16(int u) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", u));
    }

    @Test
    public void gattLinkSubscribesSendsItsCommandsAndForwardsFrames() {
        BluetoothAdapter adapter = bluetoothOn();
        BluetoothDevice external = adapter.getRemoteDevice("11:22:33:44:55:66");
        // The advertisement holds only a complete-local-name AD structure (length 7, type 0x09)
        // that reads DARS-1; after a scan, scanner.gatt is expected to be set.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                advertisement(external, new byte[] {7, 0x09, 'D', 'A', 'R', 'S', '-', '1'}));
        AdvertSettings scanner = new AdvertSettings(context, sink);
        scanner.startScanning();
        ShadowLooper.idleMainLooper();
        BluetoothGatt gatt = scanner.gatt;
        assertNotNull(gatt);

        // The GATT layout the scanner looks for is service FFF1 with a notifying data
        // characteristic FFF2. FFF2 carries a client configuration descriptor 0x2902. A readable
        // and writable settings characteristic FFF3 holds two zero bytes.
        BluetoothGattService service = new BluetoothGattService(uuid16(0xFFF1), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(uuid16(0xFFF2),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        data.addDescriptor(new BluetoothGattDescriptor(uuid16(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic settings = new BluetoothGattCharacteristic(uuid16(0xFFF3),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        settings.setValue(new byte[] {0, 0});
        service.addCharacteristic(data);
        service.addCharacteristic(settings);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        // The connection is reported through the callback the scanner registered; the idle then
        // lets discovery, subscription and the queued commands run.
        shadowGatt.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED);
        ShadowLooper.idleMainLooper();

        assertTrue(scanner.isSubscribed());
        // readData, sendTime and sendPing ran in turn; the ping went last: opcode, then seconds.
        byte[] ping = shadowGatt.getLatestWrittenBytes();
        assertEquals(AdvertSettings.CMD_PING_RELAY, ping[0]);
        assertEquals(5, ping.length);
        // The frequency command is the opcode followed by four bytes derived from 868.1.
        assertTrue(scanner.setFrequency(868.1));
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new byte[] {AdvertSettings.CMD_FREQUENCY, (byte) 0xA0, 0x27, (byte) 0xBE, 0x33},
                shadowGatt.getLatestWrittenBytes());

        byte[] mac = {(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, 0x06};
        for (byte[] m : new byte[][] {RidTestMessages.basicId("SN-GATT-0006"), RidTestMessages.location(40.6892, -74.0445)}) {
            // Each notification carries bytes 3 through 36 of a USB detection record, which is the
            // record without its first three bytes.
            shadowGatt.getGattCallback().onCharacteristicChanged(gatt, data,
                    Arrays.copyOfRange(StandInDevice.detection(mac, 3, m, -65), 3, 37));
        }
        ShadowLooper.idleMainLooper();
        assertAircraft(0xAABBCCDDEE06L, "SN-GATT-0006", 40.6892, -74.0445, "DARS-W24");
        // The same record from the USB receiver reads the same RSSI.
        int[] usbRssi = new int[1];
        byte[] record = StandInDevice.detection(mac, 3, RidTestMessages.location(40.6892, -74.0445), -65);
        // The whole record is fed with its full length, so the USB parser sees it complete.
        new FrameParser(new FrameParser.Listener() {
            @Override public void onFrame(byte[] frame, int rssi, int id, byte[] payload) { usbRssi[0] = rssi; }
            @Override public void onHeartbeat() { }
        }).feed(record, record.length);
        assertEquals(-65, sink.getAircraftMap().get(0xAABBCCDDEE06L).getConnection().rssi);
        assertEquals(-65, usbRssi[0]);
        scanner.stopScanning();
        // Resumed, it connects to the external scanner again.
        scanner.startScanning();
        ShadowLooper.idleMainLooper();
        // Only a non-null gatt is checked after the restart.
        assertNotNull(scanner.gatt);
        scanner.stopScanning();
    }
}
