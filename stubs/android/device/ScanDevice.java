// Stand-in for the till's barcode scanner service; a scan reaches the app as the "scan.rcv.message" broadcast (extras "barocode" byte[], "length" int, "barcodeType" byte), which a run sends itself.
package android.device;

import android.util.Log;

public class ScanDevice {
    private static final String TAG = "ScanDevice";

    public void setOutScanMode(int mode) {
        Log.i(TAG, "out scan mode " + mode);
    }

    public void stopScan() {
        Log.i(TAG, "stopScan");
    }
}
