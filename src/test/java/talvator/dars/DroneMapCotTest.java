/*
 * A detection on the map and on the CoT network: DroneMapManager draws the drone, its operator
 * and the line between them, and CotSanitizer builds the drone and pilot events with the
 * <remoteid> detail that RemoteIdCotConverter reads back on another device.
 */
package talvator.dars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.maps.ar;
import com.galdetix.android.maps.az;
import com.galdetix.coremap.cot.event.CotDetail;
import com.galdetix.coremap.cot.event.CotEvent;
import com.galdetix.coremap.maps.coords.GeoPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DroneMapCotTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MapView mapView;
    private DroneMapManager mapManager;

    @Before
    public void setUp() {
        mapView = new MapView(context);
        // The plug-in is initialized before DroneMapManager is built on the same map view.
        PluginBootstrap.initialize(context);
        mapManager = new DroneMapManager(mapView);
    }

    @Test
    public void detectionDrawsDroneOperatorAndLineAndSendsRemoteIdCot() {
        // The arguments are the MAC, the serial, the drone's latitude and longitude, then the
        // operator's. The menu test's "find pilot" centres on the fifth and sixth values.
        AircraftObject aircraft = TestDrones.aircraft(4242L, "1581F5FKD229400F",
                48.1, 11.5, 48.099, 11.499);
        // One update gives three uids that share the decimal MAC: drone-4242, operator-4242 and
        // line-4242.
        mapManager.updateDrone(aircraft);

        ar drone = (ar) mapView.a("drone-4242");
        ar operator = (ar) mapView.a("operator-4242");
        // The second field "u" is the affiliation. The menu test turns it into "h" and then "f"
        // for the same air type.
        assertEquals("a-u-A-M-F", drone.getType());
        assertEquals("a-u-G", operator.getType());
        assertEquals("1581F5FKD229400F", drone.getMetaString("remoteid_serial", null));
        assertTrue(mapView.a("line-4242") instanceof az);

        // Both events are built from the aircraft itself, not from the drawn marker, so they carry
        // the same uids the map uses.
        CotEvent droneEvent = CotSanitizer.buildDroneEvent(aircraft);
        CotEvent pilotEvent = CotSanitizer.buildPilotEvent(aircraft);
        assertTrue(droneEvent.toString().contains("uid=\"drone-4242\""));
        assertEquals("a-u-A-M-F", droneEvent.getType());
        assertTrue(pilotEvent.toString().contains("uid=\"operator-4242\""));
        assertEquals("a-u-G", pilotEvent.getType());

        // Another device reads the drone event's <remoteid> back onto its own marker.
        CotDetail remoteId = droneEvent.getDetail().getFirstChildByName(0, "remoteid");
        // The receiving object starts with only a point and the uid, so every remoteid value
        // asserted below has to come from the event's detail.
        ar copy = new ar(new GeoPoint(48.1, 11.5), "drone-4242");
        new RemoteIdCotConverter().a(copy, droneEvent, remoteId);
        assertEquals("1581F5FKD229400F", copy.getMetaString("remoteid_serial", null));
        // Speed 12.5, AGL 100 and geodetic 120 come from TestDrones.aircraft. The export test gets
        // the same 12.5 for a drone built with other arguments.
        assertEquals(12.5, copy.getMetaDouble("remoteid_speed", Double.NaN), 1e-9);
        assertEquals(100.0, copy.getMetaDouble("remoteid_altitude_agl", Double.NaN), 1e-9);
        assertEquals(120.0, copy.getMetaDouble("remoteid_altitude_geo", Double.NaN), 1e-9);
        assertEquals(100.0, drone.getMetaDouble("remoteid_altitude_agl", Double.NaN), 1e-9);
        // With no team label set, the serial alone is the title on both the received copy and the
        // local drawing.
        assertEquals("1581F5FKD229400F", copy.getTitle());
        assertEquals("1581F5FKD229400F", drone.getTitle());
        assertEquals("1581F5FKD229400F", pilotEvent.getDetail()
                .getFirstChildByName(0, "remoteid").getAttribute("serial"));
    }

    @Test
    public void markerExportedAsCotKeepsSpeedAndTeamLabel() {
        AircraftObject aircraft = TestDrones.aircraft(77L, "SERIAL-EXPORT-1", 48.2, 11.6, 0, 0);
        // The label is set before updateDrone, so the title becomes "label · serial".
        CallsignFormatter.setTeamLabel("SERIAL-EXPORT-1", "RedBear", 1);
        mapManager.updateDrone(aircraft);
        assertEquals("RedBear \u00b7 SERIAL-EXPORT-1", ((ar) mapView.a("drone-77")).getTitle());

        CotDetail outgoing = new CotDetail("detail");
        // The two-argument call writes the drawn drone into an outgoing detail; attributes come
        // back as strings, so the speed is compared as "12.5".
        new RemoteIdCotConverter().a((ar) mapView.a("drone-77"), outgoing);
        CotDetail remoteId = outgoing.getFirstChildByName(0, "remoteid");
        assertEquals("12.5", remoteId.getAttribute("speed_horizontal"));
        assertEquals("RedBear", remoteId.getAttribute("label"));

        ar received = new ar(new GeoPoint(48.2, 11.6), "drone-77");
        // With a null event, everything is read from the remoteid detail alone.
        new RemoteIdCotConverter().a(received, null, remoteId);
        assertEquals(12.5, received.getMetaDouble("remoteid_speed", Double.NaN), 1e-9);
    }

    @Test
    public void noPositionMeansNoMarkerAndNoEvent() {
        // A fix of 0,0 for both drone and operator counts as no position: there is no marker, and
        // both builders return null.
        AircraftObject aircraft = TestDrones.aircraft(5L, "SERIAL-NOFIX", 0.0, 0.0, 0, 0);
        mapManager.updateDrone(aircraft);
        assertNull(mapView.a("drone-5"));
        assertNull(CotSanitizer.buildDroneEvent(aircraft));
        assertNull(CotSanitizer.buildPilotEvent(aircraft));
    }
}
