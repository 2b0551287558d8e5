/*
 * Builds detected aircraft for the map, CoT and zone tests: a serial-number Basic ID, a location
 * with heading and speed, and optionally an operator position.
 */
package talvator.dars;

import java.nio.charset.StandardCharsets;

final class TestDrones {

    private TestDrones() {
    }

    static AircraftObject aircraft(long address, String serial, double lat, double lon,
            double opLat, double opLon) {
        AircraftObject aircraft = new AircraftObject(address);
        BasicIdMessage basic = new BasicIdMessage();
        basic.setIdType(1);
        basic.setUaType(2);
        basic.setUasId(serial.getBytes(StandardCharsets.US_ASCII));
        aircraft.setIdentifier1(basic);
        Location2 location = new Location2();
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(120);
        location.setHeight(100);
        location.setDirection(90);
        location.setHorizontalSpeed(12.5);
        aircraft.setLocation(location);
        if (opLat != 0.0) {
            OperatorLocation op = new OperatorLocation();
            op.setLatitude(opLat);
            op.setLongitude(opLon);
            aircraft.setSystem(op);
        }
        return aircraft;
    }
}
