/*
 * A drone entering the self-following CUAS zone is tagged HOSTILE when cuas_auto_hostile is on,
 * and left as it was when it is off; the map then shows it with the hostile type.
 */
package talvator.dars;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.maps.ar;
import com.galdetix.coremap.maps.coords.GeoPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ZoneBreachTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MapView mapView;

    @Before
    public void setUp() {
        mapView = new MapView(context);
        mapView.getSelfMarker().setPoint(new GeoPoint(48.0, 11.0));
    }

    private void breach(long address, String serial, boolean autoHostile) {
        PluginPrefs.getPrefs(context).edit().putBoolean("cuas_self_zone", true)
                .putBoolean("cuas_auto_hostile", autoHostile).commit();
        ZoneManager zones = new ZoneManager(mapView);
        zones.updateSelfZone();
        // 0.001° of latitude is about 111 m, well inside the default 1000 m radius.
        zones.checkDrones(Collections.singletonList(
                TestDrones.aircraft(address, serial, 48.001, 11.0, 0, 0)));
    }

    @Test
    public void breachTagsDroneHostileWhenAutoHostileIsOn() {
        breach(9L, "SN-BREACH-ON", true);
        assertEquals(Affiliation.HOSTILE, AffiliationResolver.resolve(context, "SN-BREACH-ON"));

        DroneMapManager mapManager = new DroneMapManager(mapView);
        mapManager.updateDrone(TestDrones.aircraft(9L, "SN-BREACH-ON", 48.001, 11.0, 0, 0));
        assertEquals("a-h-A-M-F", ((ar) mapView.a("drone-9")).getType());
    }

    @Test
    public void breachLeavesAffiliationWhenAutoHostileIsOff() {
        breach(10L, "SN-BREACH-OFF", false);
        assertEquals(Affiliation.UNKNOWN, AffiliationResolver.resolve(context, "SN-BREACH-OFF"));
    }
}
