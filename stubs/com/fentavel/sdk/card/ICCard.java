// Stand-in for the card-terminal SDK's contact IC card reader and its PSAM slots, logging what is enabled or powered down.
package com.fentavel.sdk.card;

import android.util.Log;

import com.fentavel.base.SmartPosJni;

public class ICCard {
    private static final String TAG = "ICCard";

    static ICCard a(SmartPosJni posJni) {
        return new ICCard();
    }

    /**
     * Enables or disables the user card slot for a search.
     */
    void a(boolean use) {
        Log.i(TAG, "use " + use);
    }

    /**
     * b, c and d enable or disable PSAM slots 1, 2 and 3.
     */
    void b(boolean use) {
        Log.i(TAG, "PSAM1 " + use);
    }

    void c(boolean use) {
        Log.i(TAG, "PSAM2 " + use);
    }

    void d(boolean use) {
        Log.i(TAG, "PSAM3 " + use);
    }

    public void icCardPowerDown(CardSlotNoEnum slot) {
        Log.i(TAG, "power down " + slot);
    }
}
