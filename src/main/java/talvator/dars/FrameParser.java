/*
 * Splits the byte stream from the USB DARS receiver into records. The stream may break anywhere,
 * so bytes are kept until a whole record has arrived; bytes before a sync pair are dropped.
 *
 * Framing, one record after another:
 *   0xAA 0x55   sync pair
 *   len         one byte, the number of record bytes that follow (0..255)
 *   record      len bytes
 * A record of length 0 is a heartbeat. A record of 34 bytes or more is a detection, laid out as
 * the frames of the external scanner's GATT link:
 *   [0..5]   sender MAC address, most significant byte first
 *   [6]      RSSI in dBm, signed
 *   [7]      type: the Remote ID message type (upper nibble of the message's first byte)
 *   [8..32]  one 25-byte ASTM F3411 Remote ID message
 *   [33]     channel
 * Bytes past 34 are ignored; records of other lengths are skipped.
 */
package talvator.dars;

public class FrameParser {

    public interface Listener {
        /**
         * @param frame   the whole record; frame[0..5] is the MAC address
         * @param rssi    signal strength in dBm
         * @param messageType the record's type byte
         * @param payload the 25-byte Remote ID message
         */
        void onFrame(byte[] frame, int rssi, int messageType, byte[] payload);

        void onHeartbeat();
    }

    static final int SYNC_1 = 0xAA;
    static final int SYNC_2 = 0x55;
    static final int FRAME_LENGTH = 34;
    private static final int MESSAGE_SIZE = 25;

    private final Listener listener;
    /** Bytes received but not yet consumed: at most one partial record after a sync pair. */
    private byte[] pending = new byte[0];

    public FrameParser(Listener listener) {
        this.listener = listener;
    }

    /** Takes the first len bytes of buf and reports every record they complete. */
    public void feed(byte[] buf, int len) {
        byte[] data = new byte[pending.length + len];
        System.arraycopy(pending, 0, data, 0, pending.length);
        System.arraycopy(buf, 0, data, pending.length, len);
        int pos = 0;
        while (true) {
            while (pos + 1 < data.length
                    && !((data[pos] & 0xFF) == SYNC_1 && (data[pos + 1] & 0xFF) == SYNC_2)) {
                pos++;
            }
            if (pos + 3 > data.length) break;
            int recordLength = data[pos + 2] & 0xFF;
            if (pos + 3 + recordLength > data.length) break;
            byte[] record = new byte[recordLength];
            System.arraycopy(data, pos + 3, record, 0, recordLength);
            pos += 3 + recordLength;
            if (recordLength == 0) {
                listener.onHeartbeat();
            } else if (recordLength >= FRAME_LENGTH) {
                byte[] payload = new byte[MESSAGE_SIZE];
                System.arraycopy(record, 8, payload, 0, MESSAGE_SIZE);
                listener.onFrame(record, record[6], record[7] & 0xFF, payload);
            }
        }
        // A lone last byte may be the first half of a sync pair, so it is kept.
        pending = new byte[data.length - pos];
        System.arraycopy(data, pos, pending, 0, pending.length);
    }
}
