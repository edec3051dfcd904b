/*
 * Implements ACRA's ReportSender and logs a debug line tagged ACRA on construction.
 */
package au.com.lanvidex.posterminal;

import android.util.Log;

import org.acra.sender.ReportSender;

public class myReportSender implements ReportSender {

    myReportSender() {
        Log.d("ACRA", "MyReportSender created");
    }
}
