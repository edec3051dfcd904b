/*
 * Drives the POS cart through the screens and through the cart class. It covers the product list
 * dialog's plus, minus and typed quantities, barcode scans, line removal, the category grid on a
 * till, digits typed on a phone, and the total sent to the till LCD and a USB reader's display.
 * Each test resets for POS mode, seeds items with the shared helpers, then checks the totals the
 * screens print with two decimals.
 */
package au.com.lanvidex.posterminal;

import static au.com.lanvidex.posterminal.PosTestData.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.HexFormat;

/** The POS cart. */
@RunWith(RobolectricTestRunner.class)
public class CartTest {
    /**
     * Reads the text of a TextView under root; the cast fails if the id belongs to some other kind
     * of view.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void cartFilledFromTheProductListAndScans() throws Exception {
        reset(UserData.EWorkMode.POSMode);
        loggedIn(1, 1);
        item("P1", "Cola", 2.5, "9300001", 1, 1, null);
        item("P2", "Chips", 4, "9300002", 2, 0, null);
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.infobox).performClick();
        idle();
        androidx.appcompat.app.AlertDialog list = dialog();
        ListView rows = list.findViewById(R.id.prod_list);
        // Plus, plus, minus on Cola leaves 1, so the total is 1 × 2.50 = 2.50.
        rows.getChildAt(0).findViewById(R.id.plusBtn).performClick();
        rows.getChildAt(0).findViewById(R.id.plusBtn).performClick();
        rows.getChildAt(0).findViewById(R.id.minusBtn).performClick();
        idle();
        assertEquals("1", text(rows.getChildAt(0), R.id.prodqty));
        assertEquals("Total: 2.50", text(list.getWindow().getDecorView(), R.id.CartTotal1));
        // Tapping a name asks for a quantity. 3 Chips at 4.00 make 12.00, and adding 2.50 gives
        // 14.50.
        rows.getChildAt(1).findViewById(R.id.textViewName).performClick();
        edit(dialog()).setText("3");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("3", text(rows.getChildAt(1), R.id.prodqty));
        assertEquals("Total: 14.50", text(list.getWindow().getDecorView(), R.id.CartTotal1));
        list.findViewById(R.id.closeproductswindow).performClick();
        idle();
        assertFalse(list.isShowing());

        scan("9300001");
        scan("555");
        assertTrue(ShadowToast.showedToast("Barcode 555 not found in the DB"));
        assertEquals("Total: 17.00", text(main.getWindow().getDecorView(), R.id.CartTotal));
        ListView cart = main.findViewById(R.id.CartListBox);
        assertEquals("x2=5.00", text(cart.getChildAt(0), R.id.TextViewInfo));
        // The new total is also logged under the PosApi tag as an LED line.
        assertTrue(logged("PosApi").contains("LED 17.00"));
        // Removing drops the whole Cola line, both units: 17.00 − 5.00 = 12.00, and only the Chips
        // line is left.
        cart.getChildAt(0).findViewById(R.id.removebut).performClick();
        idle();
        assertEquals("Total: 12.00", text(main.getWindow().getDecorView(), R.id.CartTotal));
        assertEquals(1, cart.getCount());
    }

    @Test
    public void productListReopensAfterAScanAndShowsWhatTheCartHolds() {
        reset(UserData.EWorkMode.POSMode);
        loggedIn(1, 1);
        item("P1", "Cola", 2.5, "9300001", 1, 1, null);
        MainActivity main = start(MainActivity.class);
        scan("9300001");
        main.ShowItemsClick(null);
        idle();
        androidx.appcompat.app.AlertDialog list = dialog();
        ListView rows = list.findViewById(R.id.prod_list);
        assertEquals("1", text(rows.getChildAt(0), R.id.prodqty));
        // A scan while the list is open closes it. Reopening builds a new dialog that shows the
        // count now at 2, and one minus then leaves 2.50.
        scan("9300001");
        assertFalse(list.isShowing());
        main.ShowItemsClick(null);
        idle();
        assertNotSame(list, dialog());
        rows = dialog().findViewById(R.id.prod_list);
        assertEquals("2", text(rows.getChildAt(0), R.id.prodqty));
        rows.getChildAt(0).findViewById(R.id.minusBtn).performClick();
        assertEquals("Total: 2.50", text(dialog().getWindow().getDecorView(), R.id.CartTotal1));
    }

    @Test
    public void cartClearedAndRefilledSavesItsNewTotal() {
        reset(UserData.EWorkMode.POSMode);
        item("P1", "Cola", 2.5, "9300001", 1, 0, null);
        item("P2", "Chips", 4, "9300002", 2, 0, null);
        // Uses the cart class directly, with no screen. After ClearCart the second save must
        // record only 2 × 4.00 = 8.00, not 10.50.
        TCart cart = new TCart();
        cart.PaymentType = tPaymentType.TCASH;
        cart.AddItem(new tProduct("P1"), 1);
        cart.SaveToDb(false);
        cart.ClearCart();
        cart.AddItem(new tProduct("P2"), 2);
        cart.SaveToDb(false);
        assertEquals(java.util.Arrays.asList("0:2.50", "0:8.00"), sales());
    }

    @Test
    public void tillShowsCategoriesAndTheirItemsGrid() {
        reset(UserData.EWorkMode.POSMode);
        loggedIn(1, 1);
        category("C7", 7, "Drinks");
        item("P1", "Cola", 2.5, "9300001", 1, 0, "C7");
        item("P2", "Chips", 4, "9300002", 2, 1, null);
        item("P3", "Gum", 1, "9300003", 3, 0, null);
        MainActivity main = start(MainActivity.class);
        ListView cats = main.findViewById(R.id.CategoriesList);
        android.widget.GridView grid = main.findViewById(R.id.itemsViewTill);
        // Only Drinks is seeded, yet there are three rows. Per the clicks below, row 1 is Drinks
        // and row 2 holds the items with no category.
        assertEquals(3, cats.getCount());
        // Chips is the only item saved with 1 as the sixth argument.
        assertEquals("Chips", text(grid.getChildAt(0), R.id.TillItemName)); // favourites first
        cats.getChildAt(1).findViewById(R.id.category_name).performClick();
        idle();
        assertEquals(1, grid.getCount());
        // Cola from Drinks (2.50) plus Gum, the second uncategorized item (1.00), make 3.50.
        grid.getChildAt(0).performClick();
        cats.getChildAt(2).findViewById(R.id.category_name).performClick(); // uncategorized
        idle();
        assertEquals(2, grid.getCount());
        grid.getChildAt(1).performClick();
        idle();
        assertEquals("Total: 3.50", text(main.getWindow().getDecorView(), R.id.CartTotal));
    }

    /** The POS screen on a phone, not a till, selling one item. */
    private static MainActivity phoneSelling(String id, String name, double price, String barcode, int keycode) {
        reset(UserData.EWorkMode.POSMode);
        // Set after reset and before the screen starts, so MainActivity is built for a phone
        // rather than a till.
        POSApplication.AmIATill = false;
        loggedIn(1, 1);
        item(id, name, price, barcode, keycode, 0, null);
        return start(MainActivity.class);
    }

    @Test
    public void typedKeyCodeOnAPhoneAsksTheQuantity() {
        MainActivity main = phoneSelling("P2", "Chips", 4, "9300002", 12);
        type(main, "150"); // no item has 150: the next code starts afresh
        // Keycode 12 belongs to Chips, so the quantity dialog opens with its name; 2 × 4.00 =
        // 8.00.
        type(main, "12");
        assertEquals("Chips", text(dialog().getWindow().getDecorView(), R.id.productName));
        edit(dialog()).setText("2");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Total: 8.00", text(main.getWindow().getDecorView(), R.id.CartTotal));
    }

    /** Digits typed on a phone's keyboard, then the pause that ends the code. */
    private static void type(MainActivity main, String code) {
        for (char c : code.toCharArray()) {
            // Digit keycodes are consecutive, so '5' maps to KEYCODE_0 + 5. Only digit characters
            // give a digit key.
            int key = android.view.KeyEvent.KEYCODE_0 + c - '0';
            main.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, key));
            main.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, key));
        }
        // Runs the main looper 600 ms ahead so that work the screen delayed after the last key
        // runs, which ends the code.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
    }

    @Test
    public void typedBarcodeOnAPhoneAsksTheQuantity() {
        // The 13-digit barcode is typed rather than keycode 13. An unknown code opens no dialog at
        // all.
        MainActivity main = phoneSelling("P3", "Water", 3, "9300000000017", 13);
        type(main, "9300000000024"); // unknown: nothing opens
        assertNull(dialog());
        type(main, "9300000000017");
        assertEquals("Water", text(dialog().getWindow().getDecorView(), R.id.productName));
    }

    @Test
    public void totalGoesToTheTillLcdAndTheReaderLcd() {
        reset(UserData.EWorkMode.POSMode);
        // Marks the app as this kind of till before the screen starts, so it draws the LCD bitmap
        // and uses the reader.
        POSApplication.AmIZCSTill = true;
        loggedIn(1, 1);
        item("P2", "Chips", 4, "9300002", 2, 0, null);
        // A USB device with the given vendor and product ids; the permission broadcast below hands
        // it to the screen as granted.
        android.hardware.usb.UsbDevice reader = usbDevice(0x072F, 0x2200);
        // Runs async tasks inline on the calling thread, so the reader's writes finish before the
        // assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        start(MainActivity.class);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("au.com.lanvidex.posterminal.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, reader).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        // Clears earlier logs so the checks see only what the scan produced.
        ShadowLog.clear();
        scan("9300002");
        assertTrue(logged("Sys").contains("LCD bitmap 128x56"));
        // The reader log holds hex dumps. The expected lines are hex-encoded with the lowercase
        // HexFormat.of() to match them.
        String lcd = String.join("|", logged("Reader"));
        assertTrue(lcd, lcd.contains(HexFormat.of().formatHex("    PURCHASE    ".getBytes())));
        assertTrue(lcd, lcd.contains(HexFormat.of().formatHex("  Total: 4.00  ".getBytes())));
    }
}
