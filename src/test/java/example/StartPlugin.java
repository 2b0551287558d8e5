/*
 * Starts the plug-in as its host app does (the README's start command): the host's activity with
 * its map view and self marker, the plug-in's Context handed over through IServiceController,
 * DroneIDLifecycle built and started with every permission it asks for granted, and its tool
 * tapped. The Remote ID frames of the file named by -Dframes are sent by a stand-in USB receiver
 * plugged in before the start, so they travel the plug-in's own path to the map. -Dcenter=lat,lon
 * puts the self marker and the map centre there. The platform's AndroidKeyStore and the FAA and FCC
 * registries (empty) are the stand-ins of stubs/. Once the frames are read it draws the panel to
 * target/panel.png, prints the map's items and the CoT events sent, and stops the plug-in.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.wifi.aware.WifiAwareManager;
import android.os.Binder;
import android.os.Looper;
import android.view.View;

import androidx.activity.ComponentActivity;

import com.atak.plugins.impl.AbstractPlugin;
import com.atak.plugins.impl.AbstractPluginTool;
import com.atak.plugins.impl.PluginContextProvider;
import com.galdetix.android.cot.CotMapComponent;
import com.galdetix.android.droneid.plugin.DroneIDLifecycle;
import com.galdetix.android.maps.MapView;
import com.galdetix.android.maps.am;
import com.galdetix.android.maps.ay;
import com.galdetix.android.maps.az;
import com.galdetix.coremap.cot.event.CotEvent;
import com.galdetix.coremap.maps.coords.GeoPoint;
import com.hoho.android.usbserial.driver.StandInDevice;

import gov.tak.api.plugin.IServiceController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiAwareManager;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import talvator.dars.DronePermissions;
import talvator.dars.PluginPrefs;
import talvator.stubs.AndroidKeyStoreStandIn;
import talvator.stubs.FaaRegistryStub;
import talvator.stubs.FccRegistryStub;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h900dp-land")
public class StartPlugin {

    @Test
    public void start() throws Exception {
        // The host's activity, its map view and self marker.
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        MapView map = new MapView(activity);
        activity.setContentView(map);
        String center = System.getProperty("center", "");
        if (!center.isEmpty()) {
            String[] ll = center.split(",");
            GeoPoint p = new GeoPoint(Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim()));
            map.getSelfMarker().setPoint(p);
            map.getMapController().panTo(p, false);
        }
        Context pluginContext = activity.getApplicationContext();
        shadowOf(activity.getApplication()).grantPermissions(DronePermissions.getRequiredPermissions());
        AndroidKeyStoreStandIn.install();
        // The device's Wi-Fi Aware, which Robolectric attaches with no session unless given one.
        WifiAwareManager aware = (WifiAwareManager) activity.getSystemService(Context.WIFI_AWARE_SERVICE);
        shadowOf(aware).setWifiAwareSession(ShadowWifiAwareManager.newWifiAwareSession(aware, new Binder(), 1));
        shadowOf(aware).setDiscoverySessionToSubscribe(ShadowWifiAwareManager.newSubscribeDiscoverySession(aware, 1, 2));
        // The web registries, on this machine, holding no records.
        FaaRegistryStub faa = new FaaRegistryStub(new HashMap<>());
        FccRegistryStub fcc = new FccRegistryStub(new HashMap<>());
        PluginPrefs.getPrefs(pluginContext).edit().putString("faa_base_url", faa.getBaseUrl())
                .putString("fcc_base_url", fcc.getBaseUrl()).commit();

        // The USB receiver, plugged in and allowed, sends the frames of the file.
        UsbDevice receiver = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x303A, 0x1001, 2, 0, 0,
                "Espressif", "DARS", "1.0", new UsbConfiguration[0], null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(receiver, true);
        StandInDevice.give(receiver.getDeviceName(),
                Files.readAllBytes(Paths.get(System.getProperty("frames", "examples/two-drones.frames"))));

        // The host loads the plug-in and the user taps its tool.
        PluginContextProvider provider = () -> pluginContext;
        IServiceController host = service -> service == PluginContextProvider.class ? provider : null;
        DroneIDLifecycle plugin = new DroneIDLifecycle(host);
        plugin.onStart();
        for (AbstractPluginTool tool : AbstractPlugin.getTools()) tool.onTap();

        // The main looper runs until the map has been still for a second, then one update tick.
        int still = 0;
        for (int i = 0; i < 200 && still < 20; i++) {
            int before = items(map).size();
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            still = items(map).size() == before ? still + 1 : 0;
        }
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        Files.createDirectories(Paths.get("target"));
        try (OutputStream out = new FileOutputStream("target/panel.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        StringBuilder sb = new StringBuilder("\n== Map items (uid | type | position | title)\n");
        for (am item : items(map)) {
            sb.append(item.getUID()).append(" | ").append(item.getType()).append(" | ")
                    .append(position(item)).append(" | ").append(item.getTitle()).append('\n');
        }
        sb.append("\n== CoT events sent to the map\n");
        for (CotEvent e : CotMapComponent.i().getEvents()) sb.append(e).append('\n');
        sb.append("\n== CoT events sent to the network\n");
        for (CotEvent e : CotMapComponent.h().getEvents()) sb.append(e).append('\n');
        sb.append("\n== Panel drawn to target/panel.png\n");
        System.out.println(sb);

        plugin.onStop();
        ShadowLooper.idleMainLooper();
        faa.stop();
        fcc.stop();
    }

    private static List<am> items(MapView map) {
        List<am> all = new ArrayList<>();
        map.getRootGroup().a(item -> !all.add(item));
        return all;
    }

    private static String position(am item) {
        if (item instanceof ay) return latLon(((ay) item).getPoint());
        if (item instanceof az) {
            StringBuilder sb = new StringBuilder();
            for (GeoPoint p : ((az) item).getPoints()) sb.append(sb.length() == 0 ? "" : " -> ").append(latLon(p));
            return sb.toString();
        }
        return "-";
    }

    private static String latLon(GeoPoint p) {
        return p == null ? "-" : String.format(java.util.Locale.US, "%.6f,%.6f", p.getLatitude(), p.getLongitude());
    }
}
