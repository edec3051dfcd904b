/*
 * Checks the options menu each screen builds: which items are visible and enabled for a given
 * login, work mode and rights, and which screen each item starts. It also covers how up and back
 * lead to the home screen, and the PIN dialog in front of settings and PayPal. Menus are built
 * fresh by calling onCreateOptionsMenu on a RoboMenu. Started screens are read one intent at a
 * time with next, so each click is checked against the single intent it produced.
 */
package au.com.lanvidex.posterminal;

import static au.com.lanvidex.posterminal.PosTestData.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.view.MenuItem;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The menu by login, work mode and rights; its items open their screens; up, back and the PIN-protected items. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * A new RoboMenu on each call, so the items reflect the activity's state at that moment rather
     * than an earlier build.
     */
    private static RoboMenu menu(MyActivity act) {
        RoboMenu menu = new RoboMenu(act);
        act.onCreateOptionsMenu(menu);
        return menu;
    }

    /** The visible items, "(off)" after the disabled ones. */
    private static String shown(MyActivity act) {
        // Hidden items are left out entirely, and every shown title ends with ", ", so expected
        // strings carry a trailing separator.
        RoboMenu menu = menu(act);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem it = menu.getItem(i);
            if (it.isVisible()) sb.append(it.getTitle()).append(it.isEnabled() ? "" : "(off)").append(", ");
        }
        return sb.toString();
    }

    @Test
    public void itemsFollowTheLoginTheWorkModeAndTheRights() {
        reset(UserData.EWorkMode.POSMode);
        // Before login only three items are visible.
        assertEquals("Items, Settings, Exit, ", shown(start(CashierLogin.class)));
        // Rights 0 and 1 mean no top-up right but the wipe right, which is why Top up tags is off
        // here and on in the wristband mode below, where the rights are 1 and 0.
        loggedIn(0, 1);
        assertEquals("Customer tags, Top up tags(off), Tickets(off), Employees registration(off), Sales, Top ups, Customers, Items, "
                + "Images(off), Pending top ups(off), USB camera(off), PayPal(off), Settings, Log out, Exit, ", shown(start(MainActivity.class)));

        reset(UserData.EWorkMode.WristbandActMode);
        loggedIn(1, 0);
        assertEquals("POS, Top up tags, Tickets(off), Employees registration(off), Sales, Top ups, Customers, Items, "
                + "Images(off), Pending top ups(off), USB camera(off), PayPal(off), Settings, Log out, Exit, ", shown(start(EditTagActivity.class)));
    }

    @Test
    public void itemOpensItsScreenAndUpOrBackReturnsHome() throws Exception {
        reset(UserData.EWorkMode.POSMode);
        loggedIn(1, 1);
        MainActivity main = start(MainActivity.class);
        RoboMenu menu = menu(main);
        StringBuilder opened = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            RoboMenuItem it = (RoboMenuItem) menu.getItem(i);
            if (!it.isVisible() || "Exit".contentEquals(it.getTitle())) continue;
            it.click(); // disabled items do nothing
            // next takes only the intent this click produced, so items that start nothing,
            // disabled ones included, add nothing to the list.
            Class<?> screen = next(main);
            if (screen != null) opened.append(it.getTitle()).append('=').append(screen.getSimpleName()).append(", ");
        }
        assertEquals("Customer tags=EditTagActivity, Top up tags=AddMoneyActivity, Sales=SalesActivity, Top ups=TopUpsActivity, "
                + "Customers=CustomerListActivity, Items=ItemsActivity, Log out=CashierLogin, ", opened.toString());
        // Log out finished the main screen and cleared the stored login, so the login is saved
        // again before the next screens start.
        assertTrue(main.isFinishing());
        loggedIn(1, 1);

        SalesActivity sales = start(SalesActivity.class);
        // The up button arrives as android.R.id.home. The handler returns true and goes to the POS
        // home, and back does the same.
        assertTrue(sales.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(MainActivity.class, next(sales));
        sales = start(SalesActivity.class);
        sales.onBackPressed();
        assertEquals(MainActivity.class, next(sales));

        reset(UserData.EWorkMode.WristbandActMode); // POS from the menu of another mode's home stays on POS
        loggedIn(1, 1);
        EditTagActivity tags = start(EditTagActivity.class);
        ((RoboMenuItem) menu(tags).findItem(R.id.MenuPOS)).click();
        assertEquals(MainActivity.class, next(tags));
        // The first MainActivity started after the POS item stays put, while the one after it is
        // again sent to the wristband mode's home, so the choice holds for one start only.
        assertNull(next(start(MainActivity.class)));
        assertEquals(EditTagActivity.class, next(start(MainActivity.class)));
    }

    @Test
    public void backIsRefusedWhileATagPaymentIsPending() throws Exception {
        reset(UserData.EWorkMode.POSMode);
        loggedIn(1, 1);
        SalesActivity sales = start(SalesActivity.class);
        // The flag is set directly to mark a tag payment in progress.
        sales.ActBlockedByPayPal = true;
        sales.onBackPressed();
        assertFalse(sales.isFinishing());
        assertNull(next(sales));
        assertTrue(ShadowToast.showedToast("Place a tag to finilize the transaction"));
    }

    @Test
    public void settingsAndPayPalAskForThePin() throws Exception {
        reset(UserData.EWorkMode.POSMode);
        loggedIn(1, 1);
        MainActivity main = start(MainActivity.class);
        ((RoboMenuItem) menu(main).findItem(R.id.action_settings)).click();
        // 0000 is refused with a toast; 1234 below is the PIN that passes.
        edit(dialog()).setText("0000");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.showedToast("INCORRECT PIN"));
        assertNull(next(main));
        edit(dialog()).setText("1234"); // asked again
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(preferences_activity.class, next(main));

        main = start(MainActivity.class);
        main.PayPalClick(null);
        edit(dialog()).setText("1234");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(PayPalLoginActivity.class, next(main));
    }
}
