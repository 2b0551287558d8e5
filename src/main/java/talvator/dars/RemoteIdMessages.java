/*
 * Shared by the radio scanners: splits Remote ID data as the radios carry it (ASTM F3411) into
 * single 25-byte messages and posts each to the ScanResultSink on the main thread. The data holds
 * either one message or a message pack (message type 0xF: header, size of one message, number of
 * messages, then the messages). Each message goes to the sink as its type in the first byte
 * followed by the 25-byte message, with the sender's address as text and as a number.
 */
package talvator.dars;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

final class RemoteIdMessages {

    static final int MESSAGE_SIZE = 25;
    private static final int TYPE_MESSAGE_PACK = 0xF;

    private RemoteIdMessages() {}

    /** Splits the data from offset into messages, each shaped [type][25-byte message]. */
    static List<byte[]> split(byte[] data, int offset) {
        List<byte[]> out = new ArrayList<>();
        if (data == null || data.length < offset + 3) return out;
        if ((data[offset] & 0xFF) >> 4 != TYPE_MESSAGE_PACK) {
            if (data.length >= offset + MESSAGE_SIZE) out.add(shape(data, offset));
            return out;
        }
        int size = data[offset + 1] & 0xFF;
        int count = data[offset + 2] & 0xFF;
        if (size < MESSAGE_SIZE) return out;
        for (int i = 0, at = offset + 3; i < count && at + MESSAGE_SIZE <= data.length; i++, at += size) {
            if ((data[at] & 0xFF) >> 4 != TYPE_MESSAGE_PACK) out.add(shape(data, at));
        }
        return out;
    }

    /**
     * Posts each message of the data to the sink on the handler. The address is six hex bytes
     * separated by colons.
     */
    static void deliver(Handler handler, ScanResultSink sink, byte[] data, int offset,
                        String address, int rssi, long rxNanos, String source) {
        String mac = address.toUpperCase(java.util.Locale.US);
        long macValue;
        try {
            macValue = Long.parseLong(mac.replace(":", ""), 16);
        } catch (NumberFormatException e) {
            return;
        }
        for (byte[] msg : split(data, offset)) {
            IdentityFieldBuilder fields = new IdentityFieldBuilder();
            handler.post(() -> sink.onScanResult(msg, mac, macValue, rssi, rxNanos, fields, source));
        }
    }

    private static byte[] shape(byte[] data, int at) {
        byte[] msg = new byte[1 + MESSAGE_SIZE];
        msg[0] = (byte) ((data[at] & 0xFF) >> 4);
        System.arraycopy(data, at, msg, 1, MESSAGE_SIZE);
        return msg;
    }
}
