// Stand-in for the card-terminal SDK's print format; the stand-in printer prints plain text, so the settings are only accepted.
package com.fentavel.sdk.print;

import android.text.Layout;

public class PrnStrFormat {
    public void setTextSize(int textSize) {
    }

    public void setAli(Layout.Alignment ali) {
    }

    public void setStyle(PrnTextStyle style) {
    }

    public void setFont(PrnTextFont font) {
    }
}
