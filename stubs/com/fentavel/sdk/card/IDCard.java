// Stand-in for the card-terminal SDK's identity card reader.
package com.fentavel.sdk.card;

import com.fentavel.base.SmartPosJni;

public class IDCard {
    static IDCard a(SmartPosJni posJni) {
        return new IDCard();
    }
}
