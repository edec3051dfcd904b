// Stand-in for the card-terminal SDK's debug log.
package com.fentavel.sdk.util;

import android.util.Log;

public class LogUtils {
    public static void debug(String message) {
        Log.d("LogUtils", message);
    }
}
