/*
 * Tests the top-ups screen with a 5.00 preloaded balance; before each test a cashier is logged in
 * and the screen started. The tests cover a first top-up and a later one with their records and
 * the cash box log line, a tap with no amount that shows the balance, a full refund, and keys from
 * the server that must survive a reload, while a tag written under other keys is refused.
 */
package au.com.lanvidex.posterminal;

import static au.com.lanvidex.posterminal.TagReaderHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Top-ups screen: an amount and a tap adds it, 0 shows the balance, "Refund tag" empties the tag. */
@RunWith(RobolectricTestRunner.class)
public class TagTopUpTest {
    @Rule
    public final TagReaderHelper reader = new TagReaderHelper(5);
    static final String TAG = "04A1B2C3D4E5F6";
    AddMoneyActivity act;

    @Before
    public void start() throws Exception {
        employee(CASHIER, 1, true);
        // Qualified because this class's own start() hides the statically imported one.
        act = TagReaderHelper.start(AddMoneyActivity.class);
    }

    @Test
    public void topUpOfBlankThenKnownTagIsRecordedAndOpensCashBox() {
        act.SumToAdd.setText("20");
        // The typed amount appears on the LCD before any tag is tapped.
        assertEquals("TOP UP|20.00", lcd());
        tap(TAG);
        // A blank tag gets the 5.00 preload plus the 20: 25.
        assertEquals(25, balance(TAG), 0);
        assertEquals(TAG + "|BAL: 25.00", lcd());
        assertEquals(TAG + "\nBalance: 25.00", dialogText());
        // The amount field is cleared after a top-up.
        assertEquals("", act.SumToAdd.getText().toString());
        // The "gpio 68 out 1" line in the CommonApi log is what this test takes as the cash box
        // opening.
        assertTrue(ShadowLog.getLogsForTag("CommonApi").stream().anyMatch(l -> l.msg.equals("gpio 68 out 1")));
        act.SumToAdd.setText("10");
        tap(TAG);
        assertEquals(35, balance(TAG), 0);
        // A known tag shows the amount added rather than its UID: 25 + 10 = 35.
        assertEquals("+10.00|BAL: 35.00", lcd());
        ArrayList<TopUp> topUps = TopUps.LoadFromDB(0, false, false);
        assertEquals(2, topUps.size());
        // The two records hold 20 and 10; the preload is not among them.
        assertEquals(30, topUps.get(0).Amount + topUps.get(1).Amount, 0);
    }

    @Test
    public void zeroShowsBalanceRefundSetsItToZero() {
        act.SumToAdd.setText("20");
        tap(TAG);
        // The field is empty after the first top-up, so this second tap only shows the balance and
        // changes nothing.
        tap(TAG);
        assertEquals(25, balance(TAG), 0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Balance: 25.00"));
        act.RefundCheckBox.performClick();
        // Checking refund switches the LCD to the full-refund prompt.
        assertEquals("FULL|REFUND", lcd());
        tap(TAG);
        assertEquals(0, balance(TAG), 0);
        // All 25 is refunded, leaving 0.
        assertEquals(TAG + "\nRefund: 25.00\nBalance: 0.00", dialogText());
        ArrayList<TRefund> refunds = TRefund.getRefunds(0, false);
        assertEquals(1, refunds.size());
        assertEquals(25, refunds.get(0).totSum, 0);
        // The refund adds no top-up record; the first one is still the only one.
        assertEquals(1, TopUps.GetTopUpsCount(false));
    }

    @Test
    public void tagKeyedWithTheServersEightByteKeysStillOpensAfterARestart() {
        // The server's keys are sixteen hex digits, unlike the twelve the rule configures;
        // reloadData() afterwards stands for a restart, and the second top-up must still open the
        // tag.
        UserData.getInstance().UpdateUserData("{\"KEYA\":\"A1A2A3A4A5A6A7A8\",\"KEYB\":\"B1B2B3B4B5B6B7B8\"}");
        act.SumToAdd.setText("20");
        tap(TAG);
        UserData.getInstance().reloadData();
        act.SumToAdd.setText("10");
        tap(TAG);
        assertEquals(30, balance(TAG), 0);
    }

    @Test
    public void tagKeyedByAnotherConfigurationIsRefused() {
        act.SumToAdd.setText("20");
        tap(TAG);
        // Changing key A and reloading means the tag written under the old key fails
        // authentication; its 25 and its single top-up record stay as they were.
        PreferenceManager.getDefaultSharedPreferences(act).edit().putString("KEYA", "C1C2C3C4C5C6").commit();
        UserData.getInstance().reloadData();
        act.SumToAdd.setText("10");
        tap(TAG);
        assertEquals("AUTH FAILED|", lcd());
        assertEquals("AUTH FAILED", ShadowToast.getTextOfLatestToast());
        assertEquals(25, balance(TAG), 0);
        assertEquals(1, TopUps.GetTopUpsCount(false));
    }
}
