package au.com.lanvidex.posterminal;

import static au.com.lanvidex.posterminal.TagReaderHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Customer tags screen: write a customer to a tag, read it back, wipe it. */
@RunWith(RobolectricTestRunner.class)
public class TagCustomerTest {
    @Rule
    public final TagReaderHelper reader = new TagReaderHelper(5);
    /**
     * Fourteen hex digits, i.e. a seven-byte UID; tap() parses it as hex, and balance() looks it
     * up in lower case.
     */
    static final String TAG = "04A1B2C3D4E5F6";

    /**
     * Logs CASHIER in with the given wipe permission, then starts the screen with USB permission
     * already granted.
     */
    private EditTagActivity screen(int canWipe) throws Exception {
        employee(CASHIER, canWipe, true);
        return start(EditTagActivity.class);
    }

    private String text(EditTagActivity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    @Test
    public void customerWrittenWithMoneyAndPreloadedBalanceIsReadBack() throws Exception {
        EditTagActivity act = screen(1);
        act.WriteTag.performClick();
        // The 5.00 shown here is the preloaded balance passed to the rule.
        assertEquals("Tag will be overritten! (5.00 preloaded balance)", text(act, R.id.AlertMsg));
        ((TextView) act.findViewById(R.id.FirstNameText)).setText("John");
        ((TextView) act.findViewById(R.id.LastNameText)).setText("Smith");
        act.MoneyToAdd.setText("10");
        tap(TAG);
        // The 5.00 preload plus the 10 typed into MoneyToAdd gives 15, decoded from page 18 of the
        // tag.
        assertEquals(15, balance(TAG), 0);
        assertEquals(TAG + "|BAL: 15.00", lcd());
        assertTrue(ShadowToast.showedToast("SUCCESS"));
        assertEquals("John", new tCustomer().findInDB(TAG).FirstName);
        // A single top-up record holds the full 15, the preload included.
        assertEquals(15, TopUps.LoadFromDB(0, false, false).get(0).Amount, 0);
        // A second click on WriteTag, followed by clearing the boxes, means the values checked
        // below can only have come from the tag.
        act.WriteTag.performClick();
        act.ClearTextBoxes();
        tap(TAG);
        assertEquals("John", text(act, R.id.FirstNameText));
        assertEquals("Smith", text(act, R.id.LastNameText));
        assertEquals("Current balance: 15.00", text(act, R.id.BalanceTxt));
        // Reading the tag back adds no top-up; the one from the write is still the only record.
        assertEquals(1, TopUps.GetTopUpsCount(false));
    }

    @Test
    public void wipedTagReadsAsNewTag() throws Exception {
        EditTagActivity act = screen(1);
        // topUp() starts the top-ups screen, so the tag screen is started again afterwards.
        topUp(TAG, "20");
        act = start(EditTagActivity.class);
        // With wipe checked, the tap erases the tag, and its decoded balance drops from 25 to 0.
        act.WipeTagChkBox.performClick();
        tap(TAG);
        assertTrue(ShadowToast.showedToast("TAG " + TAG + " ERASED"));
        assertEquals(TAG + "|TAG ERASED", lcd());
        assertEquals(0, balance(TAG), 0);
        // Unchecking wipe makes the next tap a plain read, which reports the erased tag as new.
        act.WipeTagChkBox.performClick();
        tap(TAG);
        assertEquals(TAG + "|NEW TAG", lcd());
        assertEquals("NEW TAG", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneReadFromTheTagBytesHoldsNoPartOfALongLastName() {
        // A sixteen-character last name next to a phone number checks that the two fields stay
        // apart in the byte array.
        tCustomer written = new tCustomer();
        written.FirstName = "John";
        written.LastName = "Montgomery-Smith";
        written.PhoneNr = "0412345678";
        tCustomer read = new tCustomer();
        read.SetFormByteArray(written.getByteArray());
        assertEquals("Montgomery-Smith", read.LastName);
        assertEquals("0412345678", read.PhoneNr);
    }

    @Test
    public void onlyAllowedEmployeeMayWipe() throws Exception {
        // CanWipeTags 0 leaves the wipe checkbox disabled.
        assertFalse(screen(0).WipeTagChkBox.isEnabled());
    }
}
