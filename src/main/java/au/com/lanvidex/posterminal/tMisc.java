package au.com.lanvidex.posterminal;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipInputStream;

/**
 * Static helpers shared by the whole app: formatting, byte arrays, dialogs, keyboard and
 * preferences.
 */
public class tMisc {
    /**
     * Stored time stamps. The text sorts in time order, which "order by TimeStamp" relies on.
     */
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_FORMAT = "dd/MM/yyyy";

    /**
     * The ordinals equal Toast.LENGTH_SHORT (0) and Toast.LENGTH_LONG (1).
     */
    public enum TOAST_LENGTH {LENGTH_SHORT, LENGTH_LONG}

    /**
     * Two decimals with a point and no currency sign, e.g. 12.5 gives "12.50". The LED display
     * shows this text as a number.
     */
    public static String FmtMoney(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    /**
     * Uses the application context, so it needs no activity, but must run on the main thread.
     */
    public static void CenteredToast(String text, TOAST_LENGTH length) {
        Toast toast = Toast.makeText(POSApplication.getInstance(), text, length.ordinal());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * A dialog with the OK or error icon that closes itself after the given seconds, unless the
     * activity is gone by then.
     */
    public static void ShowBeatifulMessage(final Activity act, boolean ok, String text, int seconds) {
        final AlertDialog dlg = new AlertDialog.Builder(act)
                .setIcon(ok ? R.drawable.ok_icon : R.drawable.error_icon)
                .setTitle(ok ? "OK" : "ERROR")
                .setMessage(text)
                .setPositiveButton("OK", null)
                .show();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (dlg.isShowing() && !act.isDestroyed()) dlg.dismiss();
        }, seconds * 1000L);
    }

    public static void HideKeyboard(Activity act) {
        View view = act.getCurrentFocus();
        if (view == null) view = act.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Called before a dialog with a text field is shown; HideKeyboard closes it again.
     */
    public static void ShowKeyboard(Activity act) {
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * A short buzz, or a long one when long_buzz is set.
     */
    public static void vibrate(Context context, boolean long_buzz) {
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(long_buzz ? 1000 : 300);
    }

    /**
     * Bit 0 is the lowest bit, e.g. IsBitOn(0x10, 4) is true.
     */
    public static boolean IsBitOn(byte value, int bit) {
        return ((value >> bit) & 1) == 1;
    }

    /**
     * The hardware serial. From Android 10 apps may not read it, and the old field
     * ("unknown") is returned instead.
     */
    public static String DeviceSN() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return Build.SERIAL;
        try {
            return Build.getSerial();
        } catch (SecurityException e) {
            return Build.SERIAL;
        }
    }

    public static String now() {
        return TimeStamp("");
    }

    /**
     * The current time in the given SimpleDateFormat pattern; an empty pattern gives the stored
     * form, e.g. "2024-03-01 14:05:09".
     */
    public static String TimeStamp(String format) {
        return new SimpleDateFormat(format.isEmpty() ? TIMESTAMP_FORMAT : format, Locale.US).format(new Date());
    }

    public static String TimeStampToStr(Date date) {
        return new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US).format(date);
    }

    /**
     * Reads the stored form written by TimeStamp(""). Returns null when it does not parse.
     */
    public static Date DateFromString(String s) {
        try {
            return new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US).parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * A stored time stamp for display, e.g. "01/03/2024 14:05". Text that does not parse is
     * returned as it is.
     */
    public static String formatDate(String timestamp) {
        Date dt = DateFromString(timestamp);
        return dt == null ? timestamp : new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(dt);
    }

    /**
     * Parses dd/MM/yyyy, e.g. "01/01/1900". Returns null when the text does not parse.
     */
    public static Date GetDate(String s) {
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String DateToStr(Date date) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    /**
     * The value, or null when s is not a whole number.
     */
    public static Integer isInteger(String s) {
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean isDecimal(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static byte[] MergeArrays(byte[] first, byte[] second) {
        byte[] res = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, res, first.length, second.length);
        return res;
    }

    /**
     * Same bytes as far as the shorter array goes: ACSReader.Auth compares a 16-byte decryption
     * whose first 8 bytes are the tag's answer with an 8-byte value.
     */
    public static boolean ArraysEquals(byte[] a, byte[] b) {
        int n = Math.min(a.length, b.length);
        return Arrays.equals(a, 0, n, b, 0, n);
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Asks the system whether the active network has been checked to reach the internet. It
     * sends nothing itself, so it is safe on the main thread.
     */
    public static boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) POSApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Two hex digits per byte, e.g. "0A1b" gives {0x0A, 0x1B}; "" gives an empty array.
     */
    public static byte[] hexStringToByteArray(String s) {
        byte[] res = new byte[s.length() / 2];
        for (int i = 0; i < res.length; i++)
            res[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return res;
    }

    /**
     * Upper-case hex with no separators, e.g. {0x0A, (byte) 0xFF} gives "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    /**
     * Tag UIDs as text: the same form as bytesToHex.
     */
    public static String bytesToHexString(byte[] bytes) {
        return bytesToHex(bytes);
    }

    /**
     * The first len bytes.
     */
    public static byte[] TruncArray(byte[] data, int len) {
        return Arrays.copyOf(data, len);
    }

    public static byte[] cutArray(byte[] data, int len) {
        return TruncArray(data, len);
    }

    /**
     * A 16-byte field for the tag: the text's bytes, cut at 16 or padded with zeros, which trim()
     * removes when read back.
     */
    public static byte[] BytesFromString(String s) {
        return Arrays.copyOf(s.getBytes(), 16);
    }

    /**
     * Shows the employee's name, and photo when there is one. With on_confirm, OK runs it and
     * Cancel closes; without, OK only closes. No employee shows nothing.
     */
    public static void show_cashier_dialog(tEmployee employee, Activity act, final Runnable on_confirm) {
        if (employee == null) return;
        AlertDialog.Builder dlg = new AlertDialog.Builder(act)
                .setTitle("Cashier")
                .setMessage(employee.FirstName + " " + employee.LastName)
                .setPositiveButton("OK", (dialog, which) -> {
                    if (on_confirm != null) on_confirm.run();
                });
        if (on_confirm != null) dlg.setNegativeButton("Cancel", null);
        Bitmap photo = employee.image == null ? null : BitmapFactory.decodeByteArray(employee.image, 0, employee.image.length);
        if (photo != null) {
            ImageView img = new ImageView(act);
            img.setImageBitmap(photo);
            dlg.setView(img);
        }
        dlg.show();
    }

    /**
     * Kept in the default shared preferences. Only String values are used; null removes the key.
     */
    public static void savePreference(Class type, String key, Object value) {
        PreferenceManager.getDefaultSharedPreferences(POSApplication.getInstance()).edit()
                .putString(key, (String) value).apply();
    }

    /**
     * The stored String, or null when the key is missing.
     */
    public static Object getPreference(Class type, String key) {
        return PreferenceManager.getDefaultSharedPreferences(POSApplication.getInstance()).getString(key, null);
    }

    /**
     * The low 32 bits in 4 bytes, big-endian like the other numbers of the tag's balance block.
     * Used for CRC32 values.
     */
    public static byte[] longToBytes(long value) {
        return intToBytes((int) value);
    }

    /**
     * 4 bytes, big-endian.
     */
    public static byte[] intToBytes(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    /**
     * Reads the first 4 bytes, big-endian; data may be longer.
     */
    public static int bytesToInt(byte[] data) {
        return ByteBuffer.wrap(data).getInt();
    }

    /**
     * Shows the activity's progress bar and the text in a toast. The bar is hidden again by the
     * activity.
     */
    public static void ShowProgressBar(String text, MyActivity act) {
        if (act.pb != null) act.pb.setVisibility(View.VISIBLE);
        CenteredToast(text, TOAST_LENGTH.LENGTH_SHORT);
    }

    public static void SetZero(byte[] data) {
        Arrays.fill(data, (byte) 0);
    }

    /**
     * Asks for the PIN and hands each input to act.PinInputCallback, which checks it and opens
     * target. A wrong PIN asks again until tries are used up.
     */
    public static void PinInput(final MyActivity act, final String title, final String message, final int icon,
                                final int tries, final Class target) {
        final EditText pin = new EditText(act);
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        AlertDialog dlg = new AlertDialog.Builder(act)
                .setTitle(title)
                .setMessage(message)
                .setIcon(icon)
                .setView(pin)
                .setPositiveButton("OK", (dialog, which) -> {
                    String input = pin.getText().toString();
                    act.PinInputCallback(input, target);
                    if (!input.equals(UserData.getInstance().PINCode) && tries > 1)
                        PinInput(act, title, message, icon, tries - 1, target);
                })
                .setNegativeButton("Cancel", null)
                .create();
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dlg.show();
    }

    /**
     * Requests those of the permissions that are not granted yet, in one system request.
     */
    public static void verifyPermissions(Activity act, String[] permissions) {
        ArrayList<String> missing = new ArrayList<>();
        for (String p : permissions)
            if (act.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        if (!missing.isEmpty()) act.requestPermissions(missing.toArray(new String[0]), 1);
    }

    /**
     * The server's update body is a zip archive; its first entry is the JSON text (UTF-8).
     */
    public static String unzip(byte[] zipped) {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipped))) {
            zip.getNextEntry();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = zip.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Scales to fit within maxWidth x maxHeight, keeping the aspect ratio. The result is a
     * mutable copy, so callers may draw on it.
     */
    public static Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
        float ratio = Math.min((float) maxWidth / image.getWidth(), (float) maxHeight / image.getHeight());
        return Bitmap.createScaledBitmap(image, Math.round(image.getWidth() * ratio),
                Math.round(image.getHeight() * ratio), true).copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * True once the tag keys have come with the server configuration.
     */
    public static boolean is_conf_loaded() {
        UserData conf = UserData.getInstance();
        return conf.KEYA.length > 0 && conf.KEYB.length > 0;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
