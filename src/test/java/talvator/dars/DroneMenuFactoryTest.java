/*
 * The map menu of a drone marker: its items classify the drone, centre the map on it, find its
 * pilot and toggle a range-and-bearing line in the map's "Range & Bearing" group; a classified
 * FRIENDLY serial then counts as friendly (no new-drone alert) while a new serial does not. Each
 * item's icon is a plug-in asset that decodes as a bitmap.
 */
package talvator.dars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.maps.ar;
import com.galdetix.android.menu.b;
import com.galdetix.coremap.maps.coords.GeoPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DroneMenuFactoryTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MapView mapView;
    private ar drone;
    private List<b> items;

    @Before
    public void setUp() {
        mapView = new MapView(context);
        mapView.getSelfMarker().setPoint(new GeoPoint(48.0, 11.0));
        PluginBootstrap.initialize(context);
        new DroneMapManager(mapView).updateDrone(
                TestDrones.aircraft(31L, "SN-MENU-1", 48.01, 11.01, 48.02, 11.02));
        drone = (ar) mapView.a("drone-31");
        items = new DroneMenuFactory(context).a(drone).getItems();
    }

    @Test
    public void itemsActOnTheDroneMarker() {
        assertEquals(6, items.size());

        items.get(1).onTap(drone);               // centre on map
        assertEquals(48.01, mapView.getCenterPoint().get().getLatitude(), 1e-9);
        items.get(2).onTap(drone);               // find pilot
        assertEquals(48.02, mapView.getCenterPoint().get().getLatitude(), 1e-9);

        items.get(3).onTap(drone);               // affiliation: UNKNOWN -> HOSTILE
        assertEquals("a-h-A-M-F", drone.getType());
        assertEquals(Affiliation.HOSTILE, AffiliationResolver.getAffiliation(context, "SN-MENU-1"));
        items.get(3).onTap(drone);               // HOSTILE -> FRIENDLY
        assertEquals("a-f-A-M-F", drone.getType());
        assertTrue(FriendlyDroneChecker.isFriendly(context, "SN-MENU-1"));
        assertFalse(FriendlyDroneChecker.isFriendly(context, "SN-MENU-NEW"));

        items.get(5).onTap(drone);               // range & bearing on
        assertTrue(DroneRangeBearing.isActive(31L));
        assertEquals(mapView.getRootGroup().c("Range & Bearing"), mapView.a("dars-rab-31").getGroup());
        items.get(5).onTap(drone);
        assertFalse(DroneRangeBearing.isActive(31L));
        assertNull(mapView.a("dars-rab-31"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void everyItemsIconIsAnAssetThatDecodes() throws Exception {
        String prefix = "asset://" + context.getPackageName() + "/";
        for (b item : items) {
            String uri = ((SparseArray<?>) field(field(item, "icon"), "images")).get(0).toString();
            assertTrue(uri, uri.startsWith(prefix));
            try (InputStream in = context.getAssets().open(uri.substring(prefix.length()))) {
                Bitmap icon = BitmapFactory.decodeStream(in);
                assertNotNull(uri, icon);
                assertEquals(32, icon.getWidth());
            }
        }
    }

    /** A private field of the host's menu item or icon, which only the host reads. */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void findPilotWithoutOperatorLeavesMapAndOtherMarkersGetNoMenu() {
        new DroneMapManager(mapView).updateDrone(
                TestDrones.aircraft(32L, "SN-MENU-2", 48.03, 11.03, 0, 0));
        assertFalse(PilotLocator.locatePilot(32L));
        assertNull(new DroneMenuFactory(context).a(mapView.getSelfMarker()));
    }
}
