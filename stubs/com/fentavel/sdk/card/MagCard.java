// Stand-in for the card-terminal SDK's magnetic stripe reader, logging when it is enabled or closed.
package com.fentavel.sdk.card;

import android.util.Log;

import com.fentavel.base.SmartPosJni;

public class MagCard {
    static MagCard a(SmartPosJni posJni) {
        return new MagCard();
    }

    /**
     * Enables or disables the reader for a search.
     */
    void a(boolean use) {
        Log.i("MagCard", "use " + use);
    }

    public void magCardClose() {
        Log.i("MagCard", "close");
    }
}
