/*
 * The drone detail's terrain card over elevation data loaded into the host's stand-in: the ground
 * under the drone, the AGL the drone reports, and a line of sight from the self marker that is
 * clear over flat ground and blocked by a higher ridge, for a drone that sends its altitude and one
 * that sends none but a height above take-off; outside all data it shows no coverage.
 */
package talvator.dars

import com.galdetix.coremap.maps.coords.GeoPoint
import com.galdetix.map.elevation.ElevationManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import talvator.dars.ComposeTestSupport.closeAll
import talvator.dars.ComposeTestSupport.compose
import talvator.dars.ComposeTestSupport.texts

@RunWith(RobolectricTestRunner::class)
class DroneDetailTerrainTest {

    @After
    fun close() = closeAll()

    /**
     * The values of the terrain card's three rows for a drone at the position, seen from the self
     * marker: one that sends its altitude and a height of 100 m above the ground, or one that sends
     * no altitude (-1000 m) and a height of 100 m above its take-off at the self marker.
     */
    private fun terrainRows(self: GeoPoint, lat: Double, lon: Double, sendsAltitude: Boolean = true): List<String> {
        val drone = TestDrones.aircraft(41L, "SN-TERRAIN-1", lat, lon,
            if (sendsAltitude) 0.0 else self.latitude, if (sendsAltitude) 0.0 else self.longitude)
        if (sendsAltitude) drone.getLocation().setHeightType(1) else drone.getLocation().setAltitude(-1000.0)
        drone.position.value?.setLocationType(0) // take-off
        val snapshot = AircraftSnapshot.fromAircraft(drone)
        val shown = texts(compose { droneDetailView(snapshot, self, onBack = {}) }()).map { it.second }
        val at = shown.indexOf("TERRAIN & LINE OF SIGHT")
        return listOf(shown[at + 2], shown[at + 4], shown[at + 6])
    }

    @Test
    fun terrainCardShowsGroundAglAndLineOfSight() {
        val self = GeoPoint(60.0, 25.0)
        ElevationManager.load(59.9, 24.9, 60.1, 25.1, 50.0)
        assertEquals(listOf("50 m", "100 m  (reported by drone)", "CLEAR (est.)"), terrainRows(self, 60.01, 25.0))
        assertEquals(listOf("50 m", "~100 m  (take-off + terrain)", "CLEAR (est.)"),
            terrainRows(self, 60.01, 25.0, sendsAltitude = false))

        ElevationManager.load(60.004, 24.99, 60.006, 25.01, 300.0)
        assertEquals("BLOCKED by terrain (est.)", terrainRows(self, 60.01, 25.0)[2])
        assertEquals("BLOCKED by terrain (est.)", terrainRows(self, 60.01, 25.0, sendsAltitude = false)[2])

        assertEquals(listOf("No DTED coverage", "100 m  (reported by drone)", "Insufficient data"), terrainRows(self, 10.0, 10.0))
    }
}
