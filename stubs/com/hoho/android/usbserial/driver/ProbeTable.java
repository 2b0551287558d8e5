/*
 * Stand-in for the USB serial driver (usb-serial-for-android): which driver serves which USB
 * vendor and product id.
 */
package com.hoho.android.usbserial.driver;

import android.util.Pair;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProbeTable {

    private final Map<Pair<Integer, Integer>, Class<? extends UsbSerialDriver>> table =
            new ConcurrentHashMap<>();

    public ProbeTable addProduct(int vendorId, int productId,
            Class<? extends UsbSerialDriver> driverClass) {
        table.put(Pair.create(vendorId, productId), driverClass);
        return this;
    }

    Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return table.get(Pair.create(vendorId, productId));
    }
}
