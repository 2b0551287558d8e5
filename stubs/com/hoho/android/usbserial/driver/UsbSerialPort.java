/*
 * Stand-in for the USB serial driver (usb-serial-for-android): one serial port of a device.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {

    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void setDTR(boolean value) throws IOException;

    void setRTS(boolean value) throws IOException;

    /** Reads up to dest.length bytes, waiting at most timeoutMs (0: until data); 0 on timeout. */
    int read(byte[] dest, int timeoutMs) throws IOException;

    void close() throws IOException;
}
