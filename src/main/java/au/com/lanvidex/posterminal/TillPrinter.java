package au.com.lanvidex.posterminal;

/**
 * Receipt printer of the till. Printing goes to the ZCS till's printer; ZCSTill does nothing on
 * other devices.
 */
public class TillPrinter {
    /**
     * Characters per receipt line, as the item lines of TCart are padded to.
     */
    static final int RECEIPT_WIDTH = 32;
    private static TillPrinter mInstance = null;

    public static TillPrinter getInstance() {
        if (mInstance == null) {
            mInstance = new TillPrinter();
        }
        return mInstance;
    }

    /**
     * One receipt line with s centred by leading spaces, ending in a line break. For example,
     * "KITCHEN ORDER" (13 chars) gets 9 spaces. Text of the full width or longer is kept as it is.
     */
    public static String SetCentred(String s) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < (RECEIPT_WIDTH - s.length()) / 2; i++) line.append(' ');
        return line.append(s).append('\n').toString();
    }

    public void PrintText(StringBuilder sb, String footerText) {
        ZCSTill.printReceipt(sb, footerText);
    }
}
