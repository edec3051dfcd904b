/*
 * Keeps one Cnfc object behind the use flag. open sets the flag only when the Cnfc open result is
 * zero or more, and close clears it. seek, activate, exeAPDU and move return -1 until an open has
 * succeeded.
 */
package android.pt.nfc;

import android.pt.Cnfc;

public class Nfc {
    Cnfc cnfc = null;
    boolean use = false;

    public static String getVersion() {
        return "V1.1";
    }

    public int open() {
        cnfc = new Cnfc();
        int ret = cnfc.open();
        if (ret < 0)
            return -1;
        use = true;
        return ret;
    }

    public int close() {
        if (!use)
            return 0;
        cnfc.close();
        use = false;
        cnfc = null;
        return 0;
    }

    public int seek(byte[] data) {
        if (!use)
            return -1;
        int card_tpy = cnfc.seek(data);
        // Only seek results 1 and 2 count as a card found and map to 0; every other result maps to
        // -1.
        if (card_tpy == 1 || card_tpy == 2)
        {
            return 0;
        }
        return -1;

    }

    public int activate() {
        if (!use)
            return -1;
        return cnfc.activate();

    }

    public int exeAPDU(byte[] in_dat, int in_dat_len, byte[] out_dat) {
        if (!use)
            return -1;
        return cnfc.exeAPDU(in_dat, in_dat_len, out_dat);
    }

    public int move() {
        if (!use)
            return -1;
        return cnfc.move();
    }
}
