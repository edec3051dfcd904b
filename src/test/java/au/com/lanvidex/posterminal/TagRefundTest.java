/*
 * Tests that a sale paid by tag is refunded onto that tag only. Two 2.50 items are paid with TAG,
 * then the sale is refunded from the sales list. Tapping OTHER is refused and leaves its 1.00
 * unchanged; after the refund is started again, tapping TAG returns the 5.00 and marks the sale
 * refunded.
 */
package au.com.lanvidex.posterminal;

import static au.com.lanvidex.posterminal.PosTestData.idle;
import static au.com.lanvidex.posterminal.PosTestData.scan;
import static au.com.lanvidex.posterminal.TagReaderHelper.*;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Sales screen: an NFC sale is refunded onto the tag that paid it, and only that tag. */
@RunWith(RobolectricTestRunner.class)
public class TagRefundTest {
    @Rule
    public final TagReaderHelper reader = new TagReaderHelper(0);
    static final String TAG = "04A1B2C3D4E5F6", OTHER = "04665544332211";

    /**
     * Clicks the first sales row and answers the dialog with its negative button, the one this
     * test uses to start a refund.
     */
    private void refundFirstSale(SalesActivity act) {
        ListView list = act.findViewById(R.id.SalesLV);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    @Test
    public void nfcSaleIsRefundedOntoTheSameTagOnly() throws Exception {
        employee(CASHIER, 1, true);
        product("9300001", 2.5);
        // OTHER gets 1.00, so the refused refund can be shown to leave it alone.
        topUp(OTHER, "1");
        topUp(TAG, "20");
        start(MainActivity.class);
        scan("9300001");
        scan("9300001");
        // Pays the 5.00 cart, taking TAG from 20 to 15.
        tap(TAG);
        SalesActivity act = start(SalesActivity.class);
        refundFirstSale(act);
        // The refund prompt carries the sale total, 2 × 2.50 = 5.00.
        assertEquals("REFUND|5.00", lcd());
        tap(OTHER);
        assertEquals("Not the right tag, please use " + TAG + " tag.", dialogText());
        assertEquals("WRONG TAG|" + TAG, lcd());
        assertEquals(1, balance(OTHER), 0);
        // The refund is started over from the list before the paying tag is tapped.
        refundFirstSale(act);
        tap(TAG);
        // 15 left after the sale plus the 5.00 refund brings TAG back to 20.
        assertEquals(20, balance(TAG), 0);
        assertEquals("REFUND +5.00|BAL: 20.00", lcd());
        assertEquals(TAG + "\nBalance: 20.00", dialogText());
        // The sale is flagged refunded, and the refund record holds the amount and the tag that
        // paid.
        assertEquals(1, TCart.getInstance().GetAllSales(0, false, false).get(0).Refunded);
        TRefund refund = TRefund.getRefunds(0, false).get(0);
        assertEquals(5, refund.totSum, 0);
        assertEquals(TAG, refund.TAGID);
    }
}
