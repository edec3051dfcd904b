// Stand-in for the till's built-in NFC module, as a working module with no card in its field.
package android.pt;

import android.util.Log;

public class Cnfc {
    public int open() {
        Log.i("Cnfc", "open");
        return 0;
    }

    public void close() {
        Log.i("Cnfc", "close");
    }

    /**
     * 0: no card found (1 and 2 would be the card types found).
     */
    public int seek(byte[] uid) {
        return 0;
    }

    public int activate() {
        return -1;
    }

    public int exeAPDU(byte[] command, int length, byte[] response) {
        return -1;
    }

    public int move() {
        return 0;
    }
}
