// Stand-in for the card-terminal SDK's contactless (RF) card reader, logging when it is enabled or powered down.
package com.fentavel.sdk.card;

import android.util.Log;

import com.fentavel.base.SmartPosJni;

public class RfCard {
    static RfCard a(SmartPosJni posJni) {
        return new RfCard();
    }

    /**
     * Enables or disables the reader for a search.
     */
    void a(boolean use) {
        Log.i("RfCard", "use " + use);
    }

    public void rfCardPowerDown() {
        Log.i("RfCard", "power down");
    }
}
