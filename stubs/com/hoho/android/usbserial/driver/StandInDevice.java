/*
 * Stand-in for the USB serial driver: the device end. No USB hardware is driven here; a stand-in
 * device is given the bytes it sends through give(deviceName, bytes), and the port opened on
 * that device (UsbDevice.getDeviceName()) reads them in order. detection() and heartbeat() give
 * the bytes the DARS receiver sends, in the framing talvator.dars.FrameParser describes.
 */
package com.hoho.android.usbserial.driver;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public final class StandInDevice {

    private static final Map<String, BlockingQueue<Byte>> SENT = new ConcurrentHashMap<>();

    private StandInDevice() {
    }

    /** Gives the named device bytes to send to its port. */
    public static void give(String deviceName, byte[] bytes) {
        BlockingQueue<Byte> q = queue(deviceName);
        for (byte b : bytes) q.add(b);
    }

    /**
     * One detection record: 0xAA 0x55, length 34, then the sender's MAC (6 bytes), the RSSI in
     * dBm, the message type (upper nibble of the message's first byte), the 25-byte Remote ID
     * message and the channel.
     */
    public static byte[] detection(byte[] mac, int channel, byte[] message, int rssi) {
        byte[] f = new byte[3 + 34];
        f[0] = (byte) 0xAA;
        f[1] = 0x55;
        f[2] = 34;
        System.arraycopy(mac, 0, f, 3, 6);
        f[9] = (byte) rssi;
        f[10] = (byte) ((message[0] & 0xFF) >> 4);
        System.arraycopy(message, 0, f, 11, 25);
        f[36] = (byte) channel;
        return f;
    }

    /** One heartbeat record: 0xAA 0x55 and length 0. */
    public static byte[] heartbeat() {
        return new byte[] {(byte) 0xAA, 0x55, 0};
    }

    static BlockingQueue<Byte> queue(String deviceName) {
        return SENT.computeIfAbsent(deviceName, k -> new LinkedBlockingQueue<>());
    }
}
