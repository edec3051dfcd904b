/*
 * Tests the list screens on data saved through the app's classes by the list helpers. It covers
 * sales with totals, details and cash refund, and row views reused by the sales adapter. It also
 * covers top-ups, customers, the item grid's picture dialog, pending top-ups from a server answer,
 * and the images grid with clearing of synced images. rowOf finds sale rows by sale id rather than
 * by position, and details clicks a row and returns the dialog it opens.
 */
package au.com.lanvidex.posterminal;

import static au.com.lanvidex.posterminal.ListTestData.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

/** The list screens on local data: sales, top-ups, customers, items, pending server top-ups, images. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
    /**
     * Position of the row whose SaleId equals sale, or -1 when no row does.
     */
    private static int rowOf(ListView lv, String sale) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) if (sale.equals(row(lv.getAdapter(), i, "SaleId"))) return i;
        return -1;
    }

    /**
     * Clicks the sale's row, idles so the dialog is shown, and returns the latest dialog.
     */
    private static androidx.appcompat.app.AlertDialog details(ListView lv, String sale) {
        lv.performItemClick(null, rowOf(lv, sale), 0);
        idle();
        return (androidx.appcompat.app.AlertDialog) dialog();
    }

    @Test
    public void salesListTotalsDetailsAndCashRefund() throws Exception {
        products();
        tCustomer john = customer("C1", "John", "Smith", 20);
        // Cash sale 2 × 2.50 + 4.00 = 9.00, card sale 4.00, and an NFC sale of 2.50 for John.
        String cash = sale(tPaymentType.TCASH, null, "p1", 2, "p2", 1);
        String card = sale(tPaymentType.TCARD, null, "p2", 1);
        sale(tPaymentType.TNFC, john, "p1", 1);
        SalesActivity a = start(SalesActivity.class);
        // 15.50 in all, with card and NFC summed together: 4.00 + 2.50 = 6.50.
        assertEquals("Total: 15.50\n(Card,NFC: 6.50 Cash: 9.00)", text(a, R.id.Summary));
        ListView lv = a.findViewById(R.id.SalesLV);
        assertEquals(3, lv.getAdapter().getCount());

        androidx.appcompat.app.AlertDialog d = details(lv, cash);
        Map<?, ?> line = (Map<?, ?>) d.getListView().getAdapter().getItem(0);
        assertEquals("2x2.50=5.00", line.get("Desc"));
        assertEquals(2, d.getListView().getAdapter().getCount());
        // Refunding the cash sale marks it refunded, records a refund of its full 9.00, and greys
        // its row.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Refund
        idle();
        assertEquals(1, TCart.getInstance().GetCart(cash).Refunded);
        TRefund refund = TRefund.getRefunds(0, false).get(0);
        assertEquals(Integer.parseInt(cash), refund.sale_id);
        assertEquals(9.0, refund.totSum, 0.001);
        int r = rowOf(lv, cash);
        assertTrue(((String) row(lv.getAdapter(), r, "description")).endsWith(" REFUNDED"));
        ViewGroup view = (ViewGroup) lv.getAdapter().getView(r, null, lv);
        // The refunded row's third text view is drawn in the grey 0xFFBBBBBB.
        assertEquals(0xFFBBBBBB, ((TextView) view.getChildAt(2)).getCurrentTextColor());
        // The summary still counts the refunded sale.
        assertEquals("Total: 15.50\n(Card,NFC: 6.50 Cash: 9.00)", text(a, R.id.Summary));

        // A refunded sale and a card sale offer no refund.
        d = details(lv, cash);
        assertTrue(((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString().endsWith("(REFUNDED)"));
        assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        d = details(lv, card);
        assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void saleWithoutACustomerIsListedShownAndRefundedAsSuch() throws Exception {
        products();
        String nfc = sale(tPaymentType.TNFC, customer("C1", "John", "Smith", 20), "p1", 1);
        String cash = sale(tPaymentType.TCASH, null, "p2", 1);
        SalesActivity a = start(SalesActivity.class);
        ListView lv = a.findViewById(R.id.SalesLV);
        // With no customer, the row starts with the unknown-customer label and the payment type.
        assertTrue(((String) row(lv.getAdapter(), rowOf(lv, cash), "description")).startsWith("Unknown customer (Cash)\n"));
        assertEquals("John Smith", text(details(lv, nfc), androidx.appcompat.R.id.alertTitle));
        androidx.appcompat.app.AlertDialog d = details(lv, cash);
        // Its details title is empty, and the refund below is saved with no tag id.
        assertEquals("", text(d, androidx.appcompat.R.id.alertTitle));
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Refund
        idle();
        TRefund refund = TRefund.getRefunds(0, false).get(0);
        assertEquals(Integer.parseInt(cash), refund.sale_id);
        assertNull(refund.TAGID);
    }

    @Test
    public void greyedRowReusedForAnUnrefundedSaleIsNotGrey() throws Exception {
        products();
        String refunded = sale(tPaymentType.TCASH, null, "p1", 1);
        String other = sale(tPaymentType.TCASH, null, "p2", 1);
        // Refunds one sale directly, so its row is drawn grey.
        TCart.getInstance().GetCart(refunded).RefundSale();
        ListView lv = start(SalesActivity.class).findViewById(R.id.SalesLV);
        ViewGroup fresh = (ViewGroup) lv.getAdapter().getView(rowOf(lv, other), null, lv);
        int normal = ((TextView) fresh.getChildAt(1)).getCurrentTextColor();
        View grey = lv.getAdapter().getView(rowOf(lv, refunded), null, lv);
        // Passing the grey row as convertView makes the adapter reuse it, and both text colours
        // must return to the fresh row's.
        ViewGroup reused = (ViewGroup) lv.getAdapter().getView(rowOf(lv, other), grey, lv);
        assertEquals(normal, ((TextView) reused.getChildAt(1)).getCurrentTextColor());
        assertEquals(normal, ((TextView) reused.getChildAt(2)).getCurrentTextColor());
    }

    @Test
    public void topUpsListShowsCustomerAndTotals() {
        tCustomer john = customer("C1", "John", "Smith", 0);
        // 10 in cash and 20 by card give 30.00, split in the summary by payment type.
        TopUps.AddTopUp(10, john, tPaymentType.TCASH);
        TopUps.AddTopUp(20, john, tPaymentType.TCARD);
        TopUpsActivity a = start(TopUpsActivity.class);
        assertEquals("Total: 30.00 (Card: 20.00 Cash: 10.00)", text(a, R.id.Summary));
        ListView lv = a.findViewById(R.id.TopUpsLV);
        assertEquals(2, lv.getAdapter().getCount());
        // The row begins with the customer's name and tag.
        assertTrue(((String) row(lv.getAdapter(), 0, "description")).startsWith("John Smith By C1\n"));
    }

    @Test
    public void unsyncedTopUpsLoadWhateverTheCustomerSyncState() {
        TopUps.AddTopUp(10, customer("C1", "John", "Smith", 0), tPaymentType.TCASH);
        // The customer was saved with SaveToDB(false), yet the one top-up still loads.
        assertEquals(1, TopUps.LoadFromDB(0, true, false).size());
    }

    @Test
    public void customersListShowsNameTagAndBalance() {
        customer("C1", "John", "Smith", 12.5);
        CustomerListActivity a = start(CustomerListActivity.class);
        View first = ((ListView) a.findViewById(R.id.CustomerListView)).getAdapter().getView(0, null, null);
        assertEquals("John Smith\nC1", text(first, R.id.textViewName));
        // A balance of 12.5 is shown with two decimals.
        assertEquals("12.50", text(first, R.id.textViewLastKnownBalance));
    }

    @Test
    public void itemsGridOpensThePictureDialog() throws Exception {
        products();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4×4 PNG is stored as p1's picture, so the dialog must show a bitmap of width 4.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        TProducts.UpdatePicture("p1", png.toByteArray());
        ItemsActivity a = start(ItemsActivity.class);
        GridView grid = a.findViewById(R.id.itemsView);
        assertEquals(2, grid.getAdapter().getCount());
        TextView name = grid.getChildAt(0).findViewById(R.id.textViewName);
        assertEquals("Coffee", name.getText().toString());
        // Tapping the name opens a framework AlertDialog, read through ShadowAlertDialog rather
        // than the latest appcompat dialog.
        name.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        ImageView img = d.findViewById(R.id.dialog_imageview);
        assertEquals(4, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void pendingServerTopUpsSearchByUid() throws Exception {
        // Two pending top-ups in a server answer. The org.json parser accepts the unquoted keys
        // and single quotes.
        new ServerTopUps().ProcessServerAnswer(new JSONObject("{PendingTopups:["
                + "{id:1,sum:10,status:0,UID:'04AABB',CustomerID:5},{id:2,sum:7.5,status:2,UID:'04CCDD',CustomerID:6}]}"));
        PendingTopupsActivity a = start(PendingTopupsActivity.class);
        ListView lv = a.findViewById(R.id.dbView);
        assertEquals(3, lv.getAdapter().getCount()); // header and two top-ups
        ((EditText) a.findViewById(R.id.UIDSearchString)).setText("CC");
        assertEquals(2, lv.getAdapter().getCount());
        View found = lv.getAdapter().getView(1, null, lv);
        assertEquals("04CCDD", text(found, R.id.UID));
        // The amount shows as 7.5, not padded to two decimals, and status 2 reads "on tag".
        assertEquals("7.5", text(found, R.id.TopupAmount));
        assertEquals("on tag", text(found, R.id.Status));
    }

    @Test
    public void imagesGridAndClearSynced() {
        Bitmap bm = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Three pictures are saved, then the first two loaded are marked synced with their own
        // ids.
        for (String uid : new String[]{"A1", "B2", "C3"}) assertTrue(new tPicture(uid, bm).SavetoDB(false, "", ""));
        tPictures saved = new tPictures(false, 0);
        for (int i = 0; i < 2; i++) saved.pictures.get(i).SetSynced(saved.pictures.get(i).id);
        ImagesActivity a = start(ImagesActivity.class);
        GridView grid = a.findViewById(R.id.images_grid_view);
        assertEquals(3, grid.getAdapter().getCount());
        for (int i = 0; i < 3; i++) assertNotNull(((ImageView) grid.getAdapter().getView(i, null, grid)).getDrawable());
        // Clearing synced images leaves one in the grid and deletes the two synced files from
        // disk; only the file at i == 2 remains.
        a.ClearSyncedClick(null);
        assertEquals(1, grid.getAdapter().getCount());
        for (int i = 0; i < 3; i++) assertEquals(i == 2, new File(a.getFilesDir(), saved.pictures.get(i).fileName).exists());
    }
}
