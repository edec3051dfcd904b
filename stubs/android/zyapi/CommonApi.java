// Stand-in for the till's GPIO API (the cash drawer line), as a working device that logs each GPIO setting.
package android.zyapi;

import android.util.Log;

public class CommonApi {
    private static final String TAG = "CommonApi";

    public void setGpioDir(int gpio, int direction) {
        Log.i(TAG, "gpio " + gpio + " dir " + direction);
    }

    public void setGpioOut(int gpio, int level) {
        Log.i(TAG, "gpio " + gpio + " out " + level);
    }
}
