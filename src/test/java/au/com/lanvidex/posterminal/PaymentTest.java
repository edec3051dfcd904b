/*
 * Drives the cart payments of the POS home: cash, prepaid, and card through a bank terminal on a
 * USB serial link. Each test builds a till with two items and a login, then fills the cart by
 * broadcasting scanned barcodes. It then pays and checks the Sales rows as payment type and total,
 * the printer's log lines and the cart's reset. The card tests attach a USB device before the home
 * starts and answer its info request. They then push frames built by frame into
 * UsbSerialDevice.last and compare the bytes written back.
 */
package au.com.lanvidex.posterminal;

import static au.com.lanvidex.posterminal.PosTestData.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import au.com.lanvidex.Ingenico.CRC16;
import au.com.lanvidex.Ingenico.IngenicoProt;
import au.com.lanvidex.Ingenico.IngenicoTerminal;

import com.felhr.usbserial.UsbSerialDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Jobs 4-6: cash, prepaid and card payment of the cart. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /** A ZCS till selling Chips (4.00) and Fish (4.35), the cart empty. */
    private static MainActivity till() {
        reset(UserData.EWorkMode.POSMode);
        // Set after reset, which turns the flag off again.
        POSApplication.AmIZCSTill = true;
        loggedIn(1, 1);
        // Chips at 4.00 with barcode 9300002 and Fish at 4.35 with 9300003, neither shown on the
        // main screen.
        item("P2", "Chips", 4, "9300002", 2, 0, null);
        item("P3", "Fish", 4.35, "9300003", 3, 0, null);
        return start(MainActivity.class);
    }

    /** The till with Chips x2 (8.00) in the cart. */
    private static MainActivity tillWithCart() {
        MainActivity main = till();
        fillCart();
        return main;
    }

    private static void fillCart() {
        scan("9300002");
        scan("9300002");
    }

    private static boolean cartCleared(MainActivity main) {
        // After a sale the cart view is hidden and the info box shown again.
        return main.findViewById(R.id.cartView).getVisibility() == View.INVISIBLE
                && main.findViewById(R.id.infobox).getVisibility() == View.VISIBLE;
    }

    @Test
    public void cashShowsTheChangeSavesPrintsAndOpensTheCashBox() {
        MainActivity main = tillWithCart();
        main.PayWithCashClick(null);
        TextView change = dialog().findViewById(R.id.Change);
        edit(dialog()).setText("5");
        // Change is recomputed as the cash is typed: 5 against 8.00 gives -3.00 in red, and 10
        // gives 2.00 in black.
        assertEquals("Change: -3.00", change.getText().toString());
        assertEquals(Color.RED, change.getCurrentTextColor());
        edit(dialog()).setText("10");
        assertEquals("Change: 2.00", change.getText().toString());
        assertEquals(Color.BLACK, change.getCurrentTextColor());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Payment type 0 is cash.
        assertEquals(Arrays.asList("0:8.00"), sales());
        assertTrue(logged("Printer").contains("Payed by cash"));
        assertTrue(logged("Printer").contains("cash box open"));
        assertTrue(cartCleared(main));
    }

    @Test
    public void exactCashForACentsTotalIsAccepted() {
        MainActivity main = till();
        item("P4", "Pie", 5.2, "9300004", 4, 0, null);
        item("P5", "Tea", 3.9, "9300005", 5, 0, null);
        // Three Pies and two Teas make 3 × 5.20 + 2 × 3.90 = 23.40. Summed in doubles this need
        // not be exactly 23.40, yet exact cash must show 0.00 change and be accepted.
        for (String code : new String[]{"9300004", "9300004", "9300004", "9300005", "9300005"}) scan(code);
        main.PayWithCashClick(null);
        edit(dialog()).setText("23.40");
        assertEquals("Change: 0.00", ((TextView) dialog().findViewById(R.id.Change)).getText().toString());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("0:23.40"), sales());
        assertTrue(logged("Printer").contains("Payed by cash"));
    }

    @Test
    public void shortOrNoCashSavesNothing() {
        MainActivity main = tillWithCart();
        main.PayWithCashClick(null);
        edit(dialog()).setText("20");
        // This first payment of 20 goes through and clears the cart. Each of the three attempts
        // after it saves nothing: no cash, cash typed then cleared, and 7.99 for 8.00.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        fillCart();
        main.PayWithCashClick(null); // the last sale's cash does not count for this one
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        main.PayWithCashClick(null);
        edit(dialog()).setText("20");
        edit(dialog()).setText(""); // typed, then cleared
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        main.PayWithCashClick(null);
        edit(dialog()).setText("7.99");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("0:8.00"), sales());
        assertFalse(cartCleared(main));
    }

    @Test
    public void prepaidSavesTheSaleWithItsPaymentType() {
        MainActivity main = tillWithCart();
        // Accepting the prepaid dialog with its default choice saves type 3; picking the second
        // radio button saves type 4.
        main.PredaidClick(null);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(cartCleared(main));
        fillCart();
        main.PredaidClick(null);
        // The group is found as the parent of one of its buttons.
        RadioGroup group = (RadioGroup) dialog().findViewById(R.id.UberEat).getParent();
        group.getChildAt(1).performClick(); // Kinselas
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("3:8.00", "4:8.00"), sales());
    }

    /** A frame from the terminal: STX, the text length (BCD), the text, ETX and the check bytes low first. */
    private static byte[] frame(String text) {
        byte[] t = text.getBytes();
        byte[] f = new byte[t.length + 6];
        // Reading the decimal length as hex gives its BCD form: 16 characters make "16", parsed to
        // 0x16, stored as 0x00 0x16.
        int len = Integer.parseInt(String.valueOf(t.length), 16);
        f[0] = IngenicoProt.STX;
        f[1] = (byte) (len >> 8);
        f[2] = (byte) len;
        System.arraycopy(t, 0, f, 3, t.length);
        f[t.length + 3] = IngenicoProt.ETX;
        // The check covers STX through ETX, the first t.length + 4 bytes.
        byte[] crc = CRC16.ComputeChecksum(f, 0, t.length + 4);
        f[t.length + 4] = crc[1];
        f[t.length + 5] = crc[0];
        return f;
    }

    private static void terminal(byte[]... chunks) {
        // Each chunk reaches the device as a separate read, and idling then runs what the app
        // queued in response.
        for (byte[] c : chunks) UsbSerialDevice.last.receive(c);
        idle();
    }

    private static String written() {
        return IngenicoProt.bytesToHex(UsbSerialDevice.last.written.toByteArray());
    }

    /** The till with the bank terminal attached and answering get_info, then these scanned into the cart. */
    private static MainActivity tillWithTerminal(String... codes) {
        // Registered before the till starts, so MainActivity finds the terminal as it opens and
        // sends its info request at once, as the next assertion shows.
        usbDevice(0x079B, 0x0028);
        MainActivity main = till();
        assertEquals("02 00 03 4B 30 32 03 82 41 ", written()); // get_info
        terminal(frame("K02 IPP350 01.02"));
        // After this reply the terminal counts as active.
        assertTrue(IngenicoTerminal.isActive);
        assertTrue(ShadowToast.showedToast("Bank terminal connected"));
        for (String code : codes) scan(code);
        return main;
    }

    @Test
    public void cardPaymentApprovedSavesACardSaleAndPrints() {
        MainActivity main = tillWithTerminal("9300002", "9300002");
        assertTrue(main.findViewById(R.id.CardPayBtn).isEnabled());
        // Clears the bytes written so far, so only the transaction request is compared.
        UsbSerialDevice.last.written.reset();
        main.findViewById(R.id.CardPayBtn).performClick();
        assertEquals(IngenicoProt.bytesToHex(IngenicoProt.DoTransaction(8)), written());
        // Bytes 51 to 59 hold the amount in cents as nine zero-padded digits, so 8.00 becomes
        // 000000800.
        assertEquals("000000800", new String(UsbSerialDevice.last.written.toByteArray(), 51, 9));
        terminal(frame("D0PRESENT CARD"));
        // While the terminal asks for a card, the till shows a dialog offering to cancel.
        assertEquals("CANCEL TRANSACTION?", message(dialog()));
        androidx.appcompat.app.AlertDialog cancelDlg = dialog();
        byte[] approved = frame("S02APPROVED 000123");
        // The approval arrives split after its ninth byte, so the reader must join the two reads
        // before acting on it.
        terminal(Arrays.copyOfRange(approved, 0, 9), Arrays.copyOfRange(approved, 9, approved.length));
        assertFalse(cancelDlg.isShowing());
        // Payment type 2 is card.
        assertEquals(Arrays.asList("2:8.00"), sales());
        assertTrue(logged("Printer").contains("Payed by card"));
        assertEquals("Transaction successfull", message(dialog()));
        assertTrue(cartCleared(main));
    }

    @Test
    public void cardRequestCarriesTheTotalRoundedToTheCent() {
        MainActivity main = tillWithTerminal("9300003");
        UsbSerialDevice.last.written.reset();
        main.PayWithCardClick(null);
        // 4.35 × 100 is 434.99999999999994 in doubles, so the amount must be rounded, not
        // truncated, to reach 435.
        assertEquals("000000435", new String(UsbSerialDevice.last.written.toByteArray(), 51, 9));
    }

    @Test
    public void cardRequestForLessThanADollarCarriesOnlyItsCents() {
        MainActivity main = tillWithTerminal();
        item("P6", "Gum", 0.5, "9300006", 6, 0, null);
        scan("9300006");
        UsbSerialDevice.last.written.reset();
        main.PayWithCardClick(null);
        // 0.50 gives 50 cents, padded to 000000050.
        assertEquals("000000050", new String(UsbSerialDevice.last.written.toByteArray(), 51, 9));
    }

    @Test
    public void declinedShowsTheReasonAndCancelSendsTheCancelFrame() {
        MainActivity main = tillWithTerminal("9300002", "9300002");
        main.PayWithCardClick(null);
        byte[] present = frame("D0PRESENT CARD"), declined = frame("S02DECLINED NO FUNDS");
        byte[] both = Arrays.copyOf(present, present.length + declined.length); // one read holds both frames
        System.arraycopy(declined, 0, both, present.length, declined.length);
        // The reader must split the buffer and act on both frames: the declined text is shown and
        // nothing is saved.
        terminal(both);
        assertTrue(message(dialog()).contains("S02DECLINED NO FUNDS"));
        assertTrue(sales().isEmpty());

        main.PayWithCardClick(null);
        terminal(frame("D0PRESENT CARD"));
        UsbSerialDevice.last.written.reset();
        // The positive button of the cancel dialog sends the cancel frame and closes the dialog
        // without saving a sale.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("02 00 09 45 31 30 30 30 30 30 30 30 03 BC C3 ", written());
        assertFalse(dialog().isShowing());
        assertTrue(sales().isEmpty());
    }
}
