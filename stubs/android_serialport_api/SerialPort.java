// Stand-in for the native serial port library: the port is the device node itself, read and written as a file.
package android_serialport_api;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private final InputStream in;
    private final OutputStream out;

    public SerialPort(File device, int baudRate, int dataBits, char parity, int stopBits, int flags) throws IOException {
        Log.i("SerialPort", device + " " + baudRate + " " + dataBits + parity + stopBits);
        in = new FileInputStream(device);
        out = new FileOutputStream(device);
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }
}
