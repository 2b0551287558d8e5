/*
 * Shared by the radio scanners: hands Remote ID data as the radios carry it (ASTM F3411: one
 * 25-byte message or a message pack) to the ScanResultSink on the main thread. The sink takes a
 * type byte followed by the message or pack; the type byte is the message type, the upper nibble
 * of the first message byte (0xF for a pack). The sender's address goes with it as text (six hex
 * bytes, colon separated, upper case) and as a number.
 */
package talvator.dars;

import android.os.Handler;

import java.util.Locale;

final class RemoteIdMessages {

    static final int MESSAGE_SIZE = 25;

    private RemoteIdMessages() {}

    /** Posts the message or pack that starts at offset in data to the sink on the handler. */
    static void deliver(Handler handler, ScanResultSink sink, byte[] data, int offset,
                        String address, int rssi, long rxNanos, String source) {
        if (data == null || data.length < offset + MESSAGE_SIZE) return;
        String mac = address.toUpperCase(Locale.US);
        long macValue;
        try {
            macValue = Long.parseLong(mac.replace(":", ""), 16);
        } catch (NumberFormatException e) {
            return;
        }
        byte[] frame = new byte[1 + data.length - offset];
        frame[0] = (byte) ((data[offset] & 0xFF) >> 4);
        System.arraycopy(data, offset, frame, 1, data.length - offset);
        IdentityFieldBuilder fields = new IdentityFieldBuilder();
        handler.post(() -> sink.onScanResult(frame, mac, macValue, rssi, rxNanos, fields, source));
    }
}
