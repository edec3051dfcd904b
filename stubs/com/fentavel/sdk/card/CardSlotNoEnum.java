// Stand-in for the card-terminal SDK's IC card slots: the user card and the three SAM slots.
package com.fentavel.sdk.card;

public enum CardSlotNoEnum {
    SDK_ICC_USERCARD, SDK_ICC_SAM1, SDK_ICC_SAM2, SDK_ICC_SAM3
}
