/*
 * Tests a sale paid by tag on the main screen. Before each test a cashier is logged in and product
 * 9300001 costs 2.50; after each test the static ZCS till flag and instance are reset. The tests
 * cover a normal charge with a printed receipt, a balance that exactly equals a cents total, a
 * balance too small to pay, and pending server top-ups counted in the balance.
 */
package au.com.lanvidex.posterminal;

import static au.com.lanvidex.posterminal.PosTestData.scan;
import static au.com.lanvidex.posterminal.TagReaderHelper.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/** POS sale by tag on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class TagSaleTest {
    @Rule
    public final TagReaderHelper reader = new TagReaderHelper(0);
    static final String TAG = "04A1B2C3D4E5F6";

    @Before
    public void cashierAndProduct() throws Exception {
        employee(CASHIER, 1, true);
        product("9300001", 2.5);
    }

    @After
    public void notZcs() {
        // Both are static and outlive a test in the same JVM, so leaving them set would make later
        // tests run as the receipt-printing till.
        POSApplication.AmIZCSTill = false;
        ReflectionHelpers.setStaticField(ZCSTill.class, "till", null);
    }

    @Test
    public void cartTotalIsTakenOffTagAndSavedAsNfcSale() {
        topUp(TAG, "20");
        POSApplication.AmIZCSTill = true; // the till that prints receipts
        MainActivity act = start(MainActivity.class);
        scan("9300001");
        scan("9300001");
        // Two scans at 2.50 each show a total of 5.00 before any tag is tapped.
        assertEquals("PURCHASE|Total: 5.00", lcd());
        tap(TAG);
        // 20 minus the 5.00 cart leaves 15.
        assertEquals(15, balance(TAG), 0);
        assertEquals("-5.00|BAL: 15.00", lcd());
        assertTrue(dialogText().endsWith("-5.00. \nBalance: 15.00"));
        ArrayList<TCart> sales = TCart.getInstance().GetAllSales(0, false, false);
        assertEquals(1, sales.size());
        assertEquals(tPaymentType.TNFC, sales.get(0).PaymentType);
        assertEquals(TAG, sales.get(0).customer.TagID);
        assertEquals(5, sales.get(0).DBTotal(), 0);
        // The Printer log line is the sign a receipt was printed for the ZCS till.
        assertTrue(ShadowLog.getLogsForTag("Printer").stream().anyMatch(l -> l.msg.equals("Payed by RFID tag")));
        // The cart is cleared once the sale is saved.
        assertNull(act.cart);
    }

    @Test
    public void balanceOfExactlyTheCentsTotalPays() {
        // Second cart: 3 × 5.20 + 2 × 3.90 = 15.60 + 7.80 = 23.40, exactly what the first 0.60
        // sale leaves. Summed in doubles these need not be exact, yet the test expects the payment
        // to go through and leave 0.00.
        PosTestData.item("P52", "Pie", 5.2, "9300052", 52, 0, null);
        PosTestData.item("P39", "Tea", 3.9, "9300039", 39, 0, null);
        PosTestData.item("P06", "Gum", 0.6, "9300006", 6, 0, null);
        topUp(TAG, "24"); // top-ups are whole dollars: a 0.60 sale leaves 23.40
        start(MainActivity.class);
        scan("9300006");
        tap(TAG);
        for (String code : new String[]{"9300052", "9300052", "9300052", "9300039", "9300039"}) scan(code);
        tap(TAG);
        assertEquals("-23.40|BAL: 0.00", lcd());
        assertEquals(2, TCart.GetSalesCount());
    }

    @Test
    public void tooSmallBalanceChangesNothing() {
        // 3.00 is less than the 5.00 cart, so the tag must be refused.
        topUp(TAG, "3");
        MainActivity act = start(MainActivity.class);
        scan("9300001");
        scan("9300001");
        tap(TAG);
        assertEquals(3, balance(TAG), 0);
        assertEquals("INSUFFICIENT BAL|TOP UP TAG", lcd());
        // The dialog gives both the balance and the cart sum.
        assertEquals(TAG + "\nBalance: 3.00\nCart sum: 5.00", dialogText());
        assertEquals(0, TCart.GetSalesCount());
        // The refused cart still holds its two items.
        assertEquals(2, act.cart.tot_count());
    }

    /** A top-up of 10.00 for the tag, waiting on the server. */
    private static void pendingServerTopUp() throws Exception {
        // A pending top-up with id 7, sum 10 and status 0 for TAG; CustomerID is -1.
        new ServerTopUps().ProcessServerAnswer(new JSONObject().put("PendingTopups", new JSONArray().put(new JSONObject()
                .put("id", 7).put("sum", 10).put("status", 0).put("UID", TAG).put("CustomerID", -1))));
    }

    @Test
    public void pendingServerTopUpsCoverACartAboveTheTagBalance() throws Exception {
        // 3.00 on the tag plus 10 pending makes 13, and the 5.00 cart leaves 8.
        topUp(TAG, "3");
        pendingServerTopUp();
        start(MainActivity.class);
        scan("9300001");
        scan("9300001");
        tap(TAG);
        assertEquals(8, balance(TAG), 0);
        assertEquals("-5.00|BAL: 8.00", lcd());
        assertEquals(1, TCart.GetSalesCount());
    }

    @Test
    public void emptyCartShowsBalanceWithPendingServerTopUps() throws Exception {
        // With an empty cart, the tap moves the pending 10 onto the tag: 20 + 10 = 30.
        topUp(TAG, "20");
        pendingServerTopUp();
        start(MainActivity.class);
        tap(TAG);
        assertEquals(30, balance(TAG), 0);
        assertEquals(TAG + "|BAL: 30.00", lcd());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Balance: 30.00"));
        // The pending top-up is now marked "on tag", and no sale was made.
        assertEquals("on tag", ServerTopUps.GetPendingTopUps("").get(1).get("Status"));
        assertEquals(0, TCart.GetSalesCount());
    }
}
