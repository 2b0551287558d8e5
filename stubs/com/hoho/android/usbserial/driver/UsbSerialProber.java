/*
 * Stand-in for the USB serial driver (usb-serial-for-android): finds the attached USB devices
 * that a driver of the probe table serves. Only the CDC-ACM driver is stood in for, so the
 * default table is empty and callers add their devices to it.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

    private final ProbeTable probeTable;

    public UsbSerialProber(ProbeTable probeTable) {
        this.probeTable = probeTable;
    }

    public static ProbeTable getDefaultProbeTable() {
        return new ProbeTable();
    }

    /** A driver for each attached device the table knows. */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            Class<? extends UsbSerialDriver> cls =
                    probeTable.findDriver(device.getVendorId(), device.getProductId());
            if (cls == null) continue;
            try {
                drivers.add(cls.getConstructor(UsbDevice.class).newInstance(device));
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        return drivers;
    }
}
