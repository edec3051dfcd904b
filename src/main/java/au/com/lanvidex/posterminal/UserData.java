/*
 * Keeps the terminal's login, permission, company, event and card-key settings in one lazily
 * created object backed by the default SharedPreferences. The private constructor fills every
 * field from preferences. UpdateUserData merges a server JSON string into the fields and then
 * calls Save to write them back, and the two image update methods store Base64 images in
 * preferences and re-decode them into the bitmap fields. reloadData only drops the static
 * reference, so the next getInstance call builds a fresh object from preferences while references
 * already held elsewhere keep their old values. USBCameraSettings reads camera options straight
 * from preferences on every call.
 */
package au.com.lanvidex.posterminal;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserData {
    public String uname;
    public String ClientName;
    public String _pwd;
    public int CanAddMoney;
    public int CanEditTags;
    public int CanRegEmployees;
    public int EmployeeID;
    public String PINCode;
    public String CompanyName;
    public String WebSite;

    public String ABN;
    public double PreloadedBalance;
    public String CurrentEventName;
    public int CurrentEventID;

    public Bitmap OverlayImage;
    public Bitmap GreenScreenImage;
    public boolean CanWipeTags;

    /**
     * Card keys are held as raw bytes; Save writes them to preferences as hex and the constructor
     * decodes them back through getKeyBytes.
     */
    public byte[] KEYA = null;
    public byte[] KEYB = null;

    public EWorkMode WorkMode;

    /**
     * Null until the first getInstance call, and null again after reloadData.
     */
    static private UserData userData = null;

    public static  UserData getInstance(){
        if(userData == null) userData = new UserData();
        return userData;
    }
    /**
     * Leaves this object and its preferences untouched; it only makes the next getInstance call
     * re-read SharedPreferences, so callers must fetch the instance again to see reloaded values.
     */
    public void reloadData(){
        userData = null;
    }

    /**
     * Decodes a hex string with tMisc.hexStringToByteArray and passes any result longer than 8
     * bytes through tMisc.TruncArray(k, 8); results of 8 bytes or fewer are returned as decoded.
     */
    private byte[] getKeyBytes(String key) {
        byte[] k = tMisc.hexStringToByteArray(key);
        if(k.length > 8 ) k = tMisc.TruncArray(k ,  8);
        return k;
    }

    private UserData(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(POSApplication.getInstance());
        uname = prefs.getString("uname", null);

        // The stored "main_screen" string is parsed as an index into EWorkMode.values(), so "0"
        // (the default) gives POSMode and "4" gives USBCameraControl; a value outside 0 to 4
        // throws ArrayIndexOutOfBoundsException and non-numeric text throws NumberFormatException.
        WorkMode = EWorkMode.values()[Integer.valueOf(prefs.getString("main_screen","0"))];

        _pwd = prefs.getString("pwd","");
        KEYA = getKeyBytes(prefs.getString("KEYA",""));
        KEYB = getKeyBytes(prefs.getString("KEYB",""));
        CanAddMoney = prefs.getInt("CanAddMoney",0);
        CanEditTags = prefs.getInt("CanEditTags",0);
        ClientName = prefs.getString("ClientName","");
        CanRegEmployees = prefs.getInt("CanRegEmployees",0);
        CanWipeTags = prefs.getBoolean("CanWipeTags",false);
        EmployeeID = prefs.getInt("EmployeeID",0);
        PINCode = prefs.getString("PINCode", "1234");
        CompanyName = prefs.getString("CompanyName", "Example Vendor");
        WebSite = prefs.getString("WebSite", "www.posvendor.example");
        ABN = prefs.getString("ABN", "");
        // Preferences hold the balance as a float, so a value such as 10.1 comes back with float
        // precision rather than as the original double.
        PreloadedBalance = prefs.getFloat("PreloadedBalance",0.0f);
        CurrentEventName = prefs.getString("CurrentEventName","");
        CurrentEventID = prefs.getInt("CurrentEventID",-1);

        // Both images are decoded from Base64 preference strings and are null when nothing has
        // been stored.
        OverlayImage = getOverlayImage();
        GreenScreenImage = getGreenScreenImage();

    }
    /**
     * Writes every field except WorkMode and the two bitmaps; WorkMode is only read in this class,
     * and the images are written by their own update methods. apply() updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    public void Save(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(POSApplication.getInstance());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("uname", uname);
        editor.putString("pwd", _pwd);
        editor.putString("KEYA", tMisc.bytesToHex(KEYA));
        editor.putString("KEYB", tMisc.bytesToHex(KEYB));
        editor.putString("ClientName", ClientName);
        editor.putInt("CanAddMoney",CanAddMoney);
        editor.putInt("CanRegEmployees",CanRegEmployees);
        editor.putInt("CanEditTags", CanEditTags);
        editor.putInt("EmployeeID",EmployeeID);
        editor.putString("PINCode",PINCode);
        editor.putString("CompanyName", CompanyName);
        editor.putString("WebSite", WebSite);
        editor.putString("ABN", ABN);
        editor.putFloat("PreloadedBalance", (float) PreloadedBalance);
        editor.putString("CurrentEventName",CurrentEventName);
        editor.putInt("CurrentEventID",CurrentEventID);
        editor.putBoolean("CanWipeTags", CanWipeTags);


        editor.apply();
    }
    /**
     * uname, ClientName, pwd, the three permission ints, the keys and EventID keep their current
     * value when their key is missing, while the other fields are reset to fixed fallbacks. Those
     * fallbacks differ from the constructor's defaults: for example, EmployeeID becomes -1 here
     * but 0 on a fresh load.
     */
    void UpdateUserData(String s) {

        try {
            JSONObject user_data = new JSONObject(s);
            if(user_data.has("uname")) uname = user_data.getString("uname");
            if(user_data.has("ClientName")) ClientName = user_data.getString("ClientName");
            if(user_data.has("pwd")) _pwd = user_data.getString("pwd");
            if(user_data.has("CanAddMoney")) CanAddMoney = user_data.getInt("CanAddMoney");
            if(user_data.has("CanEditTags")) CanEditTags = user_data.getInt("CanEditTags");
            if(user_data.has("CanRegEmployees")) CanRegEmployees = user_data.getInt("CanRegEmployees");

            // Server keys are hex strings and go through the same decode-and-limit rule as
            // getKeyBytes.
            if(user_data.has("KEYA")) {
                byte[] key = tMisc.hexStringToByteArray(user_data.getString("KEYA"));
                if( key.length > 8 ) key = tMisc.TruncArray(key, 8);
                KEYA = key;
            }
            if(user_data.has("KEYB")){
                byte[] key = tMisc.hexStringToByteArray(user_data.getString("KEYB"));
                if( key.length > 8 ) key = tMisc.TruncArray(key, 8);
                KEYB = key;
            }
            // Server names differ from field names: RFIDPinCode feeds PINCode,
            // new_tag_preloaded_balance feeds PreloadedBalance, and EventName and EventID feed the
            // event fields.
            if(user_data.has("RFIDPinCode")) PINCode = user_data.getString("RFIDPinCode");
            else PINCode = "1234";

            if(user_data.has("EmployeeID")) EmployeeID = user_data.getInt("EmployeeID");
            else  EmployeeID = -1;
            if(user_data.has("CompanyName")) CompanyName = user_data.getString("CompanyName");
            else  CompanyName = "ExampleVendor";
            if(user_data.has("WebSite")) WebSite = user_data.getString("WebSite");
            else  WebSite = "www.posVendor.example";
            if(user_data.has("ABN")) ABN = user_data.getString("ABN");
            else ABN = "1234567890";
            if(user_data.has("new_tag_preloaded_balance")) PreloadedBalance = user_data.getDouble("new_tag_preloaded_balance");
            else PreloadedBalance = 0;
            if(user_data.has("EventName")) CurrentEventName = user_data.getString("EventName");
            else CurrentEventName = "";
            if(user_data.has("EventID")) CurrentEventID = user_data.getInt("EventID");


            // Only an integer 1 grants the wipe right; 0, 2 or any other number leaves it false.
            if(user_data.has("can_wipe_tags")) CanWipeTags = (user_data.getInt("can_wipe_tags") == 1 ) ;
            else CanWipeTags = false;
            Save();
        } catch (JSONException e) {
            // A JSONException, such as a present key with the wrong type, stops the method
            // part-way: fields assigned before it stay changed but Save is skipped, so memory and
            // preferences disagree until the next Save.
            e.printStackTrace();
        }
    }
    /**
     * Stores the image as Base64 under "PhotoOverlay", then finds a transparent window in it and
     * stores its corners as transx_start, transy_start, transx_end and transy_end.
     */
    public void UpdateOverlayImage(byte[] pict){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(POSApplication.getInstance());
        SharedPreferences.Editor editor = prefs.edit();
        String res = Base64.encodeToString(pict, Base64.DEFAULT);
        editor.putString("PhotoOverlay",res);
        Bitmap bitmap = BitmapFactory.decodeByteArray(pict, 0, pict.length);
        int transx_start = 0, transy_start = 0, transx_end = 0,transy_end = 0;
        // The scan runs column by column (x outer, y inner) and stops at the first pixel with
        // alpha below 10. From there it walks right along that row and down along that column to
        // the first pixel with alpha above 10, which gives exclusive end coordinates. Example: a
        // 100x80 image with a transparent box from (20,10) to (59,49) yields start (20,10),
        // transx_end 60 and transy_end 50. With no transparent pixel all four stay 0, and an end
        // stays 0 when the window reaches the image edge.
        columns:
        for(int x = 0; x<bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                if(Color.alpha(pixel) < 10 ) {
                    transx_start = x;
                    transy_start = y;
                    for(int x2 = x; x2<bitmap.getWidth(); x2++)
                        if(Color.alpha(bitmap.getPixel(x2,y))>10){
                            transx_end = x2;
                            break;
                        }
                    for(int y2 = y;y2<bitmap.getHeight();y2++)
                        if(Color.alpha(bitmap.getPixel(x,y2))>10){
                            transy_end = y2;
                            break;
                        }
                    break columns;
                  }
                if(transx_start > 0 || transy_start> 0) break;
            }
        }

        editor.putInt("transx_start",transx_start);
        editor.putInt("transy_start",transy_start);
        editor.putInt("transx_end",transx_end);
        editor.putInt("transy_end",transy_end);
        // apply() updates the in-memory preferences immediately, so getOverlayImage on the next
        // line already reads the new string.
        editor.apply();
        OverlayImage = getOverlayImage();
    }
    public void UpdateGreenScreenImage(byte[] pict){
        // An empty array is ignored and the previous green screen image stays; unlike the overlay,
        // no transparency scan is done.
        if(pict.length > 0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(POSApplication.getInstance());
            SharedPreferences.Editor editor = prefs.edit();
            String res = Base64.encodeToString(pict, Base64.DEFAULT);
            editor.putString("GreenScreen",res);
            editor.apply();
            GreenScreenImage = getGreenScreenImage();
        }
    }

    public Bitmap getOverlayImage(){
        SharedPreferences  prefs = PreferenceManager.getDefaultSharedPreferences(POSApplication.getInstance());
        // Reads the preference afresh instead of using the OverlayImage field, and returns null if
        // no overlay was ever stored.
        String encodedImage = prefs.getString("PhotoOverlay",null);
        if (encodedImage != null)
        {
            byte[] b = Base64.decode(encodedImage, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        }
        else return null;
    }
    public Bitmap getGreenScreenImage(){
        SharedPreferences  prefs = PreferenceManager.getDefaultSharedPreferences(POSApplication.getInstance());
        String encodedImage = prefs.getString("GreenScreen",null);
        if (encodedImage != null)
        {
            byte[] b = Base64.decode(encodedImage, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        }
        else return null;
    }
    /**
     * Returns tMisc.bytesToHex of the MD5 digest of _pwd's bytes in the default charset; _pwd
     * itself stays unchanged.
     */
    public String pwd(){
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
        return tMisc.bytesToHex(md5.digest(_pwd.getBytes()));
    }
    /**
     * Each call returns a new inner object with nothing cached, so changes made in settings show
     * on the next getter call.
     */
    public USBCameraSettings usbCameraSettings(){  return new USBCameraSettings();}

    /**
     * Constants are stored by position through "main_screen", so reordering or inserting one
     * changes which mode an existing saved setting selects.
     */
    public enum EWorkMode {
        POSMode,
        TicketvalMode,
        WristbandActMode,
        EmployeesRegMode,
        USBCameraControl
    }
    /**
     * The numeric options are stored as strings and parsed with Integer.valueOf on every call, so
     * non-numeric stored text throws NumberFormatException.
     */
    public class USBCameraSettings{
        private SharedPreferences prefs;
        USBCameraSettings(){
            prefs = PreferenceManager.getDefaultSharedPreferences(POSApplication.getInstance());
        }
       public int getCapturedPictureSampleSize(){
            return  Integer.valueOf(prefs.getString("picture_sample_size","1"));
        }
        public boolean isGalleryOrderReversed(){
            return prefs.getBoolean("usb_camera_gallery_reversed",false);
        }
        public void setGalleryOrderReversed(boolean reversed){
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("usb_camera_gallery_reversed",reversed);
            editor.apply();
        }
        public boolean isShowCapturedPictureDurationManual(){
            return getShowCapturedPictureDuration() == -1;
        }
        public boolean isShowCapturedPictureNever(){
            return getShowCapturedPictureDuration() == -2;
        }
        /**
         * The value -1, which is also the default, means manual and -2 means never, as tested by
         * the two methods above.
         */
        public int getShowCapturedPictureDuration(){
            return  Integer.valueOf(prefs.getString("captured_picture_duration","-1"));
        }
        public int getNumPicturesInStream(){
            return  Integer.valueOf(prefs.getString("num_pictures","6"));
        }
        public boolean isShowFilenameInStream(){
            return prefs.getBoolean("show_filename",true);
        }

    }
}
