/*
 * Tests the employees screen and the tickets screen on data saved with the list helpers. Typing
 * one letter in either search lists nothing, and a tapped row opens its dialog. The tickets screen
 * also opens details from a camera scan result or from the till scanner's broadcast. Dialogs are
 * read with the shared dialog() helper, which returns the latest one shown.
 */
package au.com.lanvidex.posterminal;

import static au.com.lanvidex.posterminal.ListTestData.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The employees list with its sign in/out dialog, and the tickets list with its details dialog. */
@RunWith(RobolectricTestRunner.class)
public class EmployeesTicketsTest {
    /**
     * Title text of an appcompat alert dialog.
     */
    private static String title(AlertDialog d) {
        return text(d, androidx.appcompat.R.id.alertTitle);
    }

    @Test
    public void employeesSearchAndSignInOutDialog() {
        employee("E1", "John", "Smith");
        employee("E2", "Mary", "Jones");
        employee_registration_activity a = start(employee_registration_activity.class);
        ListView lv = a.findViewById(R.id.EmployeesListView);
        EditText search = a.findViewById(R.id.SearchEmployeeString);
        // An empty search lists nobody.
        assertEquals(0, lv.getAdapter().getCount());
        search.setText("J"); // one letter lists nobody
        assertEquals(0, lv.getAdapter().getCount());
        // Jo matches John by first name and Jones by last name, so both rows appear.
        search.setText("Jo");
        assertEquals(2, lv.getAdapter().getCount());
        search.setText("Jones");
        assertEquals("Mary Jones", row(lv.getAdapter(), 0, "name"));
        lv.performItemClick(null, 0, 0);
        // The row click shows the sign in/out dialog for that employee.
        AlertDialog d = (AlertDialog) dialog();
        assertEquals("Employee sign in/out", title(d));
        assertEquals("Employee Mary Jones", text(d, android.R.id.message));
        assertEquals("Sign in", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Sign out", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Without a network the sign in only says so.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The negative button is Sign in, per the labels checked above.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(d.isShowing());
        // The sign-in dialog closes, and a new one reports the missing connection.
        assertTrue(text(dialog(), android.R.id.message).contains("No internet connection"));
    }

    @Test
    public void ticketsSearchAndDetails() throws Exception {
        ticket("S42", "42", "John", "Smith", "VIP", 2, 1);
        ticket("S43", "43", "Mary", "Jones", "GA", 1, 1);
        TicketsDataActivity a = start(TicketsDataActivity.class);
        ListView lv = a.findViewById(R.id.TicketsListView);
        // Unlike the employees screen, an empty search here lists every ticket.
        assertEquals(2, lv.getAdapter().getCount());
        EditText search = a.findViewById(R.id.SearchString);
        search.setText("S");
        assertEquals(0, lv.getAdapter().getCount());
        search.setText("Smi");
        assertEquals(1, lv.getAdapter().getCount());
        // The row shows the last name, the first name, then the email the ticket helper built from
        // the first name.
        assertEquals("Smith John\njohn@mail.example", text(lv.getAdapter().getView(0, null, lv), android.R.id.text1));
        lv.performItemClick(null, 0, 0);
        AlertDialog d = (AlertDialog) dialog();
        assertEquals("John Smith", title(d));
        assertEquals("Type: VIP", text(d, R.id.TicketType));
        assertEquals("Qty (total/activated): 2/1\nOrder ID: 42", text(d, R.id.qtyNfo));
        // John has used 1 of 2, so Activate, the neutral button, is on. Mary's 1/1 turns it off
        // below.
        assertTrue(d.getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());

        search.setText("Jones"); // all used: Activate is disabled
        lv.performItemClick(null, 0, 0);
        assertFalse(((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());
    }

    @Test
    public void scannedTicketBarcodeOpensItsDetails() throws Exception {
        ticket("S42", "42", "John", "Smith", "VIP", 2, 1);
        TicketsDataActivity a = start(TicketsDataActivity.class);
        a.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "id:42,secr:S42"));
        assertEquals("John Smith", title((AlertDialog) dialog()));

        // The barcode matches but order 77 does not, so the ticket is not found: the lookup needs
        // both.
        a.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "id:77,secr:S42"));
        assertEquals("\nTicket 77 not found", text(dialog(), android.R.id.message));

        ((AlertDialog) dialog()).dismiss();
        // A cancelled scan with no data opens nothing, so the latest dialog is still the dismissed
        // one.
        a.onActivityResult(0, Activity.RESULT_CANCELED, null);
        assertFalse(dialog().isShowing());

        // The till's scanner broadcast
        byte[] code = "id:42,secr:S42".getBytes();
        // The extras carry the keys as the receiver reads them, and the payload is the same text
        // as a camera scan.
        a.sendBroadcast(new Intent(ScanStuff.SCAN_ACTION).putExtra("barocode", code).putExtra("length", code.length));
        idle();
        assertEquals("John Smith", title((AlertDialog) dialog()));
    }
}
