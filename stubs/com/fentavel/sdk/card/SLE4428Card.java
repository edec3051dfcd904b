// Stand-in for the card-terminal SDK's SLE4428 memory card reader.
package com.fentavel.sdk.card;

import com.fentavel.base.SmartPosJni;

public class SLE4428Card {
    static SLE4428Card a(SmartPosJni posJni) {
        return new SLE4428Card();
    }
}
