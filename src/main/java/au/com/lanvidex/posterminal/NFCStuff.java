/*
 * Reads and updates a stored-value balance on MIFARE Ultralight tags, through Android's built-in
 * NFC foreground dispatch or through an external smartcard reader with an LCD, and passes the
 * results back to the current activity. CheckAction picks the reader from the incoming intent and
 * starts a background task. The task authenticates with a key built from KEYA and KEYB, runs the
 * command named by its first parameter, and returns an Object array that NFCPostExecute handles on
 * the UI thread. The fields busy, cmd, authRes, current_action, tagId and ultralightKey are shared
 * between the background tasks and the UI-thread handlers, and a task may rewrite cmd to
 * ReadCustomer to change how its result is shown. The balance lives in a 16-byte record on four
 * pages starting at page 18; the record is XOR-masked and checked with CRC32.
 */
package au.com.lanvidex.posterminal;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.acs.smartcard.Reader;
import com.acs.smartcard.ReaderException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Objects;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static java.lang.System.arraycopy;

public class NFCStuff {

    /**
     * Milliseconds that the external reader's LCD keeps a result before the delayed post in
     * ACS_data_exch_task.onPostExecute runs ext_reader_display_tmr to restore the idle text.
     */
    public final int DISPLAY_TIMEOUT = 5000; //ext reader
    public ACSReader extReader;
    protected boolean FailedToConnect;
    protected boolean IsNewKey;
    /**
     * First of the four consecutive pages, 18 to 21, that hold the 16-byte balance record;
     * setBalance, WipeBalance and ReadBalance all address the record from here.
     */
    private final int BalancePageAdr1 = 18;
    /**
     * Result of the last authentication, written by the background task and read later by
     * NFCPostExecute. Tasks promote AuthNewCard to AuthOK once a new tag has been written
     * successfully, so the result is then processed like a normal customer.
     */
    AuthRes authRes;
    private MyActivity _act;
    private NfcAdapter mAdapter;
    private PendingIntent mPendingIntent;
    /**
     * Selects the transport that readPages and writePage use; CheckAction sets it before starting
     * a task.
     */
    private TCurrentAction current_action;//external or internal reader
    private IntentFilter[] mFilters;
    private String[][] mTechLists;
    private MifareUltralight ultralight;
    /**
     * UID of the tag being processed, taken from the dispatch intent for the built-in reader or
     * from the poll response for the external one; TagID() formats it as hex.
     */
    private byte[] tagId;
    /**
     * Command of the running task, copied from params[0]. DoTransaction, MakeSale and MakeRefund
     * may overwrite it with ReadCustomer so that NFCPostExecute shows the customer instead of
     * treating the result as a sale, refund or top-up.
     */
    private TNFCCMD cmd;
    /**
     * 16-byte key built by Getkey when a task starts; setBalance reuses it to authenticate again
     * after a failed write.
     */
    byte[] ultralightKey;
    /**
     * True while a background task owns the tag. CheckAction answers TBusy to built-in taps while
     * it is set, and the idle-screen runnable leaves the LCD alone; each task's onPostExecute
     * clears it.
     */
    private boolean busy = false;
    private CountDownTimer DisplayTmr;
    // placeholder XOR key for the balance pages
    private static final byte[] xor_cipher = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Key that WipeAllPages writes back through SetNewKey when it resets a tag.
     */
    private static final byte[] ZeroKey = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};

    /**
     * Returns true when every byte is zero, and also for an empty array; IsCRCValid uses it to
     * accept a blank balance record.
     */
    boolean izZero(byte[] data){
        for (byte aData : data) {
            if (aData != 0) return false;
        }

        return true;
    }

    private enum TCurrentAction {EXTERNAL_NFC, INTERNAL_NFC}

    public boolean runnable_started;
    Handler handler = new Handler();
    /**
     * Restores the external reader's idle LCD text. It shows a configuration warning when no
     * configuration is loaded; otherwise a login or balance prompt when there is no cart, or the
     * cart total while a purchase is open. It does nothing while a task is busy, so a result being
     * processed is not overwritten.
     */
    private Runnable ext_reader_display_tmr = new Runnable() {
        @Override
        public void run() {
            runnable_started = false;
            if (!busy) {
                if (tMisc.is_conf_loaded()) {
                    if (_act.cart == null) {
                        if (POSApplication.logged_in_employee == null)
                            extReader.writeLCDWithTill("TAP A TAG", "TO  LOGIN");
                        else extReader.writeLCDWithTill("TAP A TAG", "FOR BALANCE");
                    } else
                        extReader.writeLCDWithTill("PURCHASE", tMisc.FmtMoney(_act.cart.getTotalSumm()));
                } else {
                    extReader.writeLCDWithTill("CONFIGURATION", "NOT LOADED");
                }
            }
        }
    };

    /**
     * params[0] of every task is one of these. params[1] carries a tCustomer for
     * WriteCustomerData, a Double for AddMoney and a TCart for Refund; the external reader also
     * reads a boolean skip_topup from params[2] for WriteCustomerData.
     */
    public enum TNFCCMD{WriteCustomerData, ReadCustomer,WipeTag, AddMoney, Sale, PictureSale, Refund, TagID}

    /**
     * The external reader is created before the adapter check, so a device without built-in NFC
     * can still use it; in that case the dispatch fields stay null and EnableDispatch and
     * DisableDispatch do nothing.
     */
    public NFCStuff(MyActivity act)
    {
        _act  = act;
        extReader = new ACSReader(act);

        mAdapter = NfcAdapter.getDefaultAdapter(act);
        if (mAdapter == null) return;

        if (mAdapter != null) {
            // Turns off reader mode so that tags arrive as intents through foreground dispatch.
            mAdapter.disableReaderMode(act);
            // Tag intents relaunch this same activity with SINGLE_TOP, so an activity that is
            // already on top receives them as new intents and is not recreated.
            mPendingIntent = PendingIntent.getActivity(act, 0,
                    new Intent(act, act.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

            IntentFilter TechDiscoveredIntent = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);

            if (mTechLists == null) {
                // Each inner array is one alternative, so a tag that exposes any one of these
                // technologies matches.
                mTechLists = new String[][]{new String[]{MifareUltralight.class.getName()},
                        new String[]{Ndef.class.getName()},
                        new String[]{NdefFormatable.class.getName()}};
            }

            try {
                // A MalformedMimeTypeException here is rethrown unchecked and aborts construction.
                TechDiscoveredIntent.addDataType("*/*");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new RuntimeException("fail", e);
            }

            mFilters = new IntentFilter[] {TechDiscoveredIntent};
        }
    }

    public enum TagType{TMifareClassic, TMifareUtlralight, TEMV, TNotNFCAction, TUnknown, TBusy}

    /**
     * Returns null, not a TagType, when either key is missing, after posting a toast, so callers
     * must handle null. params are passed unchanged to the task that is started.
     */
    public TagType CheckAction(Intent intent, Object... params)
    {
        UserData conf = UserData.getInstance();

        if(conf.KEYA == null || conf.KEYB == null){
            // Posting to the main looper makes the toast show on the UI thread whichever thread
            // calls CheckAction.
            Handler mainHandler = new Handler(MyActivity.appContext().getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    tMisc.CenteredToast("NO CONFIGURATION FOUND, GO TO SETTINGS", tMisc.TOAST_LENGTH.LENGTH_LONG);
                }
            };
            mainHandler.post(myRunnable);
            return null;
        }

        String action = intent.getAction();

        if (action.equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
            // A second built-in tap while a task runs is rejected, so the shared fields such as
            // cmd, tagId and ultralight are not replaced in the middle of an exchange.
            if (busy) return TagType.TBusy;
            current_action = TCurrentAction.INTERNAL_NFC;
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // MifareUltralight.get returns null for a tag without that technology; such a tag
            // yields TUnknown below and starts no task.
            ultralight =  MifareUltralight.get(tag);
            tagId = tag.getId();
            if(ultralight != null) {
                // busy is set before the task starts; nfcDataExchange.onPostExecute clears it.
                busy = true;
                new nfcDataExchange().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                return TagType.TMifareUtlralight;
            }
            return TagType.TUnknown;
        }

        if (action.equals("EXT_READER_TAG_DISCOVERED") ) {
            current_action = TCurrentAction.EXTERNAL_NFC;
            // execute() uses AsyncTask's serial executor, so external reads queue one after
            // another. busy is not checked here because the task sets it itself.
            new ACS_data_exch_task().execute(params);
            return TagType.TNotNFCAction;
        }

        return TagType.TNotNFCAction;
    }

    /**
     * Hex form of tagId; used as the customer key in findInDB and shown on the LCD.
     */
    String TagID(){
        return tMisc.bytesToHexString(tagId);
    }

    public void DisableDispatch()
    {
        if(mAdapter != null)
            mAdapter.disableForegroundDispatch(_act);
    }

    public void EnableDispatch()
    {
        if(mAdapter != null)
            mAdapter.enableForegroundDispatch(_act, mPendingIntent, mFilters, mTechLists);
    }

    /**
     * The text is always updated but only shown once tries exceeds 2: tries 3 makes it visible,
     * and tries 2 hides it again.
     */
    private void ShowTagProxAlert(TextView textview, int tries)
    {
        if(tries > 2)
            textview.setVisibility(View.VISIBLE);
        else textview.setVisibility(View.INVISIBLE);

       textview.setText("PUT THE TAG BACK ON!! TRIES: "+ String.valueOf(tries));

    }

    /**
     * Builds the 16-byte authentication key with KEYA in bytes 0–7 and KEYB in bytes 8–15. A part
     * of 8 bytes or fewer is copied to the start of its half and the rest stays zero, so a 6-byte
     * KEYA fills bytes 0–5 and leaves bytes 6 and 7 zero. A part longer than 8 bytes is not
     * copied, and its whole half stays zero. CheckAction returns early when either part is null.
     */
    private byte[] Getkey()
    {
        byte[] res = new byte[16];

        if(UserData.getInstance().KEYA.length <= 8)
            arraycopy(UserData.getInstance().KEYA, 0, res, 0, UserData.getInstance().KEYA.length);

        if(UserData.getInstance().KEYB.length <= 8)
            arraycopy(UserData.getInstance().KEYB, 0, res, 8, UserData.getInstance().KEYB.length);

        return res;
    }

    /**
     * Shows the idle LCD text at once instead of waiting for the delayed post.
     */
    public void default_displays()
    {
        ext_reader_display_tmr.run();
    }

    /**
     * Runs on the UI thread after either task. res[0] is a tCustomer except for WipeTag, where it
     * is a Boolean, and TagID, where it is the UID bytes; AddMoney also carries the amount in
     * res[1]. Any exception, including a failed cast when _act is not the activity type a handler
     * expects, is shown as a toast.
     */
    private void NFCPostExecute(Object []res)
    {
        tCustomer customer = null;
        try {
            // The UID is read before authentication, so this branch does not depend on authRes;
            // only a CashierLogin activity receives it.
            if (cmd == TNFCCMD.TagID && res != null) {
                if (_act instanceof CashierLogin) {
                    CashierLogin cashierLogin = (CashierLogin) _act;
                    byte[] tagUID = (byte[]) res[0];
                    cashierLogin.uid_entered(tMisc.bytesToHexString(tagUID));
                }
            }

            if (authRes == AuthRes.AuthOK) {
                if (res != null) {
                    if (res[0] instanceof tCustomer) {
                        customer = (tCustomer) res[0];
                    }
                    if (customer != null && (customer.CommRes == TCommResult.OK || customer.CommRes == TCommResult.WriteFailure)) {
                        // The customer is passed to SaveToDB for a WriteFailure as well as for OK,
                        // so a customer whose write could not be verified is still saved before
                        // the user is told to tap again.
                        customer.SaveToDB(false);
                        if (customer.CommRes == TCommResult.WriteFailure) {
                            tMisc.ShowBeatifulMessage(_act, false, "WRITE FAILURE, TAP AGIAN!", 15);
                            tMisc.vibrate(_act, false);
                        }
                    }
                    if (cmd == TNFCCMD.AddMoney) {
                        // res[1] is the amount chosen by AddMoney, or by the new-tag path, before
                        // pending server top-ups were added; for a full payout it is the negated
                        // balance.
                        ProcessAddMoneyResult(customer, (double) res[1]);
                    }
                    if (cmd == TNFCCMD.ReadCustomer) {
                        ShowCustomer(customer);
                    }
                    if (cmd == TNFCCMD.WriteCustomerData) {
                        // Customers from WriteCustomerData are saved again with true after the
                        // generic save above.
                        customer.SaveToDB(true);
                        ShowCustomer(customer);
                    }
                    if (cmd == TNFCCMD.WipeTag) {
                        ProcessWipeDataResult((boolean) res[0]);
                    }
                    if (cmd == TNFCCMD.Sale || cmd == TNFCCMD.PictureSale) {
                        ProcessSaleResult((tCustomer) res[0]);
                    }
                    if (cmd == TNFCCMD.Refund) {
                        ProcessRefundAnsw(customer);
                    }
                }
            } else if (authRes == AuthRes.AuthFailed) {
                // AuthFailed results end here with only a toast, as do AuthNewCard results that a
                // successful write did not promote to AuthOK.
                tMisc.CenteredToast("AUTH FAILED", tMisc.TOAST_LENGTH.LENGTH_LONG);
            } else if (authRes == AuthRes.AuthNewCard) {
                tMisc.CenteredToast("NEW TAG", tMisc.TOAST_LENGTH.LENGTH_LONG);
            }
        }
        catch (Exception e)
        {
            tMisc.CenteredToast(e.getMessage(), tMisc.TOAST_LENGTH.LENGTH_LONG);
        }
    }

    /**
     * Only valid while _act is a SalesActivity with a SelectedCart; otherwise the cast or the cart
     * access throws and NFCPostExecute shows the exception.
     */
    private void ProcessRefundAnsw(tCustomer customer)
    {
            SalesActivity act = (SalesActivity)_act;

            switch (customer.CommRes)
            {
                case OK:

                    tMisc.ShowBeatifulMessage(_act, true, customer.TagID+"\nBalance: "+tMisc.FmtMoney(customer.Balance), 15);
                    // The customer just read replaces the cart's customer before RefundSale runs,
                    // so the refund uses the balance from the tag.
                    act.SelectedCart.customer = customer;

                    act.SelectedCart.RefundSale();
                    act.RefundActive = false;
                    act.SelectedCart = null;
                    act.UpdateSalesList();

                    break;

                case WrongTag:

                    // The expected tag ID comes from the cart. Refund mode ends without changing
                    // the sale.
                    tMisc.ShowBeatifulMessage(_act, false, "Not the right tag, please use " + act.SelectedCart.customer.TagID +" tag.",  15);
                    act.RefundActive = false;
                    break;

                default:
                    ShowCustomer(customer);
                    break;
            }
    }

    /**
     * Requires _act to be an AddMoneyActivity. A positive HowMuch is recorded as a top-up. Zero or
     * a negative HowMuch is treated as a payout: the message shows the positive amount and a
     * refund of -HowMuch is saved, so HowMuch -12.40 records a 12.40 refund.
     */
    private void ProcessAddMoneyResult(tCustomer customer, double HowMuch)
    {
            AddMoneyActivity act = (AddMoneyActivity)_act;

            //hide keyboard
            View view = act.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            if(customer != null)
            {
                if ((customer.CommRes == TCommResult.OK)) {

                    tPaymentType paymentType;

                    // The payment type is card while ActBlockedByPayPal is set and cash otherwise;
                    // only cash opens the cash box.
                    if(act.ActBlockedByPayPal) paymentType = tPaymentType.TCARD;
                    else paymentType = tPaymentType.TCASH;

                    if(paymentType == tPaymentType.TCASH)
                        CashBox.getInstance().OpenCashBox();

                    if(HowMuch > 0) {
                        TopUps.AddTopUp(HowMuch, customer, paymentType);
                        tMisc.ShowBeatifulMessage(_act, true, customer.TagID + "\nBalance: " + tMisc.FmtMoney(customer.Balance), 15);
                    }
                    else {
                        tMisc.ShowBeatifulMessage(_act, true, customer.TagID + "\nRefund: " + tMisc.FmtMoney(-HowMuch)+"\nBalance: "+tMisc.FmtMoney(customer.Balance), 15);
                        TRefund.saveRefund(customer, -HowMuch);
                    }

                    // After a successful result the amount fields are reset and the
                    // ActBlockedByPayPal block and its alert are lifted, ready for the next
                    // customer.
                    act.HowMuch = 0;
                    act.clear_topup_amount();

                    act.ActBlockedByPayPal = false;
                    act.AlertText.setVisibility(View.INVISIBLE);
                    act.SumToAdd.setEnabled(true);
                } else if (customer.CommRes == TCommResult.ReadFailure) {
                    tMisc.CenteredToast("READ FAILURE", tMisc.TOAST_LENGTH.LENGTH_LONG);
                }
                else if(customer.CommRes == TCommResult.Negativebalance)
                {
                    tMisc.CenteredToast("NEGATIVE BALANCE", tMisc.TOAST_LENGTH.LENGTH_LONG);
                }
                else if(customer.CommRes == TCommResult.notEnoughBalance)
                {
                    tMisc.ShowBeatifulMessage(_act, false, "NOT ENOUGH BALANCE\n"+customer.TagID+"\nBalance: "+tMisc.FmtMoney(customer.Balance), 15);
                }
            }
            else
                tMisc.CenteredToast("FAILED TO CONNECT", tMisc.TOAST_LENGTH.LENGTH_LONG);
        }

    /**
     * Toasts the outcome for each CommRes listed in the switch. Results not listed, such as
     * WriteFailure or WrongTag, show nothing, and a null customer is reported as a connection
     * failure.
     */
    void ShowCustomer(tCustomer customer)
    {
        if (customer != null) {
            switch (customer.CommRes)
            {
                case OK:

                    //update UI
                    if(_act instanceof EditTagActivity) {
                        ((EditTagActivity) _act).UpdateUI(customer);
                        if(((EditTagActivity) _act).WriteTag.isChecked())
                            tMisc.CenteredToast("SUCCESS", tMisc.TOAST_LENGTH.LENGTH_LONG);
                    }

                    tMisc.CenteredToast(customer.CustomerInfo(), tMisc.TOAST_LENGTH.LENGTH_LONG);
                    break;
                case FailedToConnect:
                    tMisc.CenteredToast("FAILED TO CONNECT", tMisc.TOAST_LENGTH.LENGTH_LONG);
                    tMisc.vibrate(_act, false);
                    break;
                case CRCFailed:
                    tMisc.CenteredToast("CRC CHECK FAILED", tMisc.TOAST_LENGTH.LENGTH_LONG);
                    tMisc.vibrate(_act, false);
                    break;
                case ReadFailure:
                    tMisc.CenteredToast("READ FAILURE", tMisc.TOAST_LENGTH.LENGTH_LONG);
                    tMisc.vibrate(_act, true);
                    break;
                case Negativebalance:
                    tMisc.CenteredToast("NEGATIVE BALANCE", tMisc.TOAST_LENGTH.LENGTH_LONG);
                    tMisc.vibrate(_act, true);
                    break;
                case notEnoughBalance:
                    tMisc.CenteredToast("NOT ENOUGH BALLANCE", tMisc.TOAST_LENGTH.LENGTH_LONG);
                    tMisc.vibrate(_act, false);
                    break;
            }
        }
        else {
            tMisc.CenteredToast("FAILED TO CONNECT", tMisc.TOAST_LENGTH.LENGTH_LONG);
            tMisc.vibrate(_act, false);
        }
    }

    /**
     * res is the Boolean from WipeAllPages; TagID() still holds the UID of the erased tag.
     */
    private void ProcessWipeDataResult(boolean res)
    {
        if(res)
            tMisc.CenteredToast("TAG " + TagID() + " ERASED", tMisc.TOAST_LENGTH.LENGTH_LONG);
        else
        {
            tMisc.CenteredToast("TAG ERASING ERROR", tMisc.TOAST_LENGTH.LENGTH_LONG);
            tMisc.vibrate(_act, true);
        }
    }

    /**
     * On OK with an open cart the sale is completed in this order: the customer and the NFC
     * payment type are attached, the cart is saved, the receipt is printed, the cart is cleared,
     * and then MainActivity redraws it. An OK result with no cart, or a null customer, changes
     * nothing here.
     */
    private void ProcessSaleResult(tCustomer customer)
    {
        if(customer != null) {
            switch (customer.CommRes) {
                case OK:

                    if (_act.cart != null) {
                        tMisc.ShowBeatifulMessage(_act, true, customer.TagID + "\n" + customer.FirstName + " " + customer.LastName + " -" + tMisc.FmtMoney(_act.cart.DBTotal()) + ". \nBalance: " + tMisc.FmtMoney(customer.Balance), 15);

                        _act.cart.customer = customer;
                        _act.cart.PaymentType = tPaymentType.TNFC;

                        _act.cart.SaveToDb(false);
                        _act.cart.PrintReceipt();
                        _act.cart.ClearCart();

                        if(_act instanceof MainActivity)
                            ((MainActivity)_act).ShowCart();
                    }
                    break;

                case notEnoughBalance:
                    // _act.cart is non-null here, because notEnoughBalance is only set on the sale
                    // path when a cart exists.
                    tMisc.ShowBeatifulMessage(_act, false, customer.TagID + "\nBalance: " + tMisc.FmtMoney(customer.Balance) + "\nCart sum: " + tMisc.FmtMoney(_act.cart.getTotalSumm()), 15);
                    break;

                default:
                    ShowCustomer(customer);
                    break;
            }
        }
    }

    /**
     * Reads through the reader the current tap came from, reconnecting the built-in connection
     * when needed. The built-in MifareUltralight.readPages returns four pages, 16 bytes. If
     * current_action has not been set, an exception is raised.
     */
    private byte[] readPages(int offSet) throws Exception {

        if(current_action == TCurrentAction.EXTERNAL_NFC)
            return extReader.readPages((byte)offSet);
        else if(current_action == TCurrentAction.INTERNAL_NFC) {
            if (!ultralight.isConnected()) ultralight.connect();
            return ultralight.readPages(offSet);
        }
        throw new Exception("Should never happen");
    }

    /**
     * Writes one 4-byte page through the current reader. If current_action is unset, nothing is
     * written and no exception is raised.
     */
    private void writePage(int pageOffset, byte[] data) throws Exception {

        if(current_action == TCurrentAction.EXTERNAL_NFC)
            extReader.writePage(pageOffset, data);
        else if(current_action == TCurrentAction.INTERNAL_NFC)
        ultralight.writePage(pageOffset, data);
    }

    /**
     * Runs a three-pass 3DES mutual authentication on the built-in connection. Command 0x1A
     * returns the tag's encrypted random number. That number is decrypted with a zero IV, rotated
     * by one byte, appended to 8 random reader bytes, and sent back encrypted in CBC with the
     * tag's ciphertext as the IV. The tag must answer with the reader's bytes rotated by one byte.
     * Any exception leads to the new-tag check in the catch block.
     */
    private AuthRes Auth(byte[] key) {

        if(!ultralight.isConnected()) {
            try {
                // A failed first connect is only logged; the connect inside the try below decides
                // the outcome.
                ultralight.connect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        byte[] iv = {0,0,0,0,0,0,0,0};
        byte[] InitIv = {0,0,0,0,0,0,0,0};

        try {
            if(!ultralight.isConnected())
                ultralight.connect();

            byte[] cmd = {0x1A, 0x00};
            byte[] fromTag = GetData(ultralight.transceive(cmd));
            // The tag's encrypted number becomes the IV for the next encryption, chaining CBC
            // across the exchange.
            arraycopy(fromTag, 0, iv, 0, fromTag.length);

            byte[] RndA = new byte[8];
            new SecureRandom().nextBytes(RndA);

            byte[] toTag = encrypt(Concate(RndA, ShiftLeft(decrypt(fromTag, key, InitIv))), key, iv);

            fromTag = GetData(ultralight.transceive(Concate(new byte[]{(byte)0xAF}, toTag)));
            // The last 8 bytes just sent become the IV for decrypting the tag's reply.
            arraycopy(toTag, 8, iv, 0, 8);

            byte[] _RndA = decrypt(fromTag, key, iv);

            // Sample: if RndA is 01 02 03 04 05 06 07 08, the tag's decrypted reply must be 02 03
            // 04 05 06 07 08 01.
            if(tMisc.ArraysEquals(_RndA, ShiftLeft(RndA))){
                return AuthRes.AuthOK;
            }
            else return AuthRes.AuthFailed;

        }
        catch (Exception e)
        {
            try {
                // After a fresh connection, zeros are written to page 4, which overwrites it. A
                // tag that accepts this write without authentication is reported as AuthNewCard;
                // an IOException gives AuthFailed.
                ultralight.close();
                if (!ultralight.isConnected()) ultralight.connect();
                ultralight.writePage(0x04, new byte[]{0, 0, 0, 0});
                return AuthRes.AuthNewCard;
            }
            catch (IOException e1){
                return AuthRes.AuthFailed;
            }
        }
    }

    /**
     * When LastWriteFailure is 1, which setBalance sets before writing and clears only after
     * verifying, the tag is not read: lastKnownBalance and LastKnownTopUpID are used and the
     * result is OK. Otherwise the four balance pages are read, unmasked and decoded; a CRC
     * mismatch or any read error gives ReadFailure. CustomerID is taken from the tag only when the
     * record is valid.
     */
    private void ReadBalance(tCustomer customer)
    {
        if(customer.LastWriteFailure == 1){
            customer.Balance = customer.lastKnownBalance;
            customer.LastTopUpID = customer.LastKnownTopUpID;
            customer.CommRes = TCommResult.OK;
            return;
        }

        try {

            byte[] data1 = readPages(BalancePageAdr1);
            my_decrypt(data1);

            DecodedBalanceData balanceData1 = new DecodedBalanceData(data1);

            if(balanceData1.IsCRCValid()) {
                customer.Balance = balanceData1.balance();
                customer.LastTopUpID = balanceData1.LastTopUpID();
                customer.CustomerID = balanceData1.CustomerID();
                customer.CommRes = TCommResult.OK;
            }
            else customer.CommRes = TCommResult.ReadFailure;
        }
        catch(Exception e)
        {
            customer.CommRes = TCommResult.ReadFailure;
            e.printStackTrace();
        }
    }

    /**
     * Returns a new tCustomer that carries the current UID. Only AuthOK leads to a database lookup
     * and a balance read. AuthFailed maps to FailedToConnect, and for AuthNewCard CommRes is left
     * as tCustomer initialises it.
     */
    tCustomer ReadCustomerData()
    {
        tCustomer res = new tCustomer();
        res.TagID = TagID();
        if(authRes == AuthRes.AuthOK)
        {
            res.CommRes = TCommResult.OK;
            res.findInDB(res.TagID);
            ReadBalance(res);
        }
        else if(authRes == AuthRes.AuthFailed)
            res.CommRes = TCommResult.FailedToConnect;

        return res;
    }

    /**
     * With a cart, the balance plus pending server top-ups must cover the cart total before
     * DoTransaction debits it. A balance of 5.00 with 3.00 pending and a 7.50 cart leaves 0.50 and
     * goes ahead; a 9.00 cart gives notEnoughBalance. FailedReadCustomerData is accepted as well
     * as OK. A PictureSale with no cart returns the customer as read.
     */
    private tCustomer MakeSale()
    {
        tCustomer customer;

        customer  = ReadCustomerData();

        //no cart: apply pending server top-ups and only show the customer
        if(_act.cart == null && cmd != TNFCCMD.PictureSale)
        {
            if(customer.CommRes == TCommResult.OK) {
                ServerTopUps srvTopUps = new ServerTopUps(customer.TagID, customer.LastTopUpID, customer.CustomerID);
                double PendingFromSrv = srvTopUps.GetPendingAmount();
                if (PendingFromSrv > 0) {
                    int lastid = srvTopUps.LastId();
                    // LastTopUpID is only raised to the server's last ID, never lowered.
                    if (customer.LastTopUpID < lastid) customer.LastTopUpID = lastid;
                    // The pending amount is written to the tag; setBalance tells the server that
                    // those top-ups are applied only if the readback matches.
                    setBalance(customer.Balance + PendingFromSrv, customer);
                }
            }
            // With cmd switched, NFCPostExecute shows the customer instead of processing a sale.
            cmd = TNFCCMD.ReadCustomer;
        }

        if(_act.cart != null)
        {
            if(customer != null) {
                if (customer.CommRes == TCommResult.OK || customer.CommRes == TCommResult.FailedReadCustomerData) {
                    double cartSum = _act.cart.getTotalSumm();

                    if(customer.Balance + new ServerTopUps(customer.TagID, customer.LastTopUpID, customer.CustomerID).GetPendingAmount() - cartSum < 0) {
                        customer.CommRes = TCommResult.notEnoughBalance;
                    }
                    else
                        DoTransaction(-cartSum, customer);
                }
            }
        }

        return customer;
    }

    /**
     * Writes neededBalance as a masked 16-byte record and reads it back. Balance is set to
     * neededBalance, CommRes returns to OK and the server top-up marker is updated only when the
     * readback equals what was written. A mismatch leaves WriteFailure. An exception also leaves
     * WriteFailure, after the built-in connection is closed and authenticated again with
     * ultralightKey.
     */
    void setBalance(double neededBalance, tCustomer customer) {

        byte[] balanceData = customer.getBalanceDataBytes(neededBalance);

        my_encrypt(balanceData);

        //write only if the tag was read correctly
        if(customer.CommRes != TCommResult.OK) return;

        //stays a write failure until the written data is verified
        customer.WritingOp = true;
        // These flags are raised before the first page is written, so an interrupted or unverified
        // write is never reported as OK.
        customer.LastWriteFailure = 1;
        customer.CommRes = TCommResult.WriteFailure;

        byte[] tdata1 = new byte[4];
        byte[] tdata2 = new byte[4];
        byte[] tdata3 = new byte[4];
        byte[] tdata4 = new byte[4];

        // Bytes 0–3 go to page 18, 4–7 to page 19, 8–11 to page 20 and 12–15 to page 21.
        arraycopy(balanceData, 0, tdata1, 0, 4);
        arraycopy(balanceData, 4, tdata2, 0, 4);
        arraycopy(balanceData, 8, tdata3, 0, 4);
        arraycopy(balanceData, 12, tdata4, 0, 4);

        int adr = BalancePageAdr1;

        try {
            writePage(adr, tdata1);
            writePage(adr + 1, tdata2);
            writePage(adr + 2, tdata3);
            writePage(adr + 3, tdata4);

            //check
            byte[] TagData = tMisc.cutArray(readPages(adr), 16);

            // All 16 bytes must match. For a 15.00 balance, one page that failed to change leaves
            // WriteFailure with LastWriteFailure 1, and ReadBalance then uses lastKnownBalance.
            if (tMisc.ArraysEquals(TagData, balanceData)) {
                customer.CommRes = TCommResult.OK;
                customer.LastWriteFailure = 0;
                customer.Balance = neededBalance;
                ServerTopUps updater = new ServerTopUps();
                updater.SetTopUpsUpdated(customer.TagID, customer.LastTopUpID);
            }
        }
        catch (Exception e)
        {
            try {
                if (ultralight.isConnected()) ultralight.close();
                Auth(ultralightKey);
            }
            catch (Exception e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }
    }

    /**
     * Adds pending server top-ups to the signed amount and applies the total to the balance. With
     * a balance of 20.00, a purchase of 7.50 (HowMuch -7.50) and 5.00 pending, HowMuch becomes
     * -2.50 and NeededBalance 17.50, which setBalance writes. A tag that is already negative gets
     * Negativebalance and is not written. A result below zero gets notEnoughBalance. A net change
     * of exactly zero writes nothing and turns cmd into ReadCustomer.
     */
    void DoTransaction(double HowMuch, tCustomer customer)
    {
        ServerTopUps srvTopUps = new ServerTopUps(customer.TagID, customer.LastTopUpID, customer.CustomerID);
        double PendingFromSrv = srvTopUps.GetPendingAmount();
        HowMuch += PendingFromSrv;

        int lastid = srvTopUps.LastId();
        // The ID is raised here so that setBalance reports the new ID to the server after a
        // verified write.
        if(customer.LastTopUpID < lastid) customer.LastTopUpID = lastid;

        double NeededBalance = customer.Balance + HowMuch;

        customer.CommRes = TCommResult.OK;

        if(customer.Balance >= 0) {
            if (NeededBalance < 0) {customer.CommRes = TCommResult.notEnoughBalance; return;}
            else if (HowMuch == 0) {cmd = TNFCCMD.ReadCustomer; return;}
            else setBalance(NeededBalance, customer);
        }
        else customer.CommRes = TCommResult.Negativebalance;
    }

    /**
     * For a new tag the order is: the Getkey key is written and protection enabled, the balance
     * record is zeroed, and only then is the starting balance written. The starting balance is
     * PreloadedBalance plus AddToBalance, so 2.00 and 10.00 write 12.00. It is recorded as a cash
     * top-up unless skip_topup is set. If the sum is zero or less, the record is simply zeroed
     * again. An already authenticated tag only has its balance read.
     */
    private tCustomer WriteCustomerData(tCustomer customer, boolean skip_topup)
    {
        customer.CommRes = TCommResult.OK;
        customer.findInDB(TagID());

        if(authRes == AuthRes.AuthFailed)
            customer.CommRes = TCommResult.FailedToConnect;
        else if(authRes == AuthRes.AuthNewCard)
        {
            if(!SetNewKey(Getkey())){ customer.CommRes = TCommResult.FailedToConnect; return customer;}
            customer.Balance = 0;
            //new card starts with zero top-up ID
            customer.LastTopUpID = 0;

            if(!WipeBalance(customer)){customer.CommRes = TCommResult.WriteFailure; return customer;}

            if(UserData.getInstance().PreloadedBalance + customer.AddToBalance > 0)
            {
                setBalance(UserData.getInstance().PreloadedBalance + customer.AddToBalance, customer);

                if(!skip_topup && customer.CommRes == TCommResult.OK)
                    TopUps.AddTopUp(UserData.getInstance().PreloadedBalance + customer.AddToBalance, customer, tPaymentType.TCASH);
            }
            else WipeBalance(customer);
        }
        else ReadBalance(customer);

        return customer;
    }

    /**
     * Writes a zero-balance record, built and masked the same way as in setBalance, to pages 18–21
     * with no readback. It returns false if any page write throws; pages written before the
     * failure keep the new data.
     */
    private boolean WipeBalance(tCustomer customer)
    {
        byte[] alldata = new byte[12];
        byte[] data1 = new byte[4];
        byte[] data2 = new byte[4];
        byte[] data3 = new byte[4];
        byte[] data4 = new byte[4];
        boolean result = true;
        byte[] data;

        tMisc.SetZero(alldata);

        try {
            data = customer.getBalanceDataBytes(0);
            my_encrypt(data);
            arraycopy(data, 0, data1, 0, 4);
            arraycopy(data, 4, data2, 0, 4);
            arraycopy(data, 8, data3, 0, 4);
            arraycopy(data, 12, data4, 0, 4);

            writePage(BalancePageAdr1, data1);
            writePage(BalancePageAdr1 + 1, data2);
            writePage(BalancePageAdr1 + 2, data3);
            writePage(BalancePageAdr1 + 3, data4);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Sets the first byte of page 42 to one of two values chosen by EnableProtection and zeroes
     * page 43. SetNewKey calls it with true after writing a key, and WipeAllPages calls it with
     * false after resetting the key.
     */
    private void ProtectTag(boolean EnableProtection) throws Exception {
        byte[] data = new byte[4];
        if (EnableProtection)
            data[0] = 0x03;
        else data[0] = 0x30;

        data[1] = 0x00;
        data[2] = 0x00;
        data[3] = 0x00;
        writePage(42, data);
        data[0] = 0x00;
        writePage(43, data);
    }

    /**
     * Writes the key to pages 0x2C–0x2F, each page holding a 4-byte slice in reversed byte order.
     * For key bytes 00 to 0F, the pages get 07 06 05 04, then 03 02 01 00, then 0F 0E 0D 0C, then
     * 0B 0A 09 08. Protection is enabled last. Any failed write returns false and may leave part
     * of the key written.
     */
    private boolean SetNewKey(byte[] key)
    {

        byte[] page = new byte[4];

        try {
            arraycopy(key, 4, page, 0, 4);
            reverse(page);
            writePage(0x2C, page);
            arraycopy(key, 0, page, 0, 4);
            reverse(page);
            writePage(0x2D, page);
            arraycopy(key, 12, page, 0, 4);
            reverse(page);
            writePage(0x2E, page);
            arraycopy(key, 8, page, 0, 4);
            reverse(page);
            writePage(0x2F, page);
            ProtectTag(true);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Zeroes pages 4 to 39, then writes ZeroKey and disables protection. It returns false if any
     * step throws or the key write fails; pages written before the failure stay zeroed.
     */
    private boolean WipeAllPages() {
        byte[] data = new byte[4];
        tMisc.SetZero(data);

        try {
            for (int i = 4; i <= 39; i++)
                writePage(i, data);

            //reset key to zero
            if (!SetNewKey(ZeroKey)) return false;
            ProtectTag(false);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Credits the cart total back only when the tapped tag's UID equals the cart customer's; any
     * other tag gets WrongTag and nothing is written. Without a cart it only reads the customer.
     */
    tCustomer MakeRefund(TCart cart){
        tCustomer customer;

        customer  = ReadCustomerData();

        if(cart != null)
        {
            if(customer != null) {
                if (customer.CommRes == TCommResult.OK) {

                    if(Objects.equals(customer.TagID, cart.customer.TagID))
                        DoTransaction(cart.getTotalSumm(), customer);
                    else customer.CommRes = TCommResult.WrongTag;
                }
            }
        }
        else
        {
            //read customer
            cmd = TNFCCMD.ReadCustomer;
        }

        return customer;
    }

    /**
     * HowMuch of -1 means a payout of the whole balance, so a 12.40 balance turns it into -12.40,
     * and an AddMoneyActivity's HowMuch is updated to match. The returned pair holds the customer
     * and this amount, without the pending server top-ups that DoTransaction adds. A null customer
     * is first read from the tag.
     */
    Object [] AddMoney(double HowMuch, tCustomer customer)
    {
        Object [] result = new Object[2];
        if(customer == null)
            customer  = ReadCustomerData();

        if(customer != null) {
            if (customer.CommRes == TCommResult.OK || customer.CommRes == TCommResult.FailedReadCustomerData) {

                if(HowMuch == -1) {
                    HowMuch = -customer.Balance;
                    if(_act instanceof AddMoneyActivity)
                        ((AddMoneyActivity)_act).HowMuch = HowMuch;
                }

                DoTransaction(HowMuch, customer);
            }
        }

        result[0] = customer; result[1] = HowMuch;
        return result;
    }

    /**
     * Strips the leading status byte when it is 0xAF or 0x00, so AF followed by eight bytes
     * becomes those eight bytes. Any other first byte returns null, which makes the next arraycopy
     * in Auth throw and leads to its new-tag check.
     */
    private byte[] GetData(byte[] input) {
        byte[] res = null;

        if (input[0] == (byte) 0xAF || input[0] == 0) {
            res = new byte[input.length - 1];
            arraycopy(input, 1, res, 0, input.length - 1);
        }

        return res;
    }

    /**
     * XORs the buffer in place with xor_cipher, repeating its 16 bytes along longer input.
     * Applying it twice restores the input, so my_decrypt simply calls it.
     */
    private void my_encrypt(byte[] input){
        for (int i=0; i<input.length; i++) {
            int idx=i; if (idx>= xor_cipher.length) idx%= xor_cipher.length;
            input[i] = (byte)(input[i] ^ xor_cipher[idx]);
        }
    }

    private void my_decrypt(byte[] input){
        my_encrypt(input);
    }

    /**
     * Triple DES in CBC mode with no padding through the BC provider, so the message must be a
     * whole number of 8-byte blocks and the IV must be 8 bytes; Auth passes 8- and 16-byte
     * messages.
     */
    public static byte[] encrypt(byte[] message, byte[] key, byte[] iv) throws Exception {
        SecretKey secretKey = new SecretKeySpec(key, "DESede");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding", "BC");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
        return cipher.doFinal(message);
    }

    /**
     * Reverses encrypt with the same key and IV. Auth uses a zero IV for the tag's first block and
     * the last block it sent for the tag's reply.
     */
    public static byte[] decrypt(byte[] message, byte[] key, byte[] iv) throws Exception {
        SecretKey secretKey = new SecretKeySpec(key, "DESede");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        Cipher decipher = Cipher.getInstance("DESede/CBC/NoPadding", "BC");
        decipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
        return decipher.doFinal(message);
    }

    public static byte[] Concate(byte[] first, byte[] second) {
        byte[] res = new byte[first.length + second.length];
        arraycopy(first, 0, res, 0, first.length);
        arraycopy(second, 0, res, first.length, second.length);

        return res;
    }

    /**
     * Rotates left by one byte into a new array, so 01 02 03 becomes 02 03 01; src needs at least
     * one byte.
     */
    public static byte[] ShiftLeft(byte[] src) {
        byte[] res = new byte[src.length];

        arraycopy(src, 1, res, 0, src.length-1);
        res[src.length - 1] = src[0];

        return res;
    }

    /**
     * Splits the unmasked 16-byte balance record into four 4-byte fields in this order: balance,
     * last top-up ID, customer ID and CRC. InputData must hold at least 16 bytes.
     */
    class DecodedBalanceData
    {
        byte [] balance;
        byte[] LastTopUpID, CustomerID;
        private byte[] CRC;

        DecodedBalanceData(byte[] InputData)
        {
            balance = new byte[4];
            arraycopy(InputData, 0, balance, 0, 4);
            LastTopUpID = new byte[4];
            arraycopy(InputData, 4, LastTopUpID, 0, 4);
            CustomerID = new byte[4];
            arraycopy(InputData, 8, CustomerID, 0, 4);
            CRC = new byte[4];
            arraycopy(InputData, 12, CRC, 0, 4);
        }

        /**
         * The CRC32 of the first 12 bytes, converted by longToBytes, must equal the stored CRC
         * field. A record whose balance and CRC fields are both zero is accepted as well.
         */
        boolean IsCRCValid()
        {
            CRC32 crc32 = new CRC32();
            byte [] tmp = tMisc.MergeArrays(tMisc.MergeArrays(balance, LastTopUpID), CustomerID);
            crc32.update(tmp);

            tmp = tMisc.longToBytes(crc32.getValue());

            return (tMisc.ArraysEquals(tmp, CRC)) || (izZero(balance) && izZero(CRC));
        }

        /**
         * Stored as a big-endian signed int of cents, so 00 00 04 D2 is 1234 and is returned as
         * 12.34.
         */
        double balance()
        {
            return (ByteBuffer.wrap(balance).getInt()) / 100.;
        }

        /**
         * Big-endian, as ByteBuffer reads by default; CustomerID is decoded the same way.
         */
        int LastTopUpID(){
            ByteBuffer bb = ByteBuffer.wrap(LastTopUpID);

            return bb.getInt();
        }

        int CustomerID() {
            ByteBuffer bb = ByteBuffer.wrap(CustomerID);

            return bb.getInt();
        }

    }
    /**
     * Works in place; SetNewKey uses it on each 4-byte slice of the key.
     */
    private void reverse( byte[] array ) {
        if ( array == null ) {
            return;
        }
        int i = 0;
        int j = array.length - 1;
        byte tmp;
        while ( j > i ) {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
    }

    //------------------------------- ext reader ----------------------------------
    class readerResp
    {
        byte [] answ;
        Exception e;
    }

    /**
     * Runs one exchange on the external reader. It warm-resets the card, checks and parses the
     * ATR, selects T=1 or T=0, polls for a tag, authenticates through extReader and runs cmd,
     * writing progress and results to the LCD. It returns the same Object[] shapes as
     * nfcDataExchange, or null when no branch produced a result.
     */
    private class ACS_data_exch_task extends AsyncTask<Object, Integer, Object[]> {

        @Override
        protected Object[] doInBackground(Object... params) {

            byte [] atr_result;

            busy = true;
            // The key is built before any command so that setBalance can authenticate again with
            // it.
            ultralightKey = Getkey();

            cmd = (TNFCCMD) params[0];

            boolean tag_presented = false;

            int total_read = 0;
            int protocolRes = 0;
            atr_result = null;

            try {
                // A ReaderException leaves atr_result null; the task then skips to the end and
                // returns null.
                atr_result = extReader.mReader().power(extReader.slotNum, Reader.CARD_WARM_RESET);
            } catch (ReaderException ignored) {
            }

            if(atr_result != null) {
                try {
                    extReader.writeLCD("PROCESSING", "PLEASE WAIT");

                    byte CRC = 0;
                    //crc
                    for (int i = 1; i < atr_result.length - 1; i++)
                        CRC ^= atr_result[i];

                    // The check byte must equal the XOR of bytes 1 to length-2. For middle bytes
                    // 8F 80 01 that XOR is 0E, so the last byte must be 0E. A mismatch skips all
                    // processing.
                    if(CRC == atr_result[atr_result.length-1]) {

                        tag_presented = true;

                        extReader.T0Avaliable = false;
                        extReader.T1Avaliable = false;

                        byte T0 = atr_result[1];

                        // The low nibble of the format byte is the number of historical bytes;
                        // bits 4 to 7 flag whether TA1, TB1, TC1 and TD1 are present.
                        int hist_byteslen = T0 & 0xf;

                        boolean hasTA = tMisc.IsBitOn(T0, 4);
                        boolean hasTB = tMisc.IsBitOn(T0, 5);
                        boolean hasTC = tMisc.IsBitOn(T0, 6);
                        boolean hasTD = tMisc.IsBitOn(T0, 7);

                        //skip to TD section
                        int k = 2;
                        // Each set TA, TB or TC flag consumes one byte. A TD byte supplies the
                        // next flags and, in its low nibble, a protocol number that marks T=0 or
                        // T=1 as available. The loop ends with k on the first historical byte.
                        // With T0 8F and TD1 01, T=1 is marked and k ends at 3.
                        while (hasTA || hasTB || hasTC || hasTD || (k > atr_result.length)) {
                            if (hasTA) hasTA = false;
                            else if (hasTB) hasTB = false;
                            else if (hasTC) hasTC = false;
                            else if (hasTD) {
                                hasTA = tMisc.IsBitOn(atr_result[k], 4);
                                hasTB = tMisc.IsBitOn(atr_result[k], 5);
                                hasTC = tMisc.IsBitOn(atr_result[k], 6);
                                hasTD = tMisc.IsBitOn(atr_result[k], 7);
                                byte protocol = (byte) (atr_result[k] & 0xF);
                                if (protocol == 0) extReader.T0Avaliable = true;
                                if (protocol == 1) extReader.T1Avaliable = true;
                            }
                            k++;
                        }

                        for (int i = k; i < k + hist_byteslen; i++) {
                            // Only the historical byte at relative offset 9 and the byte after it
                            // are examined; any other values show UNSUPPORTED TAG, and the loop
                            // stops after this byte either way.
                            if (i - k == 9) {

                                if (atr_result[i] == 0) {
                                    if (atr_result[i + 1] == 3) {

                                        protocolRes = 0;

                                        // T=1 is preferred when both are offered. If neither is
                                        // offered, protocolRes stays 0 and nothing is sent.
                                        if (extReader.T1Avaliable)
                                            protocolRes = extReader.mReader().setProtocol(extReader.slotNum, Reader.PROTOCOL_T1);
                                        else if (extReader.T0Avaliable)
                                            protocolRes = extReader.mReader().setProtocol(extReader.slotNum, Reader.PROTOCOL_T0);

                                        if (protocolRes > 0) {
                                            byte[] buffer = new byte[300];

                                            int received_bytes = extReader.mReader().transmit(extReader.slotNum, ACSReader.START_POLL, ACSReader.START_POLL.length, buffer, buffer.length);
                                            // Bytes received from the poll are summed; a total
                                            // from 1 to 9 is reported as READ ERROR after the
                                            // exchange.
                                            total_read += received_bytes;

                                            if (received_bytes > 0) {

                                                byte[] resp = extReader.getresp(buffer, received_bytes);

                                                //got tag id
                                                if (resp[1] == 0x4B && resp[2] == 1 && resp[3] == 1) {
                                                    // resp[7] gives the UID length, and the UID starts
                                                    // at resp[8].
                                                    tagId = new byte[resp[7]];
                                                    arraycopy(resp, 8, tagId, 0, tagId.length);

                                                    // simply read tag id
                                                    if (cmd == TNFCCMD.TagID)
                                                        return new Object[]{tagId};

                                                    // The result goes into the shared authRes so that
                                                    // NFCPostExecute can interpret the returned array.
                                                    authRes = extReader.Auth(ultralightKey);

                                                    if (authRes == AuthRes.AuthOK) {

                                                        switch (cmd) {

                                                            case ReadCustomer:

                                                                tCustomer cust = ReadCustomerData();

                                                                if (cust.CommRes == TCommResult.OK)
                                                                    extReader.writeLCDWithTill(TagID(), "BAL: " + tMisc.FmtMoney(cust.Balance));
                                                                else extReader.writeLCDWithTill("FAILURE", "TRY AGAIN");

                                                                return new Object[]{cust};

                                                            case Sale:
                                                                cust = MakeSale();
                                                                if (cust.CommRes == TCommResult.OK) {
                                                                    double cart_sum = 0;
                                                                    if (_act.cart != null)
                                                                        cart_sum = _act.cart.getTotalSumm();
                                                                    if (cart_sum > 0)
                                                                        extReader.writeLCDWithTill("-" + tMisc.FmtMoney(cart_sum), "BAL: " + tMisc.FmtMoney(cust.Balance));
                                                                    else
                                                                        extReader.writeLCDWithTill(TagID(), "BAL: " + tMisc.FmtMoney(cust.Balance));
                                                                } else {
                                                                    if (cust.CommRes == TCommResult.notEnoughBalance)
                                                                        extReader.writeLCDWithTill("INSUFFICIENT BAL", "TOP UP TAG");
                                                                    else extReader.writeLCDWithTill("FAILURE", "TRY AGAIN");
                                                                }
                                                                return new Object[]{cust};

                                                            case WriteCustomerData:
                                                                return new Object[]{writeCustData(params)};

                                                            case WipeTag:
                                                                return new Object[]{wipePages()};

                                                            case AddMoney:
                                                                Object[] obj = AddMoney((double) params[1], null);
                                                                cust = (tCustomer) obj[0];
                                                                double added = (double) obj[1];

                                                                if (cust.CommRes == TCommResult.OK) {
                                                                    if (added > 0)
                                                                        extReader.writeLCDWithTill("+" + tMisc.FmtMoney(added), "BAL: " + tMisc.FmtMoney(cust.Balance));
                                                                    else
                                                                        extReader.writeLCDWithTill(TagID(), "BAL: " + tMisc.FmtMoney(cust.Balance));
                                                                } else {
                                                                    extReader.writeLCDWithTill("FAILURE", "TRY AGAIN");
                                                                }
                                                                return obj;

                                                            case Refund:
                                                                TCart cart = (TCart) params[1];
                                                                cust = MakeRefund(cart);
                                                                if (cust.CommRes == TCommResult.OK) {
                                                                    extReader.writeLCDWithTill("REFUND +" + tMisc.FmtMoney(cart.getTotalSumm()), "BAL: " + tMisc.FmtMoney(cust.Balance));
                                                                } else {
                                                                    if(cust.CommRes == TCommResult.WrongTag)
                                                                        extReader.writeLCDWithTill("WRONG TAG", cart.customer.TagID);
                                                                    else extReader.writeLCDWithTill("FAILURE", "TRY AGAIN");
                                                                }
                                                                return new Object[]{cust};

                                                            case PictureSale:
                                                                return new Object[]{MakeSale()};
                                                        }
                                                    }

                                                    // AuthFailed returns a blank customer;
                                                    // NFCPostExecute then only shows the AUTH FAILED
                                                    // toast.
                                                    if (authRes == AuthRes.AuthFailed) {
                                                        extReader.writeLCD("AUTH FAILED", " ");
                                                        tCustomer cust = new tCustomer();
                                                        return new Object[]{cust};
                                                    } else if (authRes == AuthRes.AuthNewCard) {
                                                        // On a new tag only WipeTag, WriteCustomerData and
                                                        // AddMoney act; any other command is shown as NEW
                                                        // TAG and turned into a read. A successful write
                                                        // promotes authRes to AuthOK so that NFCPostExecute
                                                        // processes the customer.
                                                        if (cmd == TNFCCMD.WipeTag)
                                                            return new Object[]{wipePages()};
                                                        else if (cmd == TNFCCMD.WriteCustomerData) {
                                                            tCustomer cust = writeCustData(params);
                                                            if (cust.CommRes == TCommResult.OK) {
                                                                authRes = AuthRes.AuthOK;
                                                                Log.d(POSApplication.TAG, "CUSTOMER DATA WRITTEN TO TAG");
                                                            }
                                                            return new Object[]{cust};
                                                        } else if (cmd == TNFCCMD.AddMoney) {
                                                            tCustomer cust = new tCustomer();
                                                            cust.AddToBalance = (double) params[1];
                                                            // skip_topup is true here because
                                                            // ProcessAddMoneyResult records the top-up from the
                                                            // returned amount, which avoids a second record.
                                                            writeCustData(new Object[]{cmd, cust, true});
                                                            if (cust.CommRes == TCommResult.OK) {
                                                                Log.d(POSApplication.TAG, "ADDED MONEY TO TAG");
                                                                authRes = AuthRes.AuthOK;
                                                            }
                                                            return new Object[]{cust, cust.AddToBalance};
                                                        } else {
                                                            tCustomer cust = new tCustomer();
                                                            cmd = TNFCCMD.ReadCustomer;
                                                            extReader.writeLCDWithTill(TagID(), "NEW TAG");
                                                            return new Object[]{cust};
                                                        }
                                                    }
                                                }
                                            }

                                            // Reached only when no branch above returned, for
                                            // example when the poll response header does not
                                            // match; the tag is halted and the card powered down.
                                            received_bytes = extReader.mReader().transmit(extReader.slotNum, ACSReader.HALT, ACSReader.HALT.length, buffer, buffer.length);

                                            if (received_bytes > 0)
                                                extReader.getresp(buffer, received_bytes);

                                            extReader.mReader().power(extReader.slotNum, Reader.CARD_POWER_DOWN);
                                        }

                                    } else extReader.writeLCDWithTill("UNSUPPORTED", "TAG");
                                } else extReader.writeLCDWithTill("UNSUPPORTED", "TAG");
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // tag_presented is set once the ATR check passes, so the LCD can tell a
                    // failure during processing from an unreadable tag.
                    if (tag_presented) {
                        try {
                            extReader.writeLCDWithTill("FAILURE", "TRY AGAIN");
                        } catch (Exception ignored) {
                        }
                    } else {
                        try {
                            extReader.writeLCDWithTill("READ ERROR", "TRY AGAIN");
                        } catch (Exception ignored) {
                        }
                    }
                }
            }

            if(total_read > 0 && total_read < 10){
                try {
                    extReader.writeLCDWithTill("READ ERROR", "TRY AGAIN");
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            }

            return null;
        }

        /**
         * params[1] is the customer and params[2] the skip_topup flag; on success the LCD shows
         * the new balance.
         */
        private tCustomer writeCustData(Object[] params) throws Exception {
            tCustomer cust = WriteCustomerData((tCustomer) params[1], (boolean) params[2]);
            if (cust.CommRes == TCommResult.OK)
                extReader.writeLCDWithTill(TagID(), "BAL: " + tMisc.FmtMoney(cust.Balance));
            else extReader.writeLCDWithTill("FAILURE", "TRY AGAIN");

            return cust;
        }

        private boolean wipePages() throws Exception {
            boolean res = WipeAllPages();
            if(res) extReader.writeLCDWithTill(TagID(), "TAG ERASED");
            else extReader.writeLCDWithTill("FAILURE", "TRY AGAIN");

            return res;
        }

        /**
         * Clears busy and restarts the idle timer, so the result stays on the LCD for
         * DISPLAY_TIMEOUT milliseconds before the idle text returns. Pending callbacks are removed
         * first so that only one restore is pending.
         */
        @Override
        protected void onPostExecute(Object[] res) {

            busy = false;
            handler.removeCallbacks(ext_reader_display_tmr);
            handler.postDelayed(ext_reader_display_tmr, DISPLAY_TIMEOUT);
            runnable_started = true;

            NFCPostExecute(res);
        }
    }

    //----------------------------------------------------------------------------------------------

    class nfcDataExchange extends AsyncTask<Object, Integer, Object[]> {

        /**
         * Built-in reader counterpart of the external task. It runs cmd only for AuthOK or
         * AuthNewCard. A new tag with AddMoney is initialised with the amount as its starting
         * balance, while an authenticated tag has the amount added through AddMoney. TagID has no
         * case here. AuthFailed, an unmatched command or any exception returns null, and
         * NFCPostExecute then shows at most the status toast.
         */
        @Override
        protected Object[] doInBackground(Object... params) {

            cmd = (TNFCCMD) params[0];

            ultralightKey = Getkey();

            try {

                if(!ultralight.isConnected()) ultralight.connect();

                authRes = Auth(ultralightKey);

                if (authRes == AuthRes.AuthOK || authRes == AuthRes.AuthNewCard) {
                    switch (cmd)
                    {
                        case WriteCustomerData:
                            // This path always passes skip_topup as true, so no cash top-up is
                            // recorded for a preloaded balance written here.
                            tCustomer cust = WriteCustomerData((tCustomer)params[1], true);
                            if(cust.CommRes == TCommResult.OK) authRes = AuthRes.AuthOK;
                            return new Object[]{cust};

                        case ReadCustomer:
                            return new Object[]{ReadCustomerData()};

                        case WipeTag:
                            return new Object[]{WipeAllPages()};

                        case AddMoney:
                            if(authRes == AuthRes.AuthNewCard)
                            {
                                cust = new tCustomer();
                                cust.AddToBalance = (double)params[1];
                                cust = WriteCustomerData(cust, true);
                                if(cust.CommRes == TCommResult.OK) authRes = AuthRes.AuthOK;

                                return new Object[]{cust, cust.AddToBalance};
                            }
                            else return AddMoney((double)params[1], null);

                        case Sale:
                            return new Object[]{MakeSale()};

                        case Refund:
                            return new Object[]{MakeRefund((TCart)params[1])};

                        case PictureSale:
                            return new Object[]{MakeSale()};
                    }
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
            return null;
        }

        @Override

        protected void onProgressUpdate(Integer... values) {
            // values[0] is the try count passed to ShowTagProxAlert for the current activity's
            // alert text; on MainActivity the cart is also blocked while the count exceeds 2.
            super.onProgressUpdate(values);

            if(_act instanceof AddMoneyActivity)
                ShowTagProxAlert(((AddMoneyActivity) _act).AlertText, values[0]);

            if(_act instanceof MainActivity) {
                ((MainActivity) _act).cartBlocked = values[0] > 2;
                ShowTagProxAlert(((MainActivity) _act).AlertText, values[0]);
            }

            if(_act instanceof EditTagActivity)
                ShowTagProxAlert(((EditTagActivity) _act).AlertText2, values[0]);

            if(_act instanceof SalesActivity)
                ShowTagProxAlert(((SalesActivity) _act).AlertText, values[0]);

        }

        @Override
        protected void onPostExecute(Object[] res) {
            // Unlike the external task, this does not restart the LCD idle timer.
            busy = false;
            NFCPostExecute(res);
        }
    }

}
