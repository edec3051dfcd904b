// Stand-in for the USB serial library's device: the link to the bank terminal keeps what the app writes, and a run plays the terminal through receive.
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.HexFormat;

public class UsbSerialDevice {
    private static final String TAG = "UsbSerialDevice";
    /**
     * The link last created, so a run can reach the one the app holds.
     */
    public static UsbSerialDevice last;
    /**
     * Every byte the app wrote, in order.
     */
    public final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private UsbSerialInterface.UsbReadCallback callback;

    public static boolean isSupported(UsbDevice device) {
        return true;
    }

    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        last = new UsbSerialDevice();
        return last;
    }

    public void open() {
        Log.i(TAG, "open");
    }

    public void setBaudRate(int baudRate) {
        Log.i(TAG, "baud " + baudRate);
    }

    public void setDataBits(int dataBits) {
    }

    public void setParity(int parity) {
    }

    public void setFlowControl(int flowControl) {
    }

    public void setStopBits(int stopBits) {
    }

    public void read(UsbSerialInterface.UsbReadCallback callback) {
        this.callback = callback;
    }

    public void write(byte[] data) {
        Log.i(TAG, "write " + HexFormat.of().formatHex(data));
        written.write(data, 0, data.length);
    }

    /**
     * Bytes from the terminal, handed to the read callback as they arrive.
     */
    public void receive(byte[] data) {
        callback.onReceivedData(data);
    }
}
