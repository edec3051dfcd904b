// Stand-in for the USB smart-card reader library's reader: it opens, takes escape commands (logged) and has no card in its field.
package com.acs.smartcard;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HexFormat;

public class Reader {
    private static final String TAG = "Reader";
    public static final int CARD_UNKNOWN = 0;
    public static final int CARD_PRESENT = 2;
    public static final int CARD_SPECIFIC = 6;
    public static final int CARD_POWER_DOWN = 0;
    public static final int CARD_WARM_RESET = 2;
    public static final int PROTOCOL_T0 = 1;
    public static final int PROTOCOL_T1 = 2;

    private UsbDevice device;
    private OnStateChangeListener listener;

    public interface OnStateChangeListener {
        void onStateChange(int slotNum, int prevState, int currState);
    }

    public Reader(UsbManager manager) {
    }

    public boolean isSupported(UsbDevice device) {
        return true;
    }

    public void open(UsbDevice device) {
        Log.i(TAG, "open " + device.getDeviceName());
        this.device = device;
    }

    public boolean isOpened() {
        return device != null;
    }

    public UsbDevice getDevice() {
        return device;
    }

    public int getNumSlots() {
        return 1;
    }

    public String getReaderName() {
        return device.getDeviceName();
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Escape command to the reader itself (LCD, LEDs, firmware). Nothing is answered.
     */
    public int control(int slotNum, int controlCode, byte[] command, int commandLength, byte[] response, int responseLength) throws ReaderException {
        Log.i(TAG, "control " + HexFormat.of().formatHex(command, 0, commandLength));
        return 0;
    }

    public byte[] power(int slotNum, int action) throws ReaderException {
        throw new ReaderException("No card");
    }

    public int setProtocol(int slotNum, int preferredProtocols) throws ReaderException {
        throw new ReaderException("No card");
    }

    public int transmit(int slotNum, byte[] command, int commandLength, byte[] response, int responseLength) throws ReaderException {
        throw new ReaderException("No card");
    }
}
