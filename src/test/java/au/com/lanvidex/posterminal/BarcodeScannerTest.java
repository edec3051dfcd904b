/*
 * Starts the tickets screen in ticket-validation mode with one stored ticket and presses the
 * button beside the search field. It checks that the press asks the scanner app for a result. The
 * faked scan result then opens that ticket's details dialog, and a volume-up key starts the
 * scanner again.
 */
package au.com.lanvidex.posterminal;

import static au.com.lanvidex.posterminal.PosTestData.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** MyActivity.StartBarcodeScanner: the scan button and the volume keys start the scanner, whose result shows the ticket. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest {
    @Test
    public void scanButtonAndVolumeKeyStartTheScannerAndItsResultShowsTheTicket() {
        reset(UserData.EWorkMode.TicketvalMode);
        loggedIn(1, 1);
        // Barcode ab12 and order 42 are what the faked scan result below carries, so the lookup
        // finds this row.
        TDataBase.db.execSQL("insert into TicketsData (Barcode, OrderId, AttendeeFirstName, AttendeeLastName, TicketType, Qty, Activated)"
                + " values (?,?,?,?,?,?,?)", new Object[]{"ab12", "42", "Tom", "Ray", "VIP", 2, 0});
        TicketsDataActivity act = start(TicketsDataActivity.class);
        ((ViewGroup) act.findViewById(R.id.SearchString).getParent()).getChildAt(1).performClick(); // "Scan"
        ShadowActivity.IntentForResult scan = shadowOf(act).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        assertEquals(0, scan.requestCode);
        // The result is delivered through the shadow so the screen's result handler runs as on a
        // device, and idle lets the dialog it posts appear.
        shadowOf(act).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "id:42,secr:ab12"));
        idle();
        assertTrue(dialog().isShowing());
        assertEquals("Type: VIP", ((TextView) dialog().findViewById(R.id.TicketType)).getText().toString());

        // The screen consumes the key, returning true, and starts the scanner again with the same
        // request code 0.
        assertTrue(act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(0, shadowOf(act).getNextStartedActivityForResult().requestCode);
    }
}
