/*
 * Sets the scanner's output mode at construction and turns a scan result intent into text, keeping
 * the reported barcode type byte.
 */
package au.com.lanvidex.posterminal;

import android.content.Intent;
import android.device.ScanDevice;

public class ScanStuff extends ScanDevice {
    public static final String SCAN_ACTION = "scan.rcv.message";
    public byte BarcodeType;

    ScanStuff(int impl) {
        setOutScanMode(impl);
    }

    public String GetBarCode(Intent Barintent) {
        byte[] barcode = Barintent.getByteArrayExtra("barocode");
        int barocodelen = Barintent.getIntExtra("length", 0);
        BarcodeType = Barintent.getByteExtra("barcodeType", (byte) 0);
        // Only the first length bytes are decoded, with the platform default charset.
        return  new String(barcode, 0, barocodelen);
    }

}
