/*
 * Exercises the cashier login screen under Robolectric. Each test resets the work mode and saves
 * an employee. typeLogin then fills the UID and PIN fields, clicks login and drains the main
 * looper, so the reply dialog and any started screen can be read back through the shared helpers.
 */
package au.com.lanvidex.posterminal;

import static au.com.lanvidex.posterminal.PosTestData.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Cashier login with tag UID and PIN, the home screen of each work mode, the login kept, logout. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Returns the login activity so callers can read the screen it started. Draining the main
     * looper after the click lets the work the click queued, such as the reply dialog, run before
     * the caller looks.
     */
    private CashierLogin typeLogin(String uid, String pin) {
        CashierLogin act = start(CashierLogin.class);
        ((EditText) act.findViewById(R.id.cashierUID)).setText(uid);
        ((EditText) act.findViewById(R.id.cashier_pin_code)).setText(pin);
        act.findViewById(R.id.login_btn).performClick();
        idle();
        return act;
    }

    @Test
    public void cashierLogsInKeepsTheLoginAndLogsOut() throws Exception {
        reset(UserData.EWorkMode.POSMode);
        employee("04A1B2", "4321", 1, 1);
        CashierLogin login = typeLogin("04A1B2", "4321");
        assertEquals("Ann Lee", message(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(MainActivity.class, next(login));
        // Accepting the welcome dialog moves to the POS home and finishes the login screen.
        assertTrue(login.isFinishing());

        POSApplication.logged_in_employee = null; // a restart: the login comes back from the preferences
        MainActivity main = start(MainActivity.class);
        assertEquals("04A1B2", POSApplication.logged_in_employee());
        TextView title = main.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
        assertEquals("Ann Lee", title.getText().toString());

        main.OnLogOutClick(null);
        assertEquals(CashierLogin.class, next(main));
        // Logout must clear both the static login and the stored preference. Clearing only the
        // static would bring the cashier back on the next start, as the restart above shows.
        assertNull(POSApplication.logged_in_employee);
        assertNull(tMisc.getPreference(String.class, "logged_in_employee"));
    }

    @Test
    public void unknownTagAndWrongPinAreRefused() throws Exception {
        reset(UserData.EWorkMode.POSMode);
        employee("04A1B2", "4321", 1, 1);
        CashierLogin login = typeLogin("04A1B3", "4321");
        assertEquals("Employee not found", message(dialog()));
        login = typeLogin("04A1B2", "1111");
        assertEquals("Incorrect PIN code", message(dialog()));
        // Neither refused attempt starts a screen or sets a login.
        assertNull(next(login));
        assertNull(POSApplication.logged_in_employee);
    }

    @Test
    public void eachWorkModeHasItsHomeScreen() throws Exception {
        // Indexed by ordinal, so the entries must follow the declaration order of EWorkMode. A
        // mode added without a home here fails with an index out of bounds.
        Class<?>[] homes = {MainActivity.class, TicketsDataActivity.class, EditTagActivity.class,
                employee_registration_activity.class, au.com.lanvidex.UsbCamera.MainActivity.class};
        for (UserData.EWorkMode mode : UserData.EWorkMode.values()) {
            reset(mode);
            employee("04A1B2", "4321", 1, 1);
            CashierLogin login = typeLogin("04A1B2", "4321");
            click(dialog(), DialogInterface.BUTTON_POSITIVE);
            assertEquals(mode.name(), homes[mode.ordinal()], next(login));
        }
    }
}
