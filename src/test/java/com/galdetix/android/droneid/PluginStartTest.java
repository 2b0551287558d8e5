/*
 * The plug-in as its host runs it: DroneIDLifecycle started with its permissions granted takes the
 * USB receiver's frames to the map as drone and operator markers with CoT, raises a new-drone
 * alert for an unknown serial but none for a FRIENDLY one, opens its panel on the tool's tap, and
 * takes everything off the map when stopped.
 */
package com.galdetix.android.droneid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;
import androidx.compose.ui.platform.ComposeView;

import com.atak.plugins.impl.AbstractPlugin;
import com.atak.plugins.impl.PluginContextProvider;
import com.galdetix.android.cot.CotMapComponent;
import com.galdetix.android.droneid.plugin.DroneIDLifecycle;
import com.galdetix.android.maps.MapView;
import com.galdetix.coremap.cot.event.CotEvent;
import com.hoho.android.usbserial.driver.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

import talvator.dars.Affiliation;
import talvator.dars.AffiliationResolver;
import talvator.dars.DronePermissions;
import talvator.dars.PluginPrefs;
import talvator.stubs.AndroidKeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class PluginStartTest {

    @Test
    public void startedPluginMapsDetectionsAlertsOpensItsPanelAndStopsClean() throws Exception {
        // A single test runs the plug-in's whole life: host setup, start, the USB receiver's
        // frames reaching the map, the tool's tap, then stop. Its asserts after onStop rely on the
        // markers, notification and panel made earlier in the same run.
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        MapView map = new MapView(activity);
        activity.setContentView(map);
        Context context = activity.getApplicationContext();
        // Every permission the plug-in lists is granted before onStart.
        shadowOf(activity.getApplication()).grantPermissions(DronePermissions.getRequiredPermissions());
        // With Wi-Fi Aware reported as absent, the frames this test expects on the map are the
        // ones the USB receiver sends.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_AWARE, false);
        AndroidKeyStoreStandIn.install();
        // The preference and the FRIENDLY affiliation for SN-FRIEND-1 are written before the
        // plug-in starts, so both are in place when the first frames arrive.
        PluginPrefs.getPrefs(context).edit().putBoolean("online_lookup", false).commit();
        AffiliationResolver.setAffiliation(context, "SN-FRIEND-1", Affiliation.FRIENDLY);

        UsbDevice receiver = new UsbDevice.Builder("/dev/bus/usb/001/007", 0x303A, 0x1001, 2, 0, 0,
                "Espressif", "DARS", "1.0", new UsbConfiguration[0], null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        // Passing true attaches the receiver with its USB permission already granted.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(receiver, true);
        // Each drone's frames are queued on the receiver before start; MAC suffix 1 and 2 give the
        // uids drone-1 and drone-2 asserted below.
        give(receiver, 0x01, "SN-FRIEND-1", 48.8584, 2.2945);
        give(receiver, 0x02, "SN-UNKNOWN-2", 48.8606, 2.3376);

        DroneIDLifecycle plugin = new DroneIDLifecycle(service ->
                service == PluginContextProvider.class ? (PluginContextProvider) () -> context : null);
        plugin.onStart();
        // onStart registers exactly one tool, whose tap opens the panel.
        assertEquals(1, AbstractPlugin.getTools().size());
        AbstractPlugin.getTools().get(0).onTap();
        // This waits up to about 300 × 10 ms of wall time for the last marker. Each pass runs
        // whatever work has been posted to the main looper.
        for (int i = 0; i < 300 && map.a("operator-2") == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Advancing the main looper's clock by three seconds lets delayed map updates and the
        // alert run.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);

        // The FRIENDLY affiliation from setup shows in the type, whose "f" marks friendly.
        assertEquals("a-f-A-M-F", map.a("drone-1").getType());
        assertEquals("SN-UNKNOWN-2", map.a("drone-2").getTitle());
        assertNotNull(map.a("operator-2"));
        assertTrue(sent("drone-2") && sent("operator-2"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The tap adds the panel as the content's last child, after the map view.
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof ComposeView);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only one notification exists: the unknown serial raised it and the friendly one raised
        // none.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("SN-UNKNOWN-2", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());

        plugin.onStop();
        ShadowLooper.idleMainLooper();
        assertNull(map.a("drone-1"));
        assertNull(map.a("operator-2"));
        assertFalse(DroneIDMapComponent.isScanning());
        assertTrue(AbstractPlugin.getTools().isEmpty());
        // After stop the panel is gone, and the map view set at setup is the only child left.
        assertEquals(1, content.getChildCount());
    }

    /** A drone's Basic ID, Location and System messages from the receiver, sent by MAC 0..0n. */
    private static void give(UsbDevice receiver, int n, String serial, double lat, double lon) {
        // The drones differ only in the MAC's last byte, which becomes the suffix of their uids.
        byte[] mac = {0, 0, 0, 0, 0, (byte) n};
        ByteBuffer basic = message(0x02).put((byte) 0x12).put(serial.getBytes());
        // position(5) skips bytes 1 to 4, so latitude goes at offsets 5 to 8 and longitude at 9 to
        // 12. These are degrees × 1e7 as little-endian ints: 48.8584 becomes 488584000, which is
        // well inside int range.
        ByteBuffer location = message(0x12).put((byte) 0x20).position(5)
                .putInt((int) (lat * 1e7)).putInt((int) (lon * 1e7));
        // The System message places the operator 0.001° north of the drone, about 111 m: 48.8594
        // becomes 488594000.
        ByteBuffer system = message(0x42).put((byte) 0x01)
                .putInt((int) ((lat + 0.001) * 1e7)).putInt((int) (lon * 1e7));
        for (ByteBuffer m : new ByteBuffer[] {basic, location, system}) {
            // m.array() hands over all 25 bytes whatever the buffer's position, with the unwritten
            // tail left as zeros.
            StandInDevice.give(receiver.getDeviceName(), StandInDevice.detection(mac, 6, m.array(), -60));
        }
    }

    private static ByteBuffer message(int head) {
        // Every message is 25 bytes, little-endian, with its head byte at offset 0; the buffer
        // comes back positioned at 1.
        return ByteBuffer.allocate(25).order(ByteOrder.LITTLE_ENDIAN).put((byte) head);
    }

    private static boolean sent(String uid) {
        for (CotEvent e : CotMapComponent.h().getEvents()) {
            // The match includes the closing quote, so a search for "drone-2" cannot also match a
            // uid such as "drone-20".
            if (e.toString().contains("uid=\"" + uid + "\"")) return true;
        }
        return false;
    }
}
