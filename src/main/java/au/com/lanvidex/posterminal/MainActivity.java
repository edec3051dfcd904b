/*
 * Runs the sales screen of a point-of-sale app. Products reach the cart field from several
 * sources: scanner broadcasts, key events on tills, digit key codes, till grid tiles and the
 * product list dialog. Each addition or removal is followed by ShowCart, which redraws the cart
 * list and sends the total to the LED display and the NFC reader screen. Cash and card payments
 * save the cart, print a receipt and clear it, and prepaid sales save and clear it. Till builds
 * (AmIATill/AmIZCSTill) show a category list and an item grid and read scanner keystrokes, while
 * other builds use digit key codes and Enter to open the product list. Receivers are registered in
 * onCreate and removed in finish, and NFC dispatch is switched on in onResume and off in onPause.
 */
package au.com.lanvidex.posterminal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import au.com.lanvidex.Ingenico.IngenicoTerminal;

import java.util.HashMap;
import java.util.Objects;

public class MainActivity extends MyActivity {
    /**
     * Cart total as computed by the last ShowCart of a non-empty cart; the cash dialog compares
     * the typed amount against this value rather than asking the cart again.
     */
    private double CartSum;
    private TextView CartTotal;
    private ListView CategoriesListView;
    private Button cardPaybtn;
    private ScanStuff barcodeScanner;

    private LinearLayout cartView;
    /**
     * While true, the remove buttons in the cart list do nothing.
     */
    public boolean cartBlocked;
    private ListView cartLV;
    private LinearLayout infobox;
    /**
     * Row index of the last clicked category, restored by ShowCategories so the list keeps its
     * scroll place after a redraw.
     */
    private int CategoryListViewScrollPosition = 0;

    public TextView PayPalInfo;

    /**
     * Starts as UNDEFINED so that the first ShowCategories switches to FAVORITES.
     */
    private int SelectedCategory = tCategory.UNDEFINED;

    public TextView AlertText;

    private static final String LOG_TAG = MainActivity.class.getSimpleName();

    private SimpleAdapter CategoryListAdapter, TillItemsListAdapter;
    private AlertDialog ItemsListDialog;

    private IngenicoTerminal bank_term;
    /**
     * Kept so showPresentCardDialog can tell whether one is already open, and so approval or
     * decline can close it.
     */
    AlertDialog card_payment_dlg = null;
    /**
     * Amount typed into the cash dialog, reset to 0 when the dialog opens and whenever the text is
     * not a decimal.
     */
    private double cash_accepted = 0;
    /**
     * Set by ShowCart: true while the cart holds at least one item, false once it is empty.
     */
    public boolean IntheMiddleOfTheSale;

    /**
     * Looks up a scanned code and adds one unit of the product to the cart, creating the cart if
     * needed. A product whose productid is null is ignored silently, an unknown code gives a
     * toast, and any exception during lookup or adding gives a read-error toast instead of
     * stopping the activity.
     */
    private void CheckBarcode(String barcode) {
        try {
            tProduct p = TProducts.getInstance().GetProductByBarcode(barcode);
            if (p != null) {
                if (p.productid != null) {
                    if (cart == null) {
                        cart = new TCart();
                    }
                    cart.AddItem(p, 1);
                    ShowCart();
                }
            }  else {
                tMisc.CenteredToast("Barcode " + barcode + " not found in the DB", tMisc.TOAST_LENGTH.LENGTH_LONG);
            }
        }
        catch (Exception e) {
            tMisc.CenteredToast("Barcode reading error " + barcode, tMisc.TOAST_LENGTH.LENGTH_LONG);
        }
    }

    /**
     * Receives ScanStuff.SCAN_ACTION broadcasts. It closes the product list dialog first, so the
     * scanned item appears in the visible cart, then extracts the code through barcodeScanner and
     * passes it to CheckBarcode.
     */
    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        private TextView PriceTextView;
        private EditText qtyTextBox;
        private TextView ProductInfo;
        private TextView TotalSum;

        @Override
        public void onReceive(Context context, final Intent intent) {
            if (ItemsListDialog != null) {
                ItemsListDialog.dismiss();
            }
            String barcode = barcodeScanner.GetBarCode(intent);
            CheckBarcode(barcode);
        }
    };

    /**
     * Redraws everything that depends on the cart. The dialog total is refreshed first, so it
     * stays in step even when the cart is empty. An empty or null cart is set to null here, which
     * is why every adding path checks for null and creates a new TCart.
     */
    public void ShowCart() {
        showTotalInDialog();

        if (cart != null && cart.count() > 0) {
            IntheMiddleOfTheSale = true;
            cartView.setVisibility(View.VISIBLE);
            // The card button follows the PayPal EMV reader's connection, but an active Ingenico
            // terminal below turns it on anyway; either source is enough to allow card payment.
            if (PayPalHereSDKWrapper.getInstance().isEMVReaderConnected()) {
                cardPaybtn.setEnabled(true);
            }
            else {
                cardPaybtn.setEnabled(false);
            }

            if (bank_term != null && IngenicoTerminal.isActive) {
                cardPaybtn.setEnabled(true);
            }

            // Cached so the cash dialog and its change calculation use the same figure that is
            // shown on screen.
            CartSum = cart.getTotalSumm();
            String totalStr = "Total: " + tMisc.FmtMoney(CartSum);
            CartTotal.setText(totalStr);
            LedDisplay.getInstance().ShowText(cart.tot_count(), CartSum);
            // The NFC reader's screen shows the purchase total only when the external reader
            // exists and is open.
            if (nfc != null && nfc.extReader != null) {
                if (nfc.extReader.isOpened()) {
                    nfc.extReader.run_cmd(ACSReader.ACRcmd.DISPLAY_TEXT, "PURCHASE", totalStr);
                }
            }
            // Adapter built fresh on every call from the cart's row maps. Each row gets a remove
            // button bound to its position, and the button removes that row and calls ShowCart
            // again, so the list is rebuilt after each removal.
            SimpleAdapter adapter = new SimpleAdapter(this, cart.GetCartHashMap(), R.layout.cart_layout, new String[]{"name", "info"}, new int[]{R.id.textViewName, R.id.TextViewInfo}) {
                @Override
                public View getView (final int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    Button b = (Button)v.findViewById(R.id.removebut);
                    // Rows at or beyond cart.count() get no handler and their button is hidden, so
                    // only real cart items can be removed.
                    if (position < cart.count()) {
                        b.setOnClickListener(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                if (!cartBlocked) {
                                    cart.RemoveItem(position);
                                    ShowCart();
                                }
                            }
                        });
                    } else {
                        b.setVisibility(View.INVISIBLE);
                    }
                    return v;
                }
            };

            cartLV.setAdapter(adapter);
            infobox.setVisibility(View.INVISIBLE);
        }
        else {
            // Empty cart: the info box replaces the cart view, and the NFC reader invites a
            // balance tap unless its runnable is already going.
            IntheMiddleOfTheSale = false;
            cart = null;
            infobox.setVisibility(View.VISIBLE);
            cartView.setVisibility(View.INVISIBLE);
            cartLV.setAdapter(null);
            if (nfc != null && nfc.extReader != null) {
                if (nfc.extReader.isOpened() && !nfc.runnable_started) {
                   nfc.extReader.writeLCDWithTill("TAP A TAG", "FOR BALANCE");
                }
            }
        }
    }

    /**
     * Opens a non-cancelable prompt whose only button cancels the transaction on the Ingenico
     * terminal. If a prompt is already showing, nothing happens, so repeated calls never stack
     * dialogs.
     */
    public void showPresentCardDialog (AppCompatActivity context) {
        if (card_payment_dlg == null || !card_payment_dlg.isShowing()) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setIcon(R.mipmap.il_logo);
            dialogBuilder.setMessage("CANCEL TRANSACTION?").setCancelable(false).setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            bank_term.cancel_transaction();
                            dialog.cancel();
                        }
                    });

            card_payment_dlg = dialogBuilder.create();
            card_payment_dlg.show();
        }
    }

    /**
     * Records a card sale. It closes the card prompt, marks the cart as card paid, saves and
     * prints it, then clears it and shows a success message for 5. Without a cart nothing happens
     * at all.
     */
    public void paymentApproved() {
        if (cart != null) {
            if (card_payment_dlg != null) {
                card_payment_dlg.cancel();
            }
            cart.PaymentType = tPaymentType.TCARD;
            cart.SaveToDb(false);
            cart.PrintReceipt();
            checkForSecondReceipt();
            tMisc.ShowBeatifulMessage(this, true, "Transaction successfull", 5);
        }
    }

    /**
     * A decline is shown only while the card prompt is open; if the prompt is already gone, the
     * call does nothing and the reason is dropped.
     */
    public void paymentDeclined (String reason) {
        if (card_payment_dlg != null && card_payment_dlg.isShowing()) {
            card_payment_dlg.cancel();
            tMisc.ShowBeatifulMessage(this, false, reason, 10);
        }
    }

    /**
     * Empties the cart and redraws; because the cart is then empty, ShowCart sets it to null for
     * the next sale.
     */
    private void checkForSecondReceipt() {
        cart.ClearCart();
        ShowCart();
    }

    /**
     * Dialog for cash tender. The change is recalculated on every edit as cash_accepted minus
     * CartSum. For example, with CartSum 12.50, typing 20 shows change 7.50 in black, while typing
     * 10 shows -2.50 in red.
     */
    public void ShowCashPaymentDialog() {
        cash_accepted = 0;
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setMessage("Cash payment");

        final View dlgView = getLayoutInflater().inflate(R.layout.cashpayment_layout, null);
        dlg.setView(dlgView);
        final TextView change = (TextView) dlgView.findViewById(R.id.Change);
        final EditText cashAmount = (EditText) dlgView.findViewById(R.id.cashamouunt);
        change.setText("Input cash amount");

        cashAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged (Editable s) {
                String input = s.toString();
                // Text that is not a decimal, including an empty box, resets the tendered amount
                // to 0, so OK cannot complete the sale from a half-typed value.
                if (tMisc.isDecimal(input) == true) {
                    cash_accepted = Double.parseDouble(s.toString());
                    change.setText("Change: " + tMisc.FmtMoney(cash_accepted - CartSum));
                    if (cash_accepted < CartSum) {
                        change.setTextColor(Color.RED);
                    } else {
                        change.setTextColor(Color.BLACK);
                    }
                } else {
                    cash_accepted = 0;
                    change.setTextColor(Color.BLACK);
                    change.setText("Input cash amount");
                }
            }
        });

        dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick (DialogInterface dialog, int which) {
                tMisc.HideKeyboard(MainActivity.this);
                dialog.cancel();
            }
        });

        // OK completes the sale only when the tender covers the total: it saves, prints, opens the
        // cash drawer and clears the cart. A short tender just closes the dialog and leaves the
        // cart as it was.
        dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick (DialogInterface dialog, int which) {
                if ((cash_accepted - CartSum) >= 0) {
                    cart.PaymentType = tPaymentType.TCASH;
                    cart.SaveToDb(false);
                    cart.PrintReceipt();
                    CashBox.getInstance().OpenCashBox();
                    checkForSecondReceipt();
                }
                tMisc.HideKeyboard(MainActivity.this);
                dialog.cancel();
            }
        });

        tMisc.ShowKeyboard(this);
        dlg.show();
    }



    /**
     * Asks for a quantity of one product and adds it to the cart. itm is the product-list row map
     * when opened from that list (null otherwise); its "prodqty" is raised by the same amount so
     * the row shows the new count without being rebuilt.
     */
    public void ShowQtyDlg(final tProduct product, final HashMap<String, String> itm) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setMessage("Product info");

        final View dlgView = getLayoutInflater().inflate(R.layout.newpurchase_layout, null);
        dlg.setView(dlgView);
        TextView ProductInfo = (TextView) dlgView.findViewById(R.id.productName);
        TextView PriceTextView = (TextView) dlgView.findViewById(R.id.Price);
        TextView TotalSum = (TextView) dlgView.findViewById(R.id.TotalSum);
        final EditText qtyTextBox = (EditText) dlgView.findViewById(R.id.qty);
        ImageView ItemPict =  dlgView.findViewById(R.id.ItemPicture);
        if (product.picture != null) {
            ItemPict.setVisibility(View.VISIBLE);
            ItemPict.setImageBitmap(product.picture);
        }
        else {
            ItemPict.setVisibility(View.GONE);
        }

        dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick (DialogInterface dialog, int id) {
                // An empty quantity just closes the dialog; anything else is parsed as an int and
                // added, and a negative number takes units away through AddItem.
                if (! Objects.equals(qtyTextBox.getText().toString(), "")) {
                    if (cart == null) {
                        cart = new TCart();
                    }
                    int qtyToAdd = Integer.parseInt(qtyTextBox.getText().toString());
                    cart.AddItem(product, qtyToAdd);
                    if(itm != null) {
                        int qty = Integer.parseInt(itm.get("prodqty"));
                        itm.put("prodqty", String.valueOf(qty + qtyToAdd));
                        ProductListAdapter.notifyDataSetChanged();
                    }
                    tMisc.HideKeyboard(MainActivity.this);
                    dialog.cancel();
                    ShowCart();
                } else {
                    tMisc.HideKeyboard(MainActivity.this);
                    dialog.cancel();
                }
            }
        });

        // On non-till builds, Enter moves focus to OK instead of acting on it. Returning false
        // lets the key continue through normal handling.
        dlg.setOnKeyListener (new DialogInterface.OnKeyListener () {
            @Override
            public boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event) {
                if (!POSApplication.AmIATill) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        Button positive = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                        positive.setFocusable(true);
                        positive.setFocusableInTouchMode(true);
                        positive.requestFocus();
                    }
                }
                return false;
            }
        });

        dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick (DialogInterface dialog, int id) {
                tMisc.HideKeyboard(MainActivity.this);
                dialog.cancel();
            }
        });

        // Live line total: text that tMisc.isInteger rejects counts as 0. For example, price 2.50
        // with quantity 3 shows "=" followed by 7.50 as formatted by FmtMoney.
        qtyTextBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged (Editable s) {

            }

            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count) {
                String ss = s.toString();
                int qty;
                if (tMisc.isInteger(ss) == null) {
                    qty = 0;
                } else {
                    qty = Integer.parseInt(s.toString());
                }
                TotalSum.setText("=" + tMisc.FmtMoney(product.Price * qty));
            }
        });

        // Set after the watcher is attached, so the line total is filled for quantity 1 at once.
        // selectAll lets the first keystroke replace the default.
        qtyTextBox.setText("1");
        qtyTextBox.selectAll();
        ProductInfo.setText(product.Name);
        PriceTextView.setText(tMisc.FmtMoney(product.Price) + " x");
        dlg.show().getWindow().setBackgroundDrawableResource(R.color.cardview_light_background);
        tMisc.ShowKeyboard(MainActivity.this);
    }

    /**
     * New intents (mainly NFC) close the product list and go to the NFC helper as a Sale against
     * the current cart, which may be null.
     */
    void resolveIntent(Intent intent) {
        if (ItemsListDialog != null) {
            ItemsListDialog.dismiss();
        }

        if (nfc != null) {
            nfc.CheckAction(intent, NFCStuff.TNFCCMD.Sale, cart);
        }
    }

    /**
     * Reloads categories from storage, then redraws the category list and the grid for the
     * selected category.
     */
    public void refreshitems() {
        tCategory.LoadAllCategories();
        ShowCategories();
        ShowTillItems(SelectedCategory);
    }

    /**
     * Fills the till grid with the products of one category. The binder handles only the picture
     * cell: a bitmap is shown, and a null picture hides the image so the tile has no empty gap.
     * Returning false for other cells leaves the default text binding in place.
     */
    private void ShowTillItems(int category) {
        GridView ItemGridView = (GridView) findViewById(R.id.itemsViewTill);
        TillItemsListAdapter = new SimpleAdapter(this, TProducts.getInstance().GetProductsHashMap(null, category),
                R.layout.till_items_layout,
                new String[]{"id", "name", "price", "picture"},
                new int[]{R.id.TillItemID, R.id.TillItemName, R.id.TillItemPrice, R.id.TillItemImage});
        TillItemsListAdapter.setViewBinder (new SimpleAdapter.ViewBinder () {
            public boolean setViewValue (View view, Object data, String textRepresentation) {
                if (view.getId() == R.id.TillItemImage) {
                    ImageView ItemPict = (ImageView) view;
                    if (data != null) {
                        ItemPict.setImageBitmap((Bitmap) data);
                        ItemPict.setVisibility(View.VISIBLE);
                    } else {
                        ItemPict.setImageBitmap(null);
                        ItemPict.setVisibility(View.GONE);
                    }
                    return true;
                }
                return false;
            }
        });
        ItemGridView.setAdapter(TillItemsListAdapter);
    }

    /**
     * Builds the category list, with the selected category drawn on a red background and the
     * others on green. On layouts without the list view nothing is built.
     */
    private void ShowCategories() {
        Drawable bg_green = ContextCompat.getDrawable(this, R.drawable.my_button_green);
        Drawable bg_red = ContextCompat.getDrawable(this, R.drawable.my_button_red);
        CategoriesListView = (ListView) findViewById(R.id.CategoriesList);
        if (CategoriesListView != null) {
          // First run: switch to FAVORITES, show its items and call itself once more. The second
          // call skips this branch because the category is no longer UNDEFINED.
          if (SelectedCategory == tCategory.UNDEFINED) {
              ShowTillItems(tCategory.FAVORITES);
              SelectedCategory = tCategory.FAVORITES;
              ShowCategories();
              return;
          }
          CategoryListAdapter = new SimpleAdapter(this, TProducts.getInstance().GetCategoriesHashMap(),
                  R.layout.categorieslist_layout,
                  new String[]{"Code", "name"},
                  new int[]{R.id.category_id, R.id.category_name});
          CategoryListAdapter.setViewBinder (new SimpleAdapter.ViewBinder () {

            // SimpleAdapter binds the "to" views in array order, so category_id already holds this
            // row's code when category_name is bound. This lets the binder compare it to
            // SelectedCategory; for example, code 3 with SelectedCategory 3 turns red.
            public boolean setViewValue (View view, Object data, String textRepresentation) {
                if (view.getId() == R.id.category_name) {
                    LinearLayout parent = ((LinearLayout) view.getParent());
                    TextView id = (TextView) parent.findViewById(R.id.category_id);
                    TextView name = (TextView) view;
                    Integer curId = Integer.parseInt(String.valueOf(id.getText()));
                    if (curId == SelectedCategory) {
                        name.setBackground(bg_red);
                        name.setText((String) data);
                        return true;
                    } else {
                        name.setBackground(bg_green);
                        name.setText((String) data);
                        return true;
                    }
                }
                return false;
            }
        });
          CategoriesListView.setAdapter(CategoryListAdapter);
          CategoriesListView.setSelection(CategoryListViewScrollPosition);
      }
    }

    /**
     * Records a sale as prepaid: the UberEat radio button chooses PREPAYED_UBER, otherwise
     * PREPAYED_KINSELAS. Unlike cash or card, nothing is printed and no drawer is opened; the cart
     * is saved, cleared and redrawn.
     */
    public void PredaidClick(View view) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setMessage("Prepaid items");
        final View dlgView = getLayoutInflater().inflate(R.layout.prepaid_layout, null);
        dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick (DialogInterface dialog, int which) {
                tMisc.HideKeyboard(MainActivity.this);
                dialog.cancel();
            }
        });
        dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick (DialogInterface dialog, int which) {
                RadioButton uberEatRB = (RadioButton) dlgView.findViewById(R.id.UberEat);
                if (uberEatRB.isChecked()) {
                    cart.PaymentType = tPaymentType.PREPAYED_UBER;
                } else {
                    cart.PaymentType = tPaymentType.PREPAYED_KINSELAS;
                }
                cart.SaveToDb(false);
                cart.ClearCart();
                ShowCart();
                dialog.cancel();
            }
        });
        dlg.setView(dlgView);
        dlg.show();
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the app is set to a different main activity, this one starts that activity and
        // closes, skipping all setup. The flag is cleared afterwards, so the override applies
        // again on the next launch.
        if (mainact_ != MainActivity.class && !_disableDefaultActOverride)
        {
            Intent intent = new Intent(this, mainact_);
            startActivity(intent);
            finish();
            return;
        }

        _disableDefaultActOverride = false;
        IntheMiddleOfTheSale = false;
        setContentView(R.layout.activity_main);

        AlertText = (TextView) findViewById(R.id.AlertText);
        cardPaybtn = (Button) findViewById(R.id.CardPayBtn);
        ShowCategories();
        cartView = (LinearLayout) findViewById(R.id.cartView);

        try {
            // A scanner that fails to initialise leaves barcodeScanner null; onPause checks for
            // null before using it.
            barcodeScanner = new ScanStuff(0);
        } catch (Throwable e) {
            barcodeScanner = null;
        }
        cartLV = (ListView) findViewById(R.id.CartListBox);
        PayPalInfo = (TextView) findViewById(R.id.PayPalinfoTextView);
        infobox = (LinearLayout) findViewById(R.id.infobox);
        TextView infoTextView =  (TextView) findViewById(R.id.infoTextView);
        // Till builds show only the employee; other builds also say the cart is empty.
        if (POSApplication.AmIATill || POSApplication.AmIZCSTill) {
            infoTextView.setText("Employee: " + POSApplication.employee_name());
        }
        else {
            infoTextView.setText("Cart is empty " + "\nEmpl: " + POSApplication.employee_name());
        }

        CartTotal = (TextView) findViewById(R.id.CartTotal);
        // Tapping the info box, its text or the PayPal info line opens the product list, which is
        // the main way to add items on non-till builds.
        infobox.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowProductList();
            }
        });

        infoTextView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowProductList();
            }
        });

        PayPalInfo.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowProductList();
            }
        });

        // Till builds show the item grid at once and listen for serial port status broadcasts.
        if (POSApplication.AmIATill || POSApplication.AmIZCSTill) {
            ShowTillItems(SelectedCategory);
            IntentFilter mFilter = new IntentFilter();
            mFilter.addAction("cn.ismart1.pos.commStatus");
            mFilter.addAction("cn.ismart1.pos.commStatus");
            registerReceiver(rs232receiver, mFilter);
        }

        if (POSApplication.AmIZCSTill)
        {
            ZCSTill zcs_till = new ZCSTill();
            zcs_till.start_scanner();
        }

        // Runs before bank_term is created, so on this first draw the card button depends only on
        // the PayPal reader.
        ShowCart();
        bank_term = new IngenicoTerminal(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ScanStuff.SCAN_ACTION);
        registerReceiver(mScanReceiver, filter);
    }


    /**
     * Button handler from the layout; opens the cash dialog.
     */
    public void PayWithCashClick (View view) {
        ShowCashPaymentDialog();
    }

    /**
     * Starts an Ingenico payment for the cart's current total when that terminal is active.
     * Otherwise the card button is turned off and the PayPal wrapper instance is requested.
     */
    public void PayWithCardClick (View view) {
        if (bank_term != null && IngenicoTerminal.isActive) {
            bank_term.start_payment(cart.getTotalSumm());
        } else {
            cardPaybtn.setEnabled(false);
            PayPalHereSDKWrapper.getInstance();
        }
    }

    /**
     * Drops the scanner and unregisters the receivers before finishing. Exceptions are swallowed
     * because finish also runs on the redirect path in onCreate, where no receiver was ever
     * registered.
     */
    @Override
    public void finish () {
        barcodeScanner = null;

        try {
            unregisterReceiver(mScanReceiver);
            if (POSApplication.AmIATill || POSApplication.AmIZCSTill) {
                unregisterReceiver(rs232receiver);
            }
        } catch (Exception ignored) {
        }

        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause () {
        super.onPause();
        // Scanning stops and NFC foreground dispatch is turned off while the screen is not in
        // front; onResume turns dispatch back on.
        if (barcodeScanner != null)
            barcodeScanner.stopScan();
        if (nfc != null)
            nfc.DisableDispatch();
    }

    @Override
    public void onNewIntent (Intent intent) {
        resolveIntent(intent);
    }

    @Override
    protected void onResume () {
        super.onResume();
        if (nfc != null)
            nfc.EnableDispatch();
    }

    /**
     * Keystrokes collected from a keyboard-style scanner on till builds, until Enter ends the code
     * in dispatchKeyEvent.
     */
    String scannedBarcode = "";

    /**
     * Non-till builds: Enter opens the product list, and digits are added to kc with the 500 ms
     * timer restarted, so a quick run of digits forms one code. Till builds add each released
     * key's Unicode character to scannedBarcode and consume the event.
     */
    @Override
    public boolean onKeyUp (int keyCode, KeyEvent event) {
        if (!(POSApplication.AmIATill || POSApplication.AmIZCSTill)) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                ShowProductList();
            } else {
                if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                    kc = kc + String.valueOf((keyCode - KeyEvent.KEYCODE_0));
                    butpressTmr.start();
                }
            }

            return super.onKeyUp(keyCode, event);
        }
        else {
            char pressedKey = (char) event.getUnicodeChar();
            scannedBarcode += pressedKey;
        }
        return true;
    }

    /**
     * Till builds catch Enter here, before it reaches onKeyUp, so the Enter character is never
     * added to the code. The collected code is looked up and the buffer is emptied, and the event
     * is consumed for both key down and key up.
     */
    @Override
    public boolean dispatchKeyEvent (KeyEvent event) {
        if (!(POSApplication.AmIATill || POSApplication.AmIZCSTill)) {
            return super.dispatchKeyEvent(event);
        }

        if (event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
            return super.dispatchKeyEvent(event);
        }

        Log.i("BARCODE", scannedBarcode);
        if (scannedBarcode != "") {
            CheckBarcode(scannedBarcode);
        }
        scannedBarcode = "";

        return true;
     }

    /**
     * Fires 500 ms after the last digit key; the 1000 ms tick interval is longer than the
     * countdown, so onTick has no effect. A code under 100 is taken as a product key code and
     * anything else as a barcode; for example "7" finds key code 7, while "5012345" is searched as
     * a barcode.
     */
    private CountDownTimer butpressTmr = new CountDownTimer(500, 1000) {
        public void onTick (long millisUntilFinished) {
        }

        public void onFinish () {
            if (!kc.equals("")) {
                Integer key_code = tMisc.isInteger(kc);
                if (key_code != null && key_code < 100) {
                    tProduct p = TProducts.getInstance().GetProductByKeyCode(Integer.parseInt(kc));
                    if (p != null) {
                        ShowQtyDlg(p, null);
                    }
                    kc = "";
                } else {
                    tProduct p = TProducts.getInstance().GetProductByBarcode(kc);
                    if (p != null) {
                        ShowQtyDlg(p, null);
                    }
                    kc = "";
                }
            }
        }
    };

    /**
     * Digits typed on non-till builds; cleared each time the timer looks the code up.
     */
    private String kc = "";

    /**
     * Turns serial port status broadcasts into toasts, keyed on cmdFlag. Only flag 22 checks
     * status (1 means the port opened); flags not listed are ignored.
     */
    BroadcastReceiver rs232receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("cn.ismart1.pos.commStatus")) {
                // Returned state
                int cmdFlag = intent.getIntExtra("cmdFlag",-1);
                // Returned Status
                int status = intent.getIntExtra("status",-1);
                // Length of received data
                int Length = intent.getIntExtra("length",0);
                // Received data
                byte[] buffer = intent.getByteArrayExtra("buffer");

                switch (cmdFlag) {
                    case 20:
                        tMisc.CenteredToast("Serial3 conv", tMisc.TOAST_LENGTH.LENGTH_LONG);
                        break;
                    case 21:
                        tMisc.CenteredToast("Serial4 conv", tMisc.TOAST_LENGTH.LENGTH_LONG);
                        break;
                    case 22:
                        if (status == 1)
                        {
                            tMisc.CenteredToast("ComPort Opened", tMisc.TOAST_LENGTH.LENGTH_LONG);
                        } else {
                            tMisc.CenteredToast("Failed to open port", tMisc.TOAST_LENGTH.LENGTH_LONG);
                        }
                        break;
                    case 15:
                        tMisc.CenteredToast("Serial2 conv", tMisc.TOAST_LENGTH.LENGTH_LONG);
                        break;
                    case 24:
                        tMisc.CenteredToast("Serial5 conv", tMisc.TOAST_LENGTH.LENGTH_LONG);
                        break;
                }
            }
        }
    };


    /**
     * Total label inside the product list dialog; showTotalInDialog updates it while it is
     * non-null.
     */
    private TextView Tot1 = null;
    SimpleAdapter ProductListAdapter = null;
    ListView products = null;

    /**
     * Opens the product picker for all products. Each row's "prodqty" comes from the current cart,
     * and the plus, minus and name buttons edit these row maps directly. The early return keeps a
     * second dialog from opening over one that is already showing.
     */
    private void ShowProductList() {
        if (ProductsOpened && ItemsListDialog.isShowing()) {
            return;
        }
        ProductsOpened = true;
        // prepare dialog builder
        AlertDialog.Builder ItemsListDialogBuilder = new AlertDialog.Builder(this);
        ItemsListDialogBuilder.setIcon(R.mipmap.il_logo);
        ItemsListDialogBuilder.setTitle("Please select a product");
        View selectProdLayout = getLayoutInflater().inflate(R.layout.fill_cart_layout, null);
        Button closeproductswindow = (Button) selectProdLayout.findViewById(R.id.closeproductswindow);
        Tot1 = (TextView) selectProdLayout.findViewById(R.id.CartTotal1);
        products = (ListView) selectProdLayout.findViewById(R.id.prod_list);

        ProductListAdapter = new SimpleAdapter(this, TProducts.getInstance().GetProductsHashMap(cart, tCategory.ALL_PRODUCTS),
                R.layout.items_layout,
                new String[]{"name", "price", "id", "prodqty", "picture"},
                new int[]{R.id.textViewName, R.id.textViewPrice, R.id.ProdId, R.id.prodqty, R.id.itemPicture});
        ProductListAdapter.setViewBinder (new SimpleAdapter.ViewBinder () {
            public boolean setViewValue (View view, Object data, String textRepresentation) {
                // On tills the name width is capped, but false is returned so SimpleAdapter still
                // binds the text itself.
                if (POSApplication.AmIATill && view.getId() == R.id.textViewName) {
                    ((TextView) view).setMaxWidth(400);
                    return false;
                }
                if (view.getId() == R.id.itemPicture) {
                    ImageView ItemPict = (ImageView) view;
                    if (data != null) {
                        ItemPict.setImageBitmap((Bitmap) data);
                        ItemPict.setVisibility(View.VISIBLE);
                    } else {
                        ItemPict.setImageBitmap(null);
                        ItemPict.setVisibility(View.GONE);
                    }
                    return true;
                }
                return false;
            }
        });

        products.setAdapter(ProductListAdapter);

        ItemsListDialogBuilder.setView(selectProdLayout);
        ItemsListDialog = ItemsListDialogBuilder.show();

        // The close button is the only place ProductsOpened is reset; it also redraws the cart
        // with whatever was added in the dialog.
        closeproductswindow.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v) {
               ItemsListDialog.dismiss();
               ProductsOpened = false;
               ShowCart();
            }
        });
        showTotalInDialog();
    }

    /**
     * Together with ItemsListDialog.isShowing(), stops ShowProductList from opening a second copy.
     */
    private boolean ProductsOpened = false;

    public void ShowItemsClick (View view) {
        ShowProductList();
    }


    /**
     * Finds the product-list row map for a button: the button's parent RelativeLayout is the row,
     * and its list position indexes the adapter. The map returned is the adapter's own, so changes
     * to it show after notifyDataSetChanged.
     */
    private HashMap<String, String> curItm (View view) {
        RelativeLayout parent = (RelativeLayout) view.getParent();
        int pos = products.getPositionForView(parent);
        return (HashMap<String, String>) ProductListAdapter.getItem(pos);
    }

    /**
     * Adds one unit of the row's product and raises the row count to match. A product whose
     * productid is null (id not found) changes nothing.
     */
    public void plusClick (View view) {
        HashMap<String, String> i = curItm(view);
        int qty = Integer.parseInt(i.get("prodqty"));
        tProduct p = new tProduct(i.get("id"));
        if (p.productid != null) {
            if (cart == null) {
                cart = new TCart();
            }
            cart.AddItem(p, 1);
            qty++;
            i.put("prodqty", String.valueOf(qty));
            ProductListAdapter.notifyDataSetChanged();
            ShowCart();
            showTotalInDialog();
        }
    }

    /**
     * Removes one unit by adding -1. The row count is never taken below zero, and nothing changes
     * without a cart: a row at "0" yields -1 and is skipped, although the list, cart and total are
     * still redrawn.
     */
    public void minusClick (View view) {
        HashMap<String, String> i = curItm(view);
        int qty = Integer.parseInt(i.get("prodqty"))-1;
        tProduct p = new tProduct(i.get("id"));
        if (p.productid != null) {
            if (qty >= 0) {
                if (cart != null) {
                    cart.AddItem(p, -1);
                    i.put("prodqty", String.valueOf(qty));
                }
            }
            ProductListAdapter.notifyDataSetChanged();
            ShowCart();
            showTotalInDialog();
        }
    }

    /**
     * Opens the quantity dialog with the row map, so the chosen amount also updates this row's
     * count.
     */
    public void itemNameClick (View view) {
        HashMap<String, String> i = curItm(view);
        tProduct p = new tProduct(i.get("id"));
        if (p.productid != null) {
            ShowQtyDlg(p, i);
        }
    }

    /**
     * Shows 0 when there is no cart, since ShowCart sets the cart to null once it is empty.
     */
    private void showTotalInDialog() {
        if (Tot1 != null) {
            String str = "Total: ";
            if (cart != null) {
                str += tMisc.FmtMoney(cart.getTotalSumm());
            } else {
                str += tMisc.FmtMoney(0);
            }
            Tot1.setText(str);
        }
    }

    /**
     * Remembers the clicked row for scroll restore, selects its category code and redraws the
     * grid. notifyDataSetChanged rebinds the rows so the red highlight moves to the new selection.
     */
    public void CategoryClick (View view) {
        LinearLayout parent = (LinearLayout) view.getParent();
        int pos = CategoriesListView.getPositionForView(parent);
        CategoryListViewScrollPosition = pos;
        HashMap<String, String> i = (HashMap<String, String>) CategoryListAdapter.getItem(pos);
        SelectedCategory = Integer.parseInt(String.valueOf(i.get("Code")));
        ShowTillItems(SelectedCategory);
        CategoryListAdapter.notifyDataSetChanged();
    }

    /**
     * The tile holds the product id in a TillItemID text view; one unit of that product is added,
     * and an id that yields no productid is ignored.
     */
    public void tillItemClick (View view) {
        TextView id = (TextView) view.findViewById(R.id.TillItemID);
        String productId = String.valueOf(id.getText());
        tProduct product = new tProduct(productId);
        if (product.productid != null) {
            if (cart == null) {
                cart = new TCart();
            }
            cart.AddItem(product, 1);
            ShowCart();
        }
    }

    /**
     * FrameLayout that inflates activity_main in every constructor and adds the result as a child.
     */
    public class MyView extends FrameLayout {
        public MyView (Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            initView();
        }

        public MyView (Context context, AttributeSet attrs) {
            super(context, attrs);
            initView();
        }

        public MyView (Context context) {
            super(context);
            initView();
        }

        private void initView () {
            MyView2 view = (MyView2) inflate(getContext(), R.layout.activity_main, null);
            addView(view);
        }
    }

    public class MyView2 extends View {
        public MyView2 (Context context) {
            super(context);
        }
    }
}
