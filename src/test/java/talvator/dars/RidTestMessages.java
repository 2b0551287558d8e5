/*
 * Builds ASTM F3411 Remote ID messages for the radio tests, as a drone sends them: 25 bytes each,
 * byte 0 the message type (upper nibble) and protocol version 2, multi-byte values little-endian,
 * latitude and longitude int32 in units of 1e-7 degree.
 */
package talvator.dars;

import java.nio.charset.StandardCharsets;

final class RidTestMessages {

    private RidTestMessages() {}

    /** Basic ID (type 0x0): serial number (ID type 1), helicopter or multirotor (UA type 2). */
    static byte[] basicId(String serial) {
        byte[] m = new byte[25];
        m[0] = 0x02;
        m[1] = (1 << 4) | 2;
        byte[] id = serial.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(id, 0, m, 2, Math.min(id.length, 20));
        return m;
    }

    /** Location (type 0x1): airborne, at the given position. */
    static byte[] location(double lat, double lon) {
        byte[] m = new byte[25];
        m[0] = 0x12;
        m[1] = 2 << 4;
        putInt(m, 5, (int) Math.round(lat * 1e7));
        putInt(m, 9, (int) Math.round(lon * 1e7));
        return m;
    }

    /** System (type 0x4): the operator's position. */
    static byte[] system(double lat, double lon) {
        byte[] m = new byte[25];
        m[0] = 0x42;
        putInt(m, 2, (int) Math.round(lat * 1e7));
        putInt(m, 6, (int) Math.round(lon * 1e7));
        return m;
    }

    /** Message pack (type 0xF): message size 25, count, then the messages. */
    static byte[] pack(byte[]... messages) {
        byte[] p = new byte[3 + 25 * messages.length];
        p[0] = (byte) 0xF2;
        p[1] = 25;
        p[2] = (byte) messages.length;
        for (int i = 0; i < messages.length; i++) System.arraycopy(messages[i], 0, p, 3 + 25 * i, 25);
        return p;
    }

    /** Bytes before the message: application code 0x0D (BLE) or OUI and type (Wi-Fi), counter. */
    static byte[] prefix(byte[] head, byte[] body) {
        byte[] out = new byte[head.length + body.length];
        System.arraycopy(head, 0, out, 0, head.length);
        System.arraycopy(body, 0, out, head.length, body.length);
        return out;
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
        b[at + 3] = (byte) (v >> 24);
    }
}
