// Stand-in for the till's POS device API (LED number display, GPIO, extension serial port), as an attached, working till that logs what it is given.
package android.posapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class PosApi {
    private static final String TAG = "PosApi";
    private OnCommEventListener listener;

    public interface OnCommEventListener {
        void onCommState(int cmdFlag, int state, byte[] resp, int respLen);
    }

    public static PosApi getInstance(Context context) {
        return new PosApi();
    }

    public void setOnComEventListener(OnCommEventListener listener) {
        this.listener = listener;
    }

    /**
     * The device answers later, on the main thread: command flag 0 (initialisation), state 1
     * (success).
     */
    public void initPosDev(String device) {
        Log.i(TAG, "initPosDev " + device);
        new Handler(Looper.getMainLooper()).post(() -> listener.onCommState(0, 1, new byte[0], 0));
    }

    public void gpioControl(byte gpio, int mode, int level) {
        Log.i(TAG, "gpio " + gpio + " mode " + mode + " level " + level);
    }

    public void ledNumber(byte[] text, int length) {
        Log.i(TAG, "LED " + new String(text, 0, length));
    }

    public int extendSerialInit(int port, int baudRate, int dataBits, int parity, int stopBits, int flowControl) {
        Log.i(TAG, "extendSerialInit port " + port + " baud " + baudRate);
        return 0;
    }

    public void closeDev() {
        Log.i(TAG, "closeDev");
    }
}
