// Stand-in for the card-terminal SDK's printer and cash drawer: paper is in, and the appended lines are printed (logged) on setPrintStart.
package com.fentavel.sdk;

import android.util.Log;

import com.fentavel.sdk.print.PrnStrFormat;

import java.util.ArrayList;
import java.util.List;

public class Printer {
    private static final String TAG = "Printer";
    private final List<String> lines = new ArrayList<>();

    /**
     * 0: ready (-1403 would be no paper).
     */
    public int getPrinterStatus() {
        return 0;
    }

    public void setPrintAppendString(String text, PrnStrFormat format) {
        lines.add(text);
    }

    public void labelPrintBackFeed() {
        Log.i(TAG, "back feed");
    }

    public void setPrintStart() {
        for (String line : lines)
            Log.i(TAG, line);
        lines.clear();
    }

    public void openBox() {
        Log.i(TAG, "cash box open");
    }
}
