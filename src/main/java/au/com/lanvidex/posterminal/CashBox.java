/*
 * Opens the till's cash drawer in one of two ways: by pulsing a GPIO line through CommonApi on
 * devices flagged AmIATill, or by calling ZCSTill on devices flagged AmIZCSTill. Both flags are
 * checked separately, so both paths run if both are set. getInstance hands out one shared
 * instance. On a GPIO till its constructor sets the line as an output driven low, OpenCashBox
 * drives it high, and a Handler message posted 1500 ms later drives it low again.
 */
package au.com.lanvidex.posterminal;

import android.os.Handler;
import android.os.Message;
import android.zyapi.CommonApi;

public class CashBox {
    private static CashBox mInstance = null;
    private final static int MSG_CLOSE_BOX  = 0x11;
    private CommonApi mCommonApi = null;
    private int GPIO_BOX_POWER = 68;

    public static CashBox getInstance() {
        if(mInstance == null) {
            mInstance = new CashBox();
        }
        return mInstance;
    }

    public CashBox(){
        if (POSApplication.AmIATill) {
            mCommonApi = new CommonApi();
            mCommonApi.setGpioDir(GPIO_BOX_POWER, 1);
            mCommonApi.setGpioOut(GPIO_BOX_POWER, 0);
        }
    }

    public void OpenCashBox() {
        if (POSApplication.AmIATill) {
            try {
                mCommonApi.setGpioOut(GPIO_BOX_POWER, 1);
                // Ends the high pulse after 1500 ms through handleMessage below. Any exception
                // from either call is ignored.
                mHandler.sendEmptyMessageDelayed(MSG_CLOSE_BOX, 1500);
            } catch (Exception e) {
            }
        }
        if (POSApplication.AmIZCSTill){
            ZCSTill.open_cash_box();
        }
    }

    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CLOSE_BOX:{
                    mCommonApi.setGpioOut(GPIO_BOX_POWER, 0);
                };
            }
        }
    };
}
