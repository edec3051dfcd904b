/*
 * Base activity for the terminal's screens, holding the shared navigation, options menu, action
 * bar and background sync. onCreate restores the logged-in employee from a saved preference and
 * picks the home screen into the static mainact_ from login state and work mode. It also starts a
 * one-thread scheduler that calls check_srv three seconds after each run ends, until onDestroy
 * shuts it down. Back, the home button and SwitchToAct, which most menu handlers and the PIN
 * callback use, do nothing while isBlocked is true. onResume registers the activity with
 * POSApplication, and onPause and onDestroy unregister it.
 */
package au.com.lanvidex.posterminal;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.fentavel.sdk.DriverManager;
import com.fentavel.sdk.Sys;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MyActivity extends AppCompatActivity {

    final private String TAG = MyActivity.class.getSimpleName();
    public TCart cart;
    public BluetoothDevice mSelectedBluetoothDevice;

    public ProgressBar pb;
    protected NFCStuff nfc;
    protected ActionBar ab;
    private static int timer_periods = 0;
    private static final int SYNC_INTERVAL = 5000;
    private static final int SERVER_POLL_INTERVAL = 30000;
    private static Handler SyncTimerHandler;
    /**
     * Shared by all screens: it is null until the first setOnlineOffline call, which sets it to
     * false at once and to the requested value only when the posted runnable runs on the UI
     * thread.
     */
    private static Boolean is_online = null;
    protected POSApplication posApp;
    /**
     * Home screen class chosen by setMainact_; back and the home button send the user here, and
     * onStart styles the action bar differently for it.
     */
    static Class mainact_;
    static private Context app_context;
    /**
     * Counts check_srv runs; the idle WhatsNewForMe branch fires only above 10 and then resets it,
     * and onStart sets it back to 10.
     */
    int sync_ticks = 10;
    /**
     * Static flag set outside this class; while it is true, isBlocked refuses navigation without
     * showing any toast.
     */
    static boolean ServerBusy = false;
    /**
     * One per activity instance, created in onCreate and shut down in onDestroy.
     */
    private ScheduledExecutorService db_check_scheduler;
    private DriverManager ZCS_DriverManager;
    private Sys ZCS_SDK;

    /**
     * A subclass must assign this before MyListAdapterBase.getView runs, because that method reads
     * row data through this field.
     */
    protected MyListAdapterBase simpleAdapter;

    /**
     * Runs on the scheduler thread, not the UI thread. Each run does at most one sync job: the
     * first in this order that has work. The order is customers, top-ups, sales, refunds,
     * processed top-ups, pictures, product images and employee photos. WhatsNewForMe, then the
     * request for pending top-ups, is reached only when all of these are idle.
     */
    private void check_srv() {
        try {
            if (tCustomer.GetCustomersCount(true)>0) {
                // Each call passes TSrvComm a new WeakReference to this activity rather than a
                // strong reference.
                TSrvComm.getInstance(new WeakReference<>(this)).UpdateCustomers(false);
            } else if (TopUps.GetTopUpsCount(true) > 0) {
                TSrvComm.getInstance(new WeakReference<>(this)).UpdateTopUps(false);
            } else if (TCart.GetSalesCount(true)>0) {
                TSrvComm.getInstance(new WeakReference<>(this)).ExportSales(false);
            } else if (TRefund.GetRefundsCount(true)>0) {
                TSrvComm.getInstance(new WeakReference<>(this)).ExportRefunds(false);
            }  else if ((new ServerTopUps()).HaveSomethingToSrv()){
                TSrvComm.getInstance(new WeakReference<>(this)).UpdateProcessedTopUps();
            } else if ((new tPictures(true,1).count) > 0){
                TSrvComm.getInstance(new WeakReference<>(this)).UploadPictures();
            } else {
                String img_to_update  = TProducts.product_img_to_update();
                if (img_to_update != null){
                    TSrvComm.getInstance(new WeakReference<>(this)).getItemPicture(img_to_update);
                } else {
                    String emp_id = Employees.getUnloadedPhoto();
                    if (emp_id!=null) {
                        // The fetch returns its bytes to this thread, so the save happens in the
                        // same run right after it.
                        byte[] img = TSrvComm.getInstance(new WeakReference<>(this)).getEmpPhoto(emp_id);
                        Employees.SaveEmpPhoto(emp_id, img);
                    } else if (sync_ticks > 10) {
                        TSrvComm.getInstance(new WeakReference<>(this)).WhatsNewForMe();
                        TSrvComm.getInstance(new WeakReference<>(this)).UpdateProcessedTopUps();
                        sync_ticks = 0;
                    }
                }
            }
        } catch (final Exception ex){
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    tMisc.CenteredToast("BG TASK ERROR: " + ex.getMessage(), tMisc.TOAST_LENGTH.LENGTH_SHORT);
                }
            });
        }
        // Reached after every job branch and after a caught exception, so every completed run
        // counts.
        sync_ticks++;
    }


    protected void StartBarcodeScanner(){
        // Uses request code 0; the scan result returns through onActivityResult of the launching
        // screen.
        startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), 0);
    }

    /**
     * Compares the typed PIN with UserData's stored PINCode, so input must not be null. A match
     * still goes through SwitchToAct, so a blocked screen stays put. The keyboard is hidden in
     * every case.
     */
    public void PinInputCallback(String input, Class target) {
        String pin_code = UserData.getInstance().PINCode;
        if (!input.equals(pin_code)) {
            tMisc.CenteredToast("INCORRECT PIN", tMisc.TOAST_LENGTH.LENGTH_LONG);
        } else {
            SwitchToAct(target);
        }
        tMisc.HideKeyboard(this);
    }

    @Override
    public void onBackPressed() {
        // Returning before super swallows the back press entirely while the screen is blocked.
        if (isBlocked()) return;
        super.onBackPressed();
        // Recomputed because login or work mode may have changed. For example, back from
        // SalesActivity in POS mode finishes it and opens MainActivity, while back on the home
        // screen only runs the default back behaviour.
        setMainact_();
        if(this.getClass() != mainact_){
            SwitchToAct(mainact_);
        }
    }

    /**
     * Only ActBlockedByPayPal shows a toast; ServerBusy blocks silently. Both flags are checked,
     * so the toast appears even when ServerBusy alone would block.
     */
    private boolean isBlocked() {
        boolean res = false;
        if (ActBlockedByPayPal) {
            tMisc.CenteredToast("Place a tag to finilize the transaction", tMisc.TOAST_LENGTH.LENGTH_LONG);
            res = true;
        }
        if (ServerBusy) {
            res = true;
        }
        return res;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Refreshed before use so the home button goes to the screen for the current login and
        // work mode.
        setMainact_();
        switch (item.getItemId()){
            case android.R.id.home:
                // Returning false while blocked leaves the screen open. Otherwise the home screen
                // starts and this one finishes, without the keyboard hiding that SwitchToAct does.
                if (isBlocked()) return false;
                startActivity(new Intent(this, mainact_));
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * With nobody logged in, the login screen is home whatever the WorkMode. A WorkMode value the
     * switch does not list keeps whatever mainact_ held before, which is null on the first call.
     */
    static void setMainact_() {
        if (POSApplication.logged_in_employee == null) {
            mainact_ = CashierLogin.class;
            return;
        }
        switch (UserData.getInstance().WorkMode) {
            case POSMode:
                mainact_ = MainActivity.class;
                break;
            case TicketvalMode:
                mainact_ = TicketsDataActivity.class;
                break;
            case WristbandActMode:
                mainact_ = EditTagActivity.class;
                break;
            case EmployeesRegMode:
                mainact_ = employee_registration_activity.class;
                break;
            case USBCameraControl:
                mainact_ = au.com.lanvidex.UsbCamera.MainActivity.class;
                break;
        }
    }
    /**
     * Permission check
     */
    public void CheckPermissions() {

        ArrayList<String> permissions           =   new ArrayList<String>();
        permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        permissions.add(Manifest.permission.SYSTEM_ALERT_WINDOW);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(Manifest.permission.INTERNET);
        permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        permissions.add(Manifest.permission.VIBRATE);
        permissions.add(Manifest.permission.WAKE_LOCK);
        permissions.add(Manifest.permission.CALL_PHONE);
        permissions.add(Manifest.permission.BLUETOOTH);
        permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.RECORD_AUDIO);

        // Copied in list order into the array that tMisc.verifyPermissions takes.
        String[] arr = new String[permissions.size()];
        for (int i=0;i<permissions.size();i++){
            arr[i] = permissions.get(i);
        }
        //get permission
        tMisc.verifyPermissions( this, arr);
    }


    /**
     * Both progress helpers do nothing while pb is null, which it is until a subclass assigns it.
     */
    protected void hideProgressBar() {
        if (pb != null) {
            pb.setVisibility(View.INVISIBLE);
        }
    }

    protected void setProgressBar(int value) {
        if (pb != null) {
            pb.setProgress(value);
        }
    }

    /**
     * Can be called off the UI thread, because the icon change and the final flag value are posted
     * to the main looper. If ab is still null, as before onStart, only the flag changes.
     */
    public void setOnlineOffline(final Boolean _is_online) {
        if (is_online == null){
            is_online = false;
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
                             @Override
                             public void run() {
                                 if (ab != null) {
                                     if (_is_online) {
                                         ab.setIcon(R.drawable.online);
                                     } else {
                                         ab.setIcon(R.drawable.offline);
                                     }
                                 }
                                 is_online = _is_online;
                             }
                         }
        );
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on every start. The home screen gets a custom title view and the offline icon,
        // and other screens get an up arrow.
        ab = getSupportActionBar();
        if (ab != null) {
            if (this.getClass().equals(mainact_)) {
                ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME);
                setOnlineOffline(false);
                if (ab != null) {
                    ab.setDisplayShowTitleEnabled(false);
                    ab.setDisplayShowCustomEnabled(true);
                    View custom_view = getLayoutInflater().inflate(R.layout.action_bar_layout,
                            null);
                    TextView ab_title = (TextView) custom_view.findViewById(R.id.action_bar_title);
                    if (POSApplication.logged_in_employee != null) {
                        // Tapping this title opens the cashier dialog for the logged-in employee,
                        // which is null when the fallback title is shown.
                        ab_title.setText(POSApplication.logged_in_employee.FirstName + " " + POSApplication.logged_in_employee.LastName);
                    } else {
                        ab_title.setText("IL POS");
                    }
                    ab.setCustomView(custom_view);
                    ab_title.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tMisc.show_cashier_dialog(POSApplication.logged_in_employee, MyActivity.this, null);
                        }
                    });
                }
            } else {
                ab.setDisplayHomeAsUpEnabled(true);
            }
        }
        // Runs on every start, so permissions are verified again each time a screen becomes
        // visible.
        CheckPermissions();
        // Reset to 10 so the second idle check_srv run after a start reaches the WhatsNewForMe
        // branch: the first run sees 10, fails the above-10 test and raises it to 11.
        sync_ticks = 10;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and cleared in onPause, so POSApplication points at the screen in front.
        posApp.setCurrentActivity(this);
        // check for NFC
        nfc = new NFCStuff(this);
    }

    @Override
    protected void onPause() {
        clearReferences();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        // shutdown lets a check_srv run already in progress finish but starts no further runs.
        db_check_scheduler.shutdown();
        super.onDestroy();
    }

    /**
     * Clears only if this screen is still the registered one, so an older screen's late onDestroy
     * does not unregister a newer screen that has already resumed.
     */
    private void clearReferences() {
        Activity currActivity = posApp.getCurrentActivity();
        if (this.equals(currActivity))
            posApp.setCurrentActivity(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Re-read on every activity creation from the saved tag UID that OnLogOutClick clears, so
        // every new screen sees the same stored login.
        POSApplication.logged_in_employee = Employees.getByTAG_UID((String) tMisc.getPreference(String.class, "logged_in_employee"));

        app_context = getApplicationContext();
        // A single thread with a fixed delay means runs never overlap. The first run starts at
        // once, and each later run starts 3 seconds after the previous one ends.
        db_check_scheduler = Executors.newScheduledThreadPool(1);
        db_check_scheduler.scheduleWithFixedDelay(new Runnable() {
                                         @Override
                                         public void run() {
                                             check_srv();
                                         }
                                     }, 0L, 3L, TimeUnit.SECONDS);


        // Sets a VM-wide policy: a leaked SQLite object is logged and then the process is killed.
        StrictMode.setVmPolicy(
                new StrictMode.VmPolicy.Builder()
                        .detectLeakedSqlLiteObjects()
                        .penaltyLog()
                        .penaltyDeath()
                        .build()
        );

        // onResume and clearReferences use this field, so it must be set here during creation.
        posApp = (POSApplication) this.getApplicationContext();

        PayPalHereSDKWrapper.mCurrentActivity = this;
        // Chosen here, before onStart compares this class with mainact_.
        setMainact_();
        try {
            // If the lookup of the app's own package fails, it becomes an unchecked exception that
            // ends creation.
            POSApplication.version_name = getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Static flag, set to true in this class only by POSMenuClick; nothing here resets it.
     */
    protected static boolean _disableDefaultActOverride = false;

    /**
     * Get application context
     */
    public static Context appContext() {
        return app_context;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
    /**
     * Per instance; while it is true, isBlocked shows a toast and refuses navigation.
     */
    protected boolean ActBlockedByPayPal = false;

    /**
     * Finishing after startActivity removes this screen, so back from the target does not return
     * here.
     */
    private void SwitchToAct(Class act) {
        if (!isBlocked()) {
            tMisc.HideKeyboard(this);
            startActivity(new Intent(this, act));
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem EditTagsMenu =        menu.findItem(R.id.EditTagsMenu);
        MenuItem AddMoneyMenu =        menu.findItem(R.id.AddMoneyMenu);
        MenuItem POSMenu =             menu.findItem(R.id.MenuPOS);
        MenuItem TicketsMenu =         menu.findItem(R.id.TicketsMenu);
        MenuItem EmplRegMenu =         menu.findItem(R.id.EmployeesRegMenu);
        MenuItem payPalLogin =         menu.findItem(R.id.PayPalLogin);
        MenuItem PendingTopupsMenuItem = menu.findItem(R.id.PendingTopupsMenuItem);
        MenuItem customers_menu =       menu.findItem(R.id.menu_customers);
        MenuItem sales_menu =           menu.findItem(R.id.menu_sales);
        MenuItem topup_logs_menu =      menu.findItem(R.id.menu_topup_logs);
        MenuItem usb_cam_menu =         menu.findItem(R.id.USBCameraMenu);
        MenuItem events_log_menu =      menu.findItem(R.id.EventLogMenu);
        MenuItem images_menu =          menu.findItem(R.id.ImagesMenu);
        MenuItem logout_menu =          menu.findItem(R.id.LogoutMenu);
        events_log_menu.setVisible(false);
        // When logged out, every looked-up item is hidden. When logged in, four entries are shown
        // and the entry for the current work mode is hidden. Several entries are disabled
        // regardless. Items not set here, such as AddMoney's visibility, keep their state from the
        // menu resource.
        if (POSApplication.logged_in_employee == null) {
            sales_menu.setVisible(false);
            topup_logs_menu.setVisible(false);
            customers_menu.setVisible(false);
            POSMenu.setVisible(false);
            EditTagsMenu.setVisible(false);
            AddMoneyMenu.setVisible(false);
            TicketsMenu.setVisible(false);
            payPalLogin.setVisible(false);
            EmplRegMenu.setVisible(false);
            usb_cam_menu.setVisible(false);
            PendingTopupsMenuItem.setVisible(false);
            events_log_menu.setVisible(false);
            images_menu.setVisible(false);
            logout_menu.setVisible(false);

        } else { //CASHIER
            EditTagsMenu.setVisible(true);
            TicketsMenu.setVisible(true);
            EmplRegMenu.setVisible(true);
            logout_menu.setVisible(true);
            payPalLogin.setEnabled(false);
            switch (UserData.getInstance().WorkMode){
                case POSMode:       POSMenu.setVisible(false); break;
                case TicketvalMode: TicketsMenu.setVisible(false); break;
                case WristbandActMode: EditTagsMenu.setVisible(false); break;
                case EmployeesRegMode: EmplRegMenu.setVisible(false); break;
                case USBCameraControl: break;
            }
            // Tickets and employee registration are made visible above and then disabled, so they
            // show greyed out.
            TicketsMenu.setEnabled(false);
            EmplRegMenu.setEnabled(false);
            usb_cam_menu.setEnabled(false);
            images_menu.setEnabled(false);
            PendingTopupsMenuItem.setEnabled(false);
            // Example: can_wipe_tags 0 and can_topup_tags 1 in TicketvalMode give a hidden Tickets
            // entry, a visible but disabled EditTags entry and an enabled AddMoney entry.
            EditTagsMenu.setEnabled(POSApplication.logged_in_employee.can_wipe_tags == 1);
            AddMoneyMenu.setEnabled(POSApplication.logged_in_employee.can_topup_tags == 1);
        }
        return true;
    }

    public void OnExitClick(MenuItem item) {
        finish();
        // System.exit ends the whole process, including the sync scheduler thread.
        System.exit(0);
    }

    public void OnLogOutClick(MenuItem item) {
        // The login is cleared before SwitchToAct checks isBlocked, so it is cleared even when the
        // screen stays open.
        tMisc.savePreference(String.class,"logged_in_employee", null);
        POSApplication.logged_in_employee = null;
        SwitchToAct(CashierLogin.class);
    }


    public void OnEventsLogClick(MenuItem item) {
    }

    public void OnPendingTopUpsClick(MenuItem item) {
    SwitchToAct(PendingTopupsActivity.class);
}


    public void USBCameraClick(MenuItem item) {
        SwitchToAct(au.com.lanvidex.UsbCamera.MainActivity.class);
    }


    public void ImagesClick(MenuItem item) {
        SwitchToAct(ImagesActivity.class);
    }

    public void POSMenuClick(MenuItem item) {
        // The flag is set before the switch and stays set if isBlocked refuses the switch.
        _disableDefaultActOverride = true;
        SwitchToAct(MainActivity.class);
    }

    public void PayPalClick(MenuItem item) {
        // Opens the PIN dialog instead of switching directly, with PayPalLoginActivity passed as
        // the target class.
        tMisc.PinInput(this, "Input PIN", "Protected area, please input PIN code",
                R.drawable.common_google_signin_btn_icon_light,
                2, PayPalLoginActivity.class);
    }

    public void TopUpsClick(MenuItem item) {
        SwitchToAct(TopUpsActivity.class);
    }

    public void MoshtixDataClick(MenuItem item) {
        SwitchToAct(TicketsDataActivity.class);
    }

    public void SettingsClick(MenuItem item) {
        tMisc.PinInput(this, "Input PIN", "Protected area, please input PIN code",
                R.drawable.common_google_signin_btn_icon_light,
                2, preferences_activity.class);
    }

    public void ItemsClick(MenuItem item) {
        SwitchToAct(ItemsActivity.class);
    }

    public void CustomerListClick(MenuItem item) {
        SwitchToAct(CustomerListActivity.class);
    }

    public void SalesClick(MenuItem item) {
        SwitchToAct(SalesActivity.class);
    }

    public void EditTagsClick(MenuItem item) {
        SwitchToAct(EditTagActivity.class);
    }

    public void AddMoneyClick(MenuItem item) {
        SwitchToAct(AddMoneyActivity.class);
    }

    public void EmployeesRegistrationClick(MenuItem item) {
        SwitchToAct(employee_registration_activity.class);
    }

    /**
     * Row adapter that marks each row as synced or not. The row's first child must be an
     * ImageView, and each item map needs a non-null Synced value.
     */
    protected class MyListAdapterBase extends SimpleAdapter {

        public MyListAdapterBase(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            ViewGroup vg = (ViewGroup) view;
            ImageView statImg = (ImageView)vg.getChildAt(0);
            // Reads items through the outer simpleAdapter, so this adapter must be the one stored
            // there. A value of "1" shows the ok icon; any other value, such as "0", shows the
            // error icon.
            if (((HashMap<String, ?>) MyActivity.this.simpleAdapter.getItem(position)).get("Synced").equals("1")) {
                statImg.setImageResource(R.drawable.ok_icon);
            } else {
                statImg.setImageResource(R.drawable.error_icon);
            }
            return view;
        }
    }

}
