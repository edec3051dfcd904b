package au.com.lanvidex.posterminal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Data and steps shared by the tests of the screens: employees, items, login, dialogs, device logs. */
final class PosTestData {
    private PosTestData() {
    }

    /** Clears what the app keeps in statics, so each test starts as a fresh process; the till is not a ZCS one. */
    static void reset(UserData.EWorkMode mode) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("main_screen", String.valueOf(mode.ordinal())).commit();
        UserData.getInstance().reloadData();
        POSApplication.logged_in_employee = null;
        POSApplication.AmIZCSTill = false;
        MyActivity._disableDefaultActOverride = false;
        for (String f : new String[]{"ingenico_serial", "ingenico_reader", "connection"})
            ReflectionHelpers.setStaticField(au.com.lanvidex.Ingenico.IngenicoTerminal.class, f, null);
        au.com.lanvidex.Ingenico.IngenicoTerminal.isActive = false;
        ReflectionHelpers.setStaticField(ACSReader.class, "mReader", null);
        ReflectionHelpers.setStaticField(ACSReader.class, "usb_device", null);
        ShadowLog.clear();
    }

    static tEmployee employee(String uid, String pin, int canTopup, int canWipe) {
        tEmployee e = new tEmployee();
        e.tagUID = uid;
        e.ref = "ref-" + uid;
        e.PIN = pin;
        e.FirstName = "Ann";
        e.LastName = "Lee";
        e.can_topup_tags = canTopup;
        e.can_wipe_tags = canWipe;
        e.save();
        return e;
    }

    /** The login the app keeps in its preferences, restored by each screen's onCreate. */
    static tEmployee loggedIn(int canTopup, int canWipe) {
        tEmployee e = employee("E1", "4321", canTopup, canWipe);
        tMisc.savePreference(String.class, "logged_in_employee", e.tagUID);
        return e;
    }

    static void item(String id, String name, double price, String barcode, int keycode, int favourite, String categoryId) {
        TDataBase.db.execSQL("insert into Items (id, Code, Name, Price, Qty, Barcode, keycode, Image, display_on_main_screen, CategoryID) values (?,?,?,?,0,?,?,null,?,?)",
                new Object[]{id, keycode, name, price, barcode, keycode, favourite, categoryId});
        TProducts.getInstance().LoadAllProducts();
    }

    static void category(String id, int code, String name) {
        TDataBase.db.execSQL("insert into ItemCategories (id, Code, parentid, Name) values (?,?,null,?)", new Object[]{id, code, name});
        tCategory.LoadAllCategories();
    }

    /** A USB device attached with the app's permission, as the bank terminal or the NFC reader. */
    static UsbDevice usbDevice(int vendor, int product) {
        UsbDevice d = ReflectionHelpers.callConstructor(UsbDevice.class);
        ReflectionHelpers.setField(d, "mName", "/dev/bus/usb/001/00" + (product & 7));
        ReflectionHelpers.setField(d, "mVendorId", vendor);
        ReflectionHelpers.setField(d, "mProductId", product);
        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(d, true);
        return d;
    }

    static <T extends Activity> T start(Class<T> cls) {
        T act = EarlierTestCleanup.started(Robolectric.buildActivity(cls).setup().get());
        idle();
        return act;
    }

    /** A barcode read by the till's scanner, as its service broadcasts it. */
    static void scan(String code) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("scan.rcv.message")
                .putExtra("barocode", code.getBytes()).putExtra("length", code.length()));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The class of the next screen the activity started, or null. */
    static Class<?> next(Activity act) throws ClassNotFoundException {
        Intent i = shadowOf(act).getNextStartedActivity();
        while (i != null && i.getComponent() == null) i = shadowOf(act).getNextStartedActivity();
        return i == null ? null : Class.forName(i.getComponent().getClassName());
    }

    static androidx.appcompat.app.AlertDialog dialog() {
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** The first text field of a dialog or view tree. */
    static EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = edit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    static EditText edit(Dialog d) {
        return edit(d.getWindow().getDecorView());
    }

    static void click(androidx.appcompat.app.AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    /** Messages logged under a tag by the device stand-ins, e.g. "Printer" or "PosApi". */
    static List<String> logged(String tag) {
        List<String> res = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.type == Log.INFO) res.add(item.msg);
        return res;
    }

    /** Sale rows as "payment type:total". */
    static List<String> sales() {
        List<String> res = new ArrayList<>();
        android.database.Cursor c = TDataBase.db.rawQuery("select PaymentType, TotSumm from Sales order by SaleID", null);
        while (c.moveToNext()) res.add(c.getInt(0) + ":" + tMisc.FmtMoney(c.getDouble(1)));
        c.close();
        return res;
    }
}
