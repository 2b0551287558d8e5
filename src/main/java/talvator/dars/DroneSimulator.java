/*
 * Builds fake Remote ID aircraft records and puts them into a ScanResultSink's aircraft
 * collection, keyed by a long derived from a drone number. Each record gets random position,
 * signal and motion values around a base GeoPoint. Later calls use that key to nudge a drone along
 * its heading or to remove it, or they clear the whole collection; the update reads back the
 * Location2 stored at injection.
 */
package talvator.dars;

import com.galdetix.coremap.log.Log;
import com.galdetix.coremap.maps.coords.GeoPoint;

import java.util.Random;

/**
 * Drone simulator for testing Bluetooth backend.
 *
 * Injects simulated drone data into Bluetooth Scan Results context for
 * testing purposes without requiring actual RID-broadcasting drones.
 */
public class DroneSimulator {

	private static final String LOG_TAG = "DroneID.Simulator";
	private static final Random random = new Random();

	/**
	 * Injects simulated drones into the provided ScanResultSink
	 * 
	 * @param sink
	 *            ScanResultSink to inject drones into
	 * @param location
	 *            Base location for drones
	 * @param numberOfDrones
	 *            Number of drones to simulate
	 */
	public static void injectSimulatedDrones(ScanResultSink sink, GeoPoint location,
			int numberOfDrones) {
		Log.d(LOG_TAG, "Injecting " + numberOfDrones + " simulated drones");

		// Drones are numbered from 1, so the first key is base + 0x1000; a zero or negative count
		// injects nothing.
		for (int i = 0; i < numberOfDrones; i++) {
			injectSimulatedDrone(sink, location, i + 1);
		}
	}

	/**
	 * Injects a single simulated drone
	 * 
	 * @param sink
	 *            ScanResultSink to inject drone into
	 * @param location
	 *            Base location for the drone
	 * @param droneNumber
	 *            Drone number (for unique ID)
	 * @return Mac address of the injected drone, or -1 on error
	 */
	public static long injectSimulatedDrone(ScanResultSink sink, GeoPoint location, int droneNumber) {
		// Generate unique mac address
		long baseMacAddress = 0xAA0000000000L; // base MAC
		// The product is computed in int and then widened. Drone 3 gives 0xAA0000003000, which is
		// formatted below as AA0000003000. Equal numbers always give equal keys, and the int
		// product wraps for numbers above 524287.
		long droneMacAddress = baseMacAddress + (droneNumber * 0x1000);

		try {
			// Create AircraftObject
			AircraftObject aircraft = new AircraftObject(droneMacAddress);

			// Set the connection record
			DurationRecord latestState = new DurationRecord();
			latestState.address = String.format("%012X", droneMacAddress);
			latestState.rssi = -50 - random.nextInt(30); // RSSI between -50 and -79
			latestState.transport = "Bluetooth LE";
			latestState.timestamp = System.currentTimeMillis();
			aircraft.setConnection(latestState);

			// Set basic ID
			BasicIdMessage basicId = new BasicIdMessage();
			basicId.setIdType(1);
			basicId.setUasId(("SIM-DRONE-" + String.format("%03d", droneNumber)).getBytes());
			aircraft.setIdentifier1(basicId);

			// Set Location2 (the Location message) with random movement
			Location2 location2 = new Location2();
			// Each offset is uniform within ±0.005 degrees of the base latitude or longitude.
			double latOffset = (random.nextDouble() - 0.5) * 0.01; // ~1km variation
			double lonOffset = (random.nextDouble() - 0.5) * 0.01;
			location2.setLatitude(location.getLatitude() + latOffset);
			location2.setLongitude(location.getLongitude() + lonOffset);
			// nextInt(100) yields 0 to 99, so the gain is 50 to 149 m.
			location2.setAltitude(location.getAltitude() + 50 + random.nextInt(100)); // 50-150 m above the base point
			location2.setHeight(50 + random.nextFloat() * 100); // 50-150
			location2.setStatus(1);
			location2.setDirection(random.nextInt(360));
			location2.setHorizontalSpeed(5 + random.nextFloat() * 15); // 5-20 m/s ground speed
			location2.setVerticalSpeed(-1 + random.nextFloat() * 2); // -1 to +1 m/s vertical
			location2.setHeightType(2);
			// Location2 takes fractional seconds, while the operator timestamp below uses whole
			// seconds from integer division.
			location2.setTimestamp(System.currentTimeMillis() / 1000.0);
			aircraft.setLocation(location2);

			// Set operator location
			OperatorLocation opLoc = new OperatorLocation();
			// Operator offsets span half the drone's range, within ±0.0025 degrees.
			double opLatOffset = (random.nextDouble() - 0.5) * 0.005; // ~500m variation
			double opLonOffset = (random.nextDouble() - 0.5) * 0.005;
			opLoc.setLatitude(location.getLatitude() + opLatOffset);
			opLoc.setLongitude(location.getLongitude() + opLonOffset);
			opLoc.setAltitude(location.getAltitude());
			opLoc.setLocationType(1);
			opLoc.setAreaRadius(100);
			opLoc.setClassification(0);
			opLoc.setAreaCount(0);
			opLoc.setTimestamp(System.currentTimeMillis() / 1000);
			aircraft.setSystem(opLoc);

			// Set pilot payload
			BoundedPayloadRecord operatorId = new BoundedPayloadRecord();
			operatorId.setOperatorIdType(0);
			operatorId.setPayload(("PILOT-" + String.format("%03d", droneNumber)).getBytes());
			aircraft.setOperatorId(operatorId);

			// Set description
			Mission selfId = new Mission();
			selfId.setType(0);
			selfId.setText(("Simulated drone " + droneNumber + " for testing").getBytes());
			aircraft.setSelfId(selfId);

			// Set auth details
			AuthMessage auth = new AuthMessage();
			auth.setAuthType(0);
			aircraft.setAuthentication(auth);

			// Add to context
			sink.getAircraftMap().put(droneMacAddress, aircraft);

			Log.d(LOG_TAG, "Injected simulated drone: " + basicId.getUasId() + " at "
					+ location2.getLatitude() + ", " + location2.getLongitude());

			// The key is returned so callers can later move or remove this drone.
			return droneMacAddress;
		}
		catch (Exception e) {
			// Any exception while building or storing the record is logged and reported as -1. A
			// real key never equals -1, because every key stays positive even when the int product
			// wraps.
			Log.e(LOG_TAG, "Error injecting simulated drone", e);
			return -1;
		}
	}

	/**
	 * Removes a simulated drone from the context
	 * 
	 * @param sink
	 *            ScanResultSink to remove drone from
	 * @param macAddress
	 *            MAC address of drone to remove
	 */
	public static void removeSimulatedDrone(ScanResultSink sink, long macAddress) {
		// Any key can be passed; removal is not limited to simulated drones.
		sink.getAircraftMap().remove(macAddress);
		Log.d(LOG_TAG, "Removed simulated drone: " + macAddress);
	}

	/**
	 * Updates a simulated drone's position (for movement simulation)
	 * 
	 * @param sink
	 *            ScanResultSink containing the drone
	 * @param macAddress
	 *            MAC address of drone to update
	 */
	public static void updateSimulatedDronePosition(ScanResultSink sink, long macAddress) {
		AircraftObject aircraft = sink.getAircraftMap().get(macAddress);
		// A missing aircraft or a missing location makes the update a no-op.
		if (aircraft == null || aircraft.getLocation() == null)
			return;

		Location2 location = aircraft.getLocation();

		// Move drone slightly in current heading direction
		double heading = Math.toRadians(location.getDirection());
		// The step is 0.00005 degrees split by heading: at 0 degrees latitude rises by 0.00005,
		// and at 90 degrees longitude does, so heading is read clockwise from north.
		double speed = 0.00005; // ~5 meters per update

		double newLat = location.getLatitude() + (speed * Math.cos(heading));
		double newLon = location.getLongitude() + (speed * Math.sin(heading));

		// The setters act on the object that getLocation returned, and no put follows.
		location.setLatitude(newLat);
		location.setLongitude(newLon);
		location.setTimestamp(System.currentTimeMillis() / 1000.0);

		// Update the connection record time
		if (aircraft.getConnection() != null) {
			// The connection timestamp is refreshed as well, so the record's last-seen time tracks
			// the move.
			aircraft.getConnection().timestamp = System.currentTimeMillis();
		}

		Log.d(LOG_TAG, "Updated simulated drone position: " + macAddress);
	}

	/**
	 * Clears all simulated drones from the context
	 * 
	 * @param sink
	 *            ScanResultSink to clear
	 */
	public static void clearSimulatedDrones(ScanResultSink sink) {
		// Clears the whole aircraft collection, including entries this class did not inject.
		sink.getAircraftMap().clear();
		Log.d(LOG_TAG, "Cleared all simulated drones");
	}
}
