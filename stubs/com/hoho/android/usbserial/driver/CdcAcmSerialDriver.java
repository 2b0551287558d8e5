/*
 * Stand-in for the USB serial driver (usb-serial-for-android): the CDC-ACM driver, with one port.
 * The port reads the bytes its StandInDevice was given.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class CdcAcmSerialDriver implements UsbSerialDriver {

    private final UsbDevice device;
    private final UsbSerialPort port = new Port();

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    private final class Port implements UsbSerialPort {
        private UsbDeviceConnection connection;

        @Override
        public synchronized void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) throw new IOException("Already open");
            this.connection = connection;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity)
                throws IOException {
            // Ignores all four settings and only checks that the port is open, whereas the
            // library's CDC-ACM port sends the line coding to the device.
            checkOpen();
        }

        /**
         * DTR here and RTS below are likewise only checked for an open port and never sent to the
         * device, unlike in the library.
         */
        @Override
        public void setDTR(boolean value) throws IOException {
            checkOpen();
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            checkOpen();
        }

        @Override
        public int read(byte[] dest, int timeoutMs) throws IOException {
            checkOpen();
            BlockingQueue<Byte> q = StandInDevice.queue(device.getDeviceName());
            try {
                Byte first = timeoutMs == 0 ? q.take() : q.poll(timeoutMs, TimeUnit.MILLISECONDS);
                if (first == null) return 0;
                dest[0] = first;
                int n = 1;
                Byte next;
                while (n < dest.length && (next = q.poll()) != null) dest[n++] = next;
                return n;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Read interrupted");
            }
        }

        @Override
        public synchronized void close() throws IOException {
            if (connection == null) throw new IOException("Already closed");
            connection.close();
            connection = null;
        }

        private synchronized void checkOpen() throws IOException {
            if (connection == null) throw new IOException("Port not open");
        }
    }
}
