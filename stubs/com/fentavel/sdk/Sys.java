// Stand-in for the card-terminal SDK's system device: SDK start-up, power and the customer LCD, which logs the size of each bitmap shown.
package com.fentavel.sdk;

import android.graphics.Bitmap;
import android.util.Log;

public class Sys {
    private static final String TAG = "Sys";

    public static ConnectTypeEnum getConnectType() {
        return ConnectTypeEnum.SPI;
    }

    /**
     * 0: the SDK is up.
     */
    public int sdkInit() {
        Log.i(TAG, "sdkInit");
        return 0;
    }

    public void sysPowerOn() {
        Log.i(TAG, "sysPowerOn");
    }

    public void showBitmapOnLcd(Bitmap bitmap, boolean refresh) {
        Log.i(TAG, "LCD bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
