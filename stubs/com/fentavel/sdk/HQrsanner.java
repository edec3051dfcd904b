// Stand-in for the card-terminal SDK's QR scanner driver, logging its control and power settings.
package com.fentavel.sdk;

import android.util.Log;

public class HQrsanner {
    public void QRScanerCtrl(byte mode) {
        Log.i("HQrsanner", "ctrl " + mode);
    }

    public void QRScanerPowerCtrl(byte power) {
        Log.i("HQrsanner", "power " + power);
    }
}
