/*
 * Shows a running sale total on the till's LED number display and on the back monitor. The LED is
 * written only on a till with a PosApi handle; the back monitor text goes through ZCSTill. Each
 * getInstance call makes a new object that takes the PosApi handle from the application.
 */
package au.com.lanvidex.posterminal;

import android.os.Handler;
import android.os.Message;
import android.posapi.PosApi;

public class LedDisplay {
    private PosApi mApi = null;
    private static final int MSG_SET_ZERO = 18;
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
        }
    };
    public static final byte GPIO_LED_DISPLAY = 0x20;

    static private LedDisplay mInstance=null;


    public static LedDisplay getInstance() {
        return new LedDisplay();
    }

    public LedDisplay(){
        mApi = POSApplication.getInstance().getPosApi();
    }

    /**
     * A tot_items of -1 switches the top line to "TOP UP A TAG"; 3 gives "Items: 3". On a till
     * with PosApi, an empty formatted amount returns at once, so the back monitor is not updated
     * either.
     */
    public void ShowText(int tot_items,double amount){
        String amount_str=tMisc.FmtMoney(amount);
        if (POSApplication.AmIATill && mApi!=null){
            if (amount_str.isEmpty())
                return;
            byte[] mm = amount_str.getBytes();
            if (mm == null)
                return;
            // Sends the formatted amount's bytes and their count to the LED.
            mApi.ledNumber(mm, mm.length);
        }
        String top_line="TOP UP A TAG";
        if (tot_items!=-1)
            top_line="Items: "+String.valueOf(tot_items);
        ZCSTill.display_text(top_line+"\nTot: "+amount_str);
    }

    /**
     * Joins the two lines with a newline, the same layout ShowText uses.
     */
    public void ShowBackMonitorText(String line1, String line2){
        ZCSTill.display_text(line1+"\n"+line2);
    }
}
