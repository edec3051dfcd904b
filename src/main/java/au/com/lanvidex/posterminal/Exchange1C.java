/*
 * Reads the data exchange settings from the app's default shared preferences and packs them into
 * connection details. getConnection builds a fresh details object on each call, and isEnabled
 * reports the "use_1c" switch.
 */
package au.com.lanvidex.posterminal;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Exchange1C {
    public LoginDetails1C getConnection() {
        LoginDetails1C result = new LoginDetails1C();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(POSApplication.getInstance());
        result.url=prefs.getString("server_1c_addr","")+"/hs/data_exchange/";
        result.uname=prefs.getString("1c_addr_login","");
        result.pwd=prefs.getString("1c_password","");
        return result;
    }

    public static boolean isEnabled(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(POSApplication.getInstance());
        // Defaults to false when the switch has never been saved.
        return prefs.getBoolean("use_1c",false);
    }

    public class LoginDetails1C {
        public String url;
        public String uname;
        public String pwd;

        /**
         * Returns only the Base64 token of "uname:pwd", with no scheme prefix; "a" and "b" give
         * "YTpi". Below API 26 it returns an empty string.
         */
        public String auth_header(){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return Base64.getEncoder().encodeToString((uname + ":" + pwd).getBytes(StandardCharsets.UTF_8));
            }
            return "";
        }
    }
}
