/*
 * Where every scanner hands its frames. A frame is a type byte (as the radio tags it; the
 * decoder does not read it) followed by one 25-byte ASTM F3411 Remote ID message or by a message
 * pack. onScanResult decodes it, gets or creates the aircraft of the sender's MAC value, records
 * the connection (address, RSSI, source tag, time), sets each message on the aircraft, runs the
 * spoofing checks and tells the listener: onAircraftDetected for a new address, then
 * onAircraftUpdated. A frame too short, of an unknown message type or with a broken pack changes
 * nothing. The scanners post their frames to the main looper, and the sink runs on the caller's
 * thread.
 *
 * Message layouts (ASTM F3411-22a; byte 0 of each message: type in the upper nibble, protocol
 * version in the lower; multi-byte values little-endian):
 *   0 Basic ID     1: ID type << 4 | UA type; 2-21: UAS ID, ASCII, null padded.
 *   1 Location     1: status << 4 | height type << 2 | E/W direction << 1 | speed multiplier;
 *                  2: direction (+180 when E/W set); 3: speed (x0.25, or x0.75 + 63.75 with the
 *                  multiplier); 4: vertical speed int8 x0.5; 5-8, 9-12: latitude, longitude int32
 *                  x1e-7; 13-14, 15-16, 17-18: pressure altitude, geodetic altitude, height
 *                  uint16 x0.5 - 1000; 19: vertical << 4 | horizontal accuracy; 20: baro << 4 |
 *                  speed accuracy; 21-22: tenths of a second after the hour; 23: time accuracy.
 *   2 Auth         1: auth type << 4 | page; page 0: 2: last page index, 3: length, 4-7: uint32
 *                  seconds since 2019-01-01 UTC, 8-24: data; pages 1-15: 2-24: data.
 *   3 Self ID      1: description type; 2-24: text.
 *   4 System       1: classification << 2 | operator location type; 2-5, 6-9: operator latitude,
 *                  longitude int32 x1e-7; 10-11: area count; 12: area radius x10 m; 13-14, 15-16:
 *                  area ceiling, floor uint16 x0.5 - 1000; 17: EU category << 4 | EU class;
 *                  18-19: operator altitude uint16 x0.5 - 1000; 20-23: uint32 seconds since
 *                  2019-01-01 UTC.
 *   5 Operator ID  1: operator ID type; 2-21: operator ID, ASCII, null padded.
 *   F Pack         1: message size (25); 2: message count (1 to 9); 3 on: the messages.
 */
package talvator.dars;

import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ScanResultSink {

    public interface Listener {
        void onAircraftUpdated(AircraftObject aircraft);

        void onAircraftDetected(AircraftObject aircraft);
    }

    private static final String TAG = "ScanResultSink";
    private static final int MESSAGE_SIZE = 25;
    /** Unix seconds at 2019-01-01 00:00:00 UTC, where Remote ID timestamps start. */
    private static final long RID_EPOCH_SECONDS = 1546300800L;

    private final Listener listener;
    private final GpsSpoofDetector spoofDetector = new GpsSpoofDetector();
    private final ConcurrentHashMap<Long, AircraftObject> aircraftMap = new ConcurrentHashMap<>();

    /** The user's own position, kept up to date by the map component. */
    public Location selfLocation;

    public ScanResultSink(Listener listener) {
        this.listener = listener;
    }

    public GpsSpoofDetector getSpoofDetector() {
        return spoofDetector;
    }

    /** Aircraft by the sender's MAC value. */
    public ConcurrentHashMap<Long, AircraftObject> getAircraftMap() {
        return aircraftMap;
    }

    /**
     * Takes one frame from a scanner.
     *
     * @param frame         type byte, then a Remote ID message or message pack
     * @param address       the sender's MAC as text
     * @param mac           the sender's MAC value, the aircraft's key
     * @param rssi          signal strength in dBm
     * @param receivedNanos elapsed-realtime nanoseconds of reception
     * @param fields        collects the decoded messages for the CSV line
     * @param transport     the scanner's source tag
     */
    public void onScanResult(byte[] frame, String address, long mac, int rssi, long receivedNanos,
            IdentityFieldBuilder fields, String transport) {
        List<VersionedStatus> messages = new ArrayList<>();
        if (frame == null || !decode(frame, 1, frame.length - 1, receivedNanos, messages, true)) {
            Log.d(TAG, "dropped malformed frame from " + address);
            return;
        }
        AircraftObject aircraft = aircraftMap.get(mac);
        boolean isNew = aircraft == null;
        if (isNew) {
            aircraft = new AircraftObject(mac);
            aircraftMap.put(mac, aircraft);
        }
        aircraft.setConnection(connectionRecord(aircraft.getConnection(), address, rssi,
                transport, receivedNanos, frame[1] & 0x0F));

        boolean located = false;
        for (VersionedStatus m : messages) {
            RemoteIdData.Message<?> entry;
            if (m instanceof BasicIdMessage) {
                BasicIdMessage id = (BasicIdMessage) m;
                BasicIdMessage first = aircraft.getIdentifier1();
                if (first == null || first.getIdType() == id.getIdType()) {
                    aircraft.setIdentifier1(id);
                } else {
                    aircraft.setIdentifier2(id);
                }
                entry = new RemoteIdData.Message<>(RemoteIdData.MessageType.BASIC_ID, new RemoteIdData.BasicId(id));
            } else if (m instanceof Location2) {
                aircraft.setLocation((Location2) m);
                located = true;
                entry = new RemoteIdData.Message<>(RemoteIdData.MessageType.LOCATION, new RemoteIdData.Location((Location2) m));
            } else if (m instanceof AuthMessage) {
                aircraft.setAuthentication(aircraft.mergeAuthentication((AuthMessage) m));
                entry = new RemoteIdData.Message<>(RemoteIdData.MessageType.AUTH, new RemoteIdData.Authentication((AuthMessage) m));
            } else if (m instanceof Mission) {
                aircraft.setSelfId((Mission) m);
                entry = new RemoteIdData.Message<>(RemoteIdData.MessageType.SELFID, new RemoteIdData.SelfId((Mission) m));
            } else if (m instanceof OperatorLocation) {
                aircraft.setSystem((OperatorLocation) m);
                entry = new RemoteIdData.Message<>(RemoteIdData.MessageType.SYSTEM, new RemoteIdData.SystemMsg((OperatorLocation) m));
            } else {
                aircraft.setOperatorId((BoundedPayloadRecord) m);
                entry = new RemoteIdData.Message<>(RemoteIdData.MessageType.OPERATOR_ID, new RemoteIdData.OperatorId((BoundedPayloadRecord) m));
            }
            if (fields != null) {
                fields.add(entry);
            }
        }

        spoofDetector.checkSerial(aircraft, mac);
        // The position history takes one point per Location message, so other messages cannot
        // make a moving aircraft look frozen.
        if (located) {
            spoofDetector.checkPosition(aircraft);
        }
        spoofDetector.checkOperatorDistance(aircraft);

        if (isNew) {
            listener.onAircraftDetected(aircraft);
        } else {
            listener.onAircraftUpdated(aircraft);
        }
    }

    /**
     * The connection record of this frame: durationMillis runs from the first frame of the
     * address (baseRealtimeNanos) to this one (endNanos), count counts the frames.
     */
    private static DurationRecord connectionRecord(DurationRecord previous, String address,
            int rssi, String transport, long receivedNanos, int version) {
        DurationRecord rec = new DurationRecord();
        rec.address = address;
        rec.rssi = rssi;
        rec.transport = transport;
        rec.timestamp = System.currentTimeMillis();
        rec.baseRealtimeNanos = previous != null ? previous.baseRealtimeNanos : receivedNanos;
        rec.endNanos = receivedNanos;
        rec.durationMillis = (receivedNanos - rec.baseRealtimeNanos) / 1_000_000L;
        rec.count = previous != null ? previous.count + 1 : 1;
        rec.setVersion(version);
        rec.setBaseRealtimeNanos(receivedNanos);
        return rec;
    }

    /** Decodes the message (or pack) at off into out; false when it is malformed. */
    private static boolean decode(byte[] b, int off, int len, long receivedNanos,
            List<VersionedStatus> out, boolean packAllowed) {
        if (len < MESSAGE_SIZE) {
            return false;
        }
        int type = (b[off] >> 4) & 0x0F;
        VersionedStatus m;
        switch (type) {
            case 0:
                m = basicId(b, off);
                break;
            case 1:
                m = location(b, off);
                break;
            case 2:
                m = auth(b, off);
                break;
            case 3: {
                Mission selfId = new Mission();
                selfId.setType(b[off + 1] & 0xFF);
                selfId.setText(Arrays.copyOfRange(b, off + 2, off + 25));
                m = selfId;
                break;
            }
            case 4:
                m = system(b, off);
                break;
            case 5: {
                BoundedPayloadRecord operatorId = new BoundedPayloadRecord();
                operatorId.setOperatorIdType(b[off + 1] & 0xFF);
                operatorId.setPayload(Arrays.copyOfRange(b, off + 2, off + 22));
                m = operatorId;
                break;
            }
            case 0x0F: {
                int size = b[off + 1] & 0xFF;
                int count = b[off + 2] & 0xFF;
                if (!packAllowed || size != MESSAGE_SIZE || count < 1 || count > 9
                        || len < 3 + count * size) {
                    return false;
                }
                for (int i = 0; i < count; i++) {
                    if (!decode(b, off + 3 + i * size, size, receivedNanos, out, false)) {
                        return false;
                    }
                }
                return true;
            }
            default:
                return false;
        }
        m.setVersion(b[off] & 0x0F);
        m.setBaseRealtimeNanos(receivedNanos);
        out.add(m);
        return true;
    }

    private static BasicIdMessage basicId(byte[] b, int off) {
        BasicIdMessage m = new BasicIdMessage();
        m.setIdType((b[off + 1] >> 4) & 0x0F);
        m.setUaType(b[off + 1] & 0x0F);
        m.setUasId(Arrays.copyOfRange(b, off + 2, off + 22));
        return m;
    }

    private static Location2 location(byte[] b, int off) {
        Location2 m = new Location2();
        int flags = b[off + 1] & 0xFF;
        m.setStatus(flags >> 4);
        m.setHeightType((flags >> 2) & 1);
        m.setDirection((b[off + 2] & 0xFF) + ((flags & 0x02) != 0 ? 180 : 0));
        int speed = b[off + 3] & 0xFF;
        m.setHorizontalSpeed((flags & 0x01) != 0 ? speed * 0.75 + 255 * 0.25 : speed * 0.25);
        m.setVerticalSpeed(b[off + 4] * 0.5);
        m.setLatitude(int32(b, off + 5) * 1e-7);
        m.setLongitude(int32(b, off + 9) * 1e-7);
        m.pressureAltitude = altitude(b, off + 13);
        m.setAltitude(altitude(b, off + 15));
        m.setHeight(altitude(b, off + 17));
        m.verticalAccuracy = (b[off + 19] >> 4) & 0x0F;
        m.horizontalAccuracy = b[off + 19] & 0x0F;
        m.baroAccuracy = (b[off + 20] >> 4) & 0x0F;
        m.speedAccuracy = b[off + 20] & 0x0F;
        int tenths = uint16(b, off + 21);
        m.setTimestamp(tenths <= 36000 ? tenths / 10.0 : Double.NaN);
        m.timeAccuracy = b[off + 23] & 0x0F;
        return m;
    }

    private static AuthMessage auth(byte[] b, int off) {
        AuthMessage m = new AuthMessage();
        m.setAuthType((b[off + 1] >> 4) & 0x0F);
        m.pageNumber = b[off + 1] & 0x0F;
        m.setReceivedAt(System.currentTimeMillis());
        int dataOffset;
        int start;
        int length;
        if (m.pageNumber == 0) {
            m.setLastPageIndex(b[off + 2] & 0xFF);
            m.setDataLength(b[off + 3] & 0xFF);
            long seconds = int32(b, off + 4) & 0xFFFFFFFFL;
            m.setLastTimestamp(seconds == 0 ? 0 : seconds + RID_EPOCH_SECONDS);
            dataOffset = off + 8;
            start = 0;
            length = 17;
        } else {
            dataOffset = off + 2;
            start = 17 + 23 * (m.pageNumber - 1);
            length = 23;
        }
        // The page sits at its offset in the whole authentication data.
        byte[] data = new byte[start + length];
        System.arraycopy(b, dataOffset, data, start, length);
        m.setAuthData(data);
        return m;
    }

    private static OperatorLocation system(byte[] b, int off) {
        OperatorLocation m = new OperatorLocation();
        int flags = b[off + 1] & 0xFF;
        m.setClassification((flags >> 2) & 0x07);
        m.setLocationType(flags & 0x03);
        m.setLatitude(int32(b, off + 2) * 1e-7);
        m.setLongitude(int32(b, off + 6) * 1e-7);
        m.setAreaCount(uint16(b, off + 10));
        m.setAreaRadius((b[off + 12] & 0xFF) * 10);
        m.ceiling = altitude(b, off + 13);
        m.floor = altitude(b, off + 15);
        if (m.getClassification() == OperatorLocation.ClassificationType.EU) {
            m.setEu((b[off + 17] >> 4) & 0x0F, b[off + 17] & 0x0F);
        }
        m.setAltitude(altitude(b, off + 18));
        long seconds = int32(b, off + 20) & 0xFFFFFFFFL;
        m.setTimestamp(seconds == 0 ? 0 : seconds + RID_EPOCH_SECONDS);
        return m;
    }

    private static int uint16(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
    }

    private static int int32(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8 | (b[i + 2] & 0xFF) << 16 | b[i + 3] << 24;
    }

    /** uint16 in half metres from -1000 m (0 reads -1000, the "no value" of the standard). */
    private static double altitude(byte[] b, int i) {
        return uint16(b, i) * 0.5 - 1000;
    }
}
