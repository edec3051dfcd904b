/*
 * Polls an android.pt.nfc reader: enableForegroundDispatch posts a task to a Handler, and the task
 * calls seek with a 4-byte buffer and reposts itself every 100 ms. The Handler is bound to the
 * thread that constructs this object, so construction needs a thread with a Looper.
 */
package au.com.lanvidex.posterminal;

import android.content.Context;
import android.os.Handler;
import android.pt.nfc.Nfc;

import java.util.TimerTask;

public class tNFC7003 extends Nfc{
    private Context context;
    private Handler TimerHandler;
    private final int reading_tmr = 100;
    private checkNFCTag NFCTmr;

    private class checkNFCTag extends TimerTask
    {
        @Override
        public void run()
        {
            byte[] TagNr = new byte[4];
            seek(TagNr);
            TimerHandler.postDelayed(this, reading_tmr);
        }

    }

    public tNFC7003(Context ctx)
    {
         context = ctx;
         TimerHandler = new Handler();
         NFCTmr = new checkNFCTag();
    }

    public void enableForegroundDispatch()
    {
        TimerHandler.postDelayed(NFCTmr, 0);
    }

    public void disableForegroundDispatch(){}
}
