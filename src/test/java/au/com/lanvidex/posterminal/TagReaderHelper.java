package au.com.lanvidex.posterminal;

import static au.com.lanvidex.posterminal.PosTestData.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.acs.smartcard.Reader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.HexFormat;
import java.util.Map;

/**
 * The ACS reader as the system and the customer meet it: attached and permitted over USB, tags placed on it, balances
 * read from a tag's pages. As a rule: the app's tag keys configured and a fresh reader on the USB bus before each test,
 * background tasks run in line.
 */
final class TagReaderHelper extends ExternalResource {
    static final String CASHIER = "04C0FFEE000001";
    private static UsbDevice device;
    private final float preloaded;

    TagReaderHelper(float preloadedBalance) {
        preloaded = preloadedBalance;
    }

    @Override
    protected void before() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ReflectionHelpers.setStaticField(ACSReader.class, "mReader", null);
        ReflectionHelpers.setStaticField(ACSReader.class, "usb_device", null);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("KEYA", "A1A2A3A4A5A6")
                .putString("KEYB", "B1B2B3B4B5B6").putFloat("PreloadedBalance", preloaded).commit();
        UserData.getInstance().reloadData();
        device = ReflectionHelpers.callConstructor(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mVendorId", 0x072F);
        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(device, true);
    }

    /** An employee, logged in when asked. */
    static void employee(String uid, int canWipeTags, boolean loggedIn) throws Exception {
        Employees.SaveEmployee(new JSONObject().put("Code", uid).put("Ref", "E1").put("CanAddMoney", 1).put("CanWipeTags", canWipeTags)
                .put("FirstName", "Ann").put("LastName", "Cashier").put("PIN", "1111"), null);
        if (loggedIn) tMisc.savePreference(String.class, "logged_in_employee", uid);
    }

    /** Starts the screen, then grants the USB permission it asked for, as the system does, so the reader opens. */
    static <T extends MyActivity> T start(Class<T> cls) {
        T act = EarlierTestCleanup.started(Robolectric.buildActivity(cls).setup().get());
        grantUsbPermission();
        return act;
    }

    /** The system's answer to the app's request for the reader: permission granted. */
    static void grantUsbPermission() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("au.com.lanvidex.posterminal.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
    }

    /** A tag given the app's key and this balance on the top-ups screen. */
    static void topUp(String uid, String amount) {
        AddMoneyActivity act = start(AddMoneyActivity.class);
        act.SumToAdd.setText(amount);
        tap(uid);
    }

    /** A product with this barcode, price and name "Item". */
    static void product(String barcode, double price) throws Exception {
        TProducts.getInstance().SaveItemsToDB(new JSONArray().put(new JSONObject().put("Ref", "P" + barcode).put("Code", 1)
                .put("name", "Item").put("price", price).put("qty", 0).put("barcode", barcode).put("keycode", 1)
                .put("display_on_main_screen", 1).put("CategoryId", JSONObject.NULL)));
    }

    static Reader reader() {
        return ReflectionHelpers.getStaticField(ACSReader.class, "mReader");
    }

    /** Holds the tag on the reader until the app is done with it. */
    static void tap(String uid) {
        reader().placeTag(HexFormat.of().parseHex(uid));
        idle();
        reader().removeTag();
    }

    /** Both LCD lines, trimmed, as "line1|line2". */
    static String lcd() {
        String[] l = reader().getLcdLines();
        return l[0].trim() + "|" + l[1].trim();
    }

    /** The balance block at page 18 as the app stores it (4 bytes of cents, big-endian, under its XOR mask). */
    static double balance(String uid) {
        byte[][] pages = ((Map<String, byte[][]>) ReflectionHelpers.getField(reader(), "tags")).get(uid.toLowerCase());
        byte[] mask = ReflectionHelpers.getStaticField(NFCStuff.class, "xor_cipher");
        byte[] cents = new byte[4];
        for (int i = 0; i < 4; i++) cents[i] = (byte) (pages[18][i] ^ mask[i]);
        return ByteBuffer.wrap(cents).getInt() / 100.0;
    }

    /** The message of the dialog in front. */
    static String dialogText() {
        Dialog dlg = ShadowDialog.getLatestDialog();
        return dlg == null ? null : ((TextView) dlg.findViewById(android.R.id.message)).getText().toString();
    }
}
