/*
 * ScanResultSink: Remote ID frames (a type byte, then a 25-byte ASTM F3411 message or a message
 * pack), written here byte by byte from the standard's layouts, become one aircraft per sender.
 */
package talvator.dars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanResultSinkTest {

    private static final long MAC = 0x0A1B2C3D4E5FL;
    private final List<String> events = new ArrayList<>();
    private final ScanResultSink sink = new ScanResultSink(new ScanResultSink.Listener() {
        @Override
        public void onAircraftUpdated(AircraftObject aircraft) {
            events.add("updated");
        }

        @Override
        public void onAircraftDetected(AircraftObject aircraft) {
            events.add("detected");
        }
    });

    /**
     * Starts a 25-byte little-endian message with its header byte. Callers write the rest and take
     * array(), so any byte left unwritten stays zero.
     */
    private static ByteBuffer message(int header) {
        ByteBuffer b = ByteBuffer.allocate(25).order(ByteOrder.LITTLE_ENDIAN);
        return b.put((byte) header);
    }

    /**
     * The serial follows directly, so at most 23 ASCII bytes fit; a longer one makes put throw
     * BufferOverflowException.
     */
    private static byte[] basicId(String serial) {
        ByteBuffer b = message(0x02);               // type 0, protocol version 2
        b.put((byte) 0x12);                         // ID type 1 (serial), UA type 2 (multirotor)
        b.put(serial.getBytes(StandardCharsets.US_ASCII));
        return b.array();
    }

    private static byte[] location(double lat, double lon) {
        ByteBuffer b = message(0x12);
        b.put((byte) 0x24);                         // airborne, height above ground
        b.put((byte) 90).put((byte) 40).put((byte) 2); // 90°, 40 x 0.25 = 10 m/s, 1 m/s up
        b.putInt((int) Math.round(lat * 1e7)).putInt((int) Math.round(lon * 1e7));
        // Each altitude is stored as (metres + 1000) / 0.5. For example, 2300 × 0.5 − 1000 = 150
        // m, which the test later reads back as the altitude.
        b.putShort((short) 2200).putShort((short) 2300).putShort((short) 2100); // 100, 150, 50 m
        return b.array();
    }

    private static byte[] system(double lat, double lon) {
        ByteBuffer b = message(0x42);
        b.put((byte) 0x05);                         // EU classification, live GNSS
        b.putInt((int) Math.round(lat * 1e7)).putInt((int) Math.round(lon * 1e7));
        return b.array();
    }

    /**
     * One message gives a 26-byte frame led by the header's upper nibble (0x12 gives type 1).
     * Several give type 0x0F, then the pack header 0xF2, size 25 and the count, then the messages,
     * 4 + 25n bytes in all; for example, two messages make 54 bytes.
     */
    private static byte[] frame(byte[]... messages) {
        ByteBuffer b = ByteBuffer.allocate(messages.length == 1 ? 26 : 4 + 25 * messages.length);
        b.put((byte) (messages.length == 1 ? (messages[0][0] & 0xFF) >> 4 : 0x0F));
        if (messages.length > 1) b.put((byte) 0xF2).put((byte) 25).put((byte) messages.length);
        for (byte[] m : messages) b.put(m);
        return b.array();
    }

    private void send(long mac, byte[] frame) {
        // Every send uses the same address text, and only the numeric mac varies; the aircraft map
        // is read by that number.
        sink.onScanResult(frame, "0A:1B:2C:3D:4E:5F", mac, -67, 1_000_000L, new IdentityFieldBuilder(), "BLE");
    }

    @Test
    public void basicIdThenLocationAndSystemPackMakeOneAircraft() {
        send(MAC, frame(basicId("1581F5FKD229400F")));
        send(MAC, frame(location(52.52, 13.405), system(52.519, 13.404)));

        assertEquals(1, sink.getAircraftMap().size());
        AircraftObject ac = sink.getAircraftMap().get(MAC);
        assertEquals("1581F5FKD229400F", ac.getIdentityString());
        assertEquals(52.52, ac.getLocation().getLatitude(), 1e-7);
        assertEquals(13.405, ac.getLocation().getLongitude(), 1e-7);
        assertEquals(10.0, ac.getLocation().getSpeed(), 1e-9);
        assertEquals(150.0, ac.getLocation().getAltitude(), 1e-9);
        assertEquals(52.519, ac.getSystem().getLatitude(), 1e-7);
        assertEquals(13.404, ac.getSystem().getLongitude(), 1e-7);
        assertEquals(-67, ac.getConnection().rssi);
        assertEquals("BLE", ac.getConnection().transport);
        // The two sends together yield exactly one detected event, then one updated event, for the
        // single aircraft.
        assertEquals(List.of("detected", "updated"), events);
    }

    @Test
    public void shortOrMalformedFramesChangeNothing() {
        byte[] pack = frame(location(1, 1), system(1, 1));
        pack[3] = 3;                                // more messages than the pack holds
        byte[] unknownType = frame(basicId("X"));
        unknownType[1] = 0x62;                      // message type 6 does not exist
        // A 10-byte frame is shorter than one message; the null frame below must also be ignored
        // without throwing.
        send(MAC, new byte[10]);
        send(MAC, pack);
        send(MAC, unknownType);
        send(MAC, null);

        // None of the four bad frames may create an aircraft or fire a listener event.
        assertTrue(sink.getAircraftMap().isEmpty());
        assertTrue(events.isEmpty());
    }

    @Test
    public void sameSerialFromTwoAddressesIsFlagged() {
        // Both addresses report the same serial. Only the later sender is flagged, and the first
        // keeps its flags free of SERIAL_COLLISION.
        send(MAC, frame(basicId("1581F5FKD229400F")));
        send(MAC + 1, frame(basicId("1581F5FKD229400F")));

        assertFalse(sink.getAircraftMap().get(MAC).getFlags().contains(RemoteIdType.SERIAL_COLLISION));
        assertTrue(sink.getAircraftMap().get(MAC + 1).getFlags().contains(RemoteIdType.SERIAL_COLLISION));
    }
}
