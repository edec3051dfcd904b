/*
 * Process-wide application object holding the static state that screens share: the logged-in
 * employee, device flags, version name and the screen currently in front. onCreate sets up the
 * database, checks its tables, and loads products and categories. It then sets AmIZCSTill when the
 * device name contains a fixed marker and tries to start the till API. If any till call throws,
 * mPosApi stays null and AmIATill stays false; otherwise AmIATill is set at once, before the till
 * reports back. That report arrives in commEventListener, where command 0 with state 1 shows a
 * toast, drives a GPIO line and opens the bank terminal serial port.
 */
package au.com.lanvidex.posterminal;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.posapi.PosApi;
import android.widget.Toast;


public class POSApplication extends Application {
    public static String TAG = "POSAPPDBG";


    PosApi mPosApi = null;
    public static final String empty_ref = "00000000-0000-0000-0000-000000000000";
    PosApi.OnCommEventListener commEventListener;
    public static boolean AmIATill = false;
    public static boolean AmIZCSTill = false;

    /**
     * Set by the constructor, so it normally refers to the object the platform created.
     */
    static POSApplication instance = null;
    public static ZCSTill zcs_till = null;
    public static tEmployee logged_in_employee = null;
    public static String version_name = null;
    

    /**
     * Has the same name as the static field; returns that employee's tag UID, or null when nobody
     * is logged in.
     */
    public static String logged_in_employee() {
        if (logged_in_employee != null) return logged_in_employee.tagUID;
        return  null;
    }

    /**
     * Joins first and last name with a space, or gives "n/a" when nobody is logged in.
     */
    public static String employee_name() {
        if (logged_in_employee != null) return logged_in_employee.FirstName + " " + logged_in_employee.LastName;
        return  "n/a";
    }


    /**
     * Kept up to date by MyActivity: set in onResume, and cleared in onPause or onDestroy only if
     * it still points at that screen.
     */
    private MyActivity mCurrentActivity = null;

    public MyActivity getCurrentActivity(){
        return mCurrentActivity;
    }

    public void setCurrentActivity(MyActivity mCurrentActivity){
        this.mCurrentActivity = mCurrentActivity;
    }

    public POSApplication() {
        super.onCreate();
        instance = this;
    }

    /**
     * Returns the instance recorded by the constructor; builds a new one only if no constructor
     * has run.
     */
    public static POSApplication getInstance() {
        if (instance == null) {
            instance = new POSApplication();
        }
        return instance;
    }

    /**
     * A case-insensitive prefix test avoids repeating the maker: model "X1" from maker "Acme"
     * gives "Acme X1", while model "acme X1" is returned as it is.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        commEventListener = new PosApi.OnCommEventListener() {
            @Override
            public void onCommState(int cmdFlag, int state, byte[] resp, int respLen) {
                // Only command 0 is handled; any other command flag is ignored.
                switch (cmdFlag) {
                    case 0:
                        // State 1 counts as success; any other state shows the error toast and
                        // opens nothing.
                        if(state == 1){
                            Toast.makeText(POSApplication.this.getApplicationContext(), "Till initialized", Toast.LENGTH_LONG).show();
                            mPosApi.gpioControl(LedDisplay.GPIO_LED_DISPLAY,0,1);
                            BankTerm232.getInstance().openserialPort(38400);
                        }else{
                            Toast.makeText(POSApplication.this.getApplicationContext(), "Till initialization error", Toast.LENGTH_LONG).show();
                        }
                        break;
                    default:
                        break;
                }
            }
        };

         // Database construction and the table check come before the product and category loads.
         new TDataBase(this);
         TDataBase.CheckTables();
         TProducts.getInstance().LoadAllProducts();
         tCategory.LoadAllCategories();

         if (getDeviceName().contains("ZCS")) {
            AmIZCSTill = true;
        }


        // Catches Throwable, not just Exception, so class or native linkage errors also land here.
        // AmIATill is set only after all three calls return.
        try {
            mPosApi = PosApi.getInstance(this);
            mPosApi.setOnComEventListener(commEventListener);
            mPosApi.initPosDev("ima3507");
            AmIATill = true;
        } catch (Throwable e) {
            mPosApi = null;
        }

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // mPosApi stays null on devices without the till API
        if (mPosApi != null) {
            mPosApi.closeDev();
        }
    }


    /**
     * Callers must handle a null result here.
     */
    public PosApi getPosApi(){
        return mPosApi;
    }

    public Context getAppcontext() {
        return getApplicationContext();
    }
    public static boolean HaveSecondMonitor;

}
