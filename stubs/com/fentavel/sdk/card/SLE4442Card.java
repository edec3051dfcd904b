// Stand-in for the card-terminal SDK's SLE4442 memory card reader.
package com.fentavel.sdk.card;

import com.fentavel.base.SmartPosJni;

public class SLE4442Card {
    static SLE4442Card a(SmartPosJni posJni) {
        return new SLE4442Card();
    }
}
