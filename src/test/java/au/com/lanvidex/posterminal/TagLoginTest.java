/*
 * Tests cashier login by tag on the login screen, with no preloaded balance. An unknown tag shows
 * NOT FOUND with no dialog, and the LCD returns to its prompt once the main looper's clock has
 * moved on 5 s. The employee's tag shows a confirm dialog, which logs them in and starts
 * MainActivity. A second test swaps in a reader whose every control call fails, and expects login
 * by tag to work once USB permission is granted again.
 */
package au.com.lanvidex.posterminal;

import static au.com.lanvidex.posterminal.PosTestData.idle;
import static au.com.lanvidex.posterminal.TagReaderHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.usb.UsbManager;

import androidx.appcompat.app.AlertDialog;

import com.acs.smartcard.CommunicationErrorException;
import com.acs.smartcard.Reader;
import com.acs.smartcard.ReaderException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/** Cashier login by tapping the employee's tag. */
@RunWith(RobolectricTestRunner.class)
public class TagLoginTest {
    @Rule
    public final TagReaderHelper reader = new TagReaderHelper(0);
    @Test
    public void employeeTagLogsInUnknownTagIsNotFound() throws Exception {
        // The employee is saved but not logged in, so the login screen stays in front.
        employee(CASHIER, 1, false);
        CashierLogin act = start(CashierLogin.class);
        tap("04112233445566");
        assertEquals("04112233445566|NOT FOUND", lcd());
        assertEquals("04112233445566", act.tag_uid_txt.getText().toString());
        // An unknown tag must raise no dialog, only the LCD message and the UID in the field.
        assertNull(ShadowDialog.getLatestDialog());
        // Moves the main looper's clock on 5 s, letting the delayed LCD reset run.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("TAP A TAG|TO  LOGIN", lcd());
        tap(CASHIER);
        // The second LCD line is the employee's last name, "Cashier", as saved by employee().
        assertEquals(CASHIER + "|Cashier", lcd());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(CASHIER, POSApplication.logged_in_employee.tagUID);
        // Confirming the dialog both sets the logged-in employee and forwards to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void readerReopenedAfterALinkErrorStillLogsInByTag() throws Exception {
        employee(CASHIER, 1, false);
        CashierLogin act = start(CashierLogin.class);
        // Every control() call on this reader throws CommunicationErrorException, as a lost USB
        // link would.
        Reader lost = new Reader((UsbManager) act.getSystemService(Context.USB_SERVICE)) {
            @Override
            public int control(int slot, int code, byte[] cmd, int len, byte[] resp, int respLen) throws ReaderException {
                throw new CommunicationErrorException("USB link lost");
            }
        };
        // Opened on the rule's device, so only control() fails, not the open itself.
        lost.open(reader().getDevice());
        ReflectionHelpers.setStaticField(ACSReader.class, "mReader", lost);
        act.nfc.extReader.run_cmd(ACSReader.ACRcmd.LCD_ON); // no screen given to reconnect with
        // The same failing command is run again with the activity given; the test then grants USB
        // permission as the system would, and expects a tap to log in, so the reader in use
        // afterwards must answer.
        act.nfc.extReader.run_cmd(ACSReader.ACRcmd.LCD_ON, act);
        grantUsbPermission();
        tap(CASHIER);
        assertEquals(CASHIER + "|Cashier", lcd());
    }
}
