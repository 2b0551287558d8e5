/*
 * Stand-in for the USB serial driver: the device end. No USB hardware is driven here; a stand-in
 * device is given the bytes it sends through give(deviceName, bytes), and the port opened on
 * that device (UsbDevice.getDeviceName()) reads them in order.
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

    static BlockingQueue<Byte> queue(String deviceName) {
        return SENT.computeIfAbsent(deviceName, k -> new LinkedBlockingQueue<>());
    }
}
