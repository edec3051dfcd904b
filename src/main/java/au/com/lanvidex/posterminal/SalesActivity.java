/*
 * Lists the saved sales with card, NFC and cash totals, shows one sale's items in a dialog, and
 * lets a cash or NFC sale that is not yet refunded be refunded. The refund dialog sets
 * SelectedCart and RefundActive. The next NFC intent, arriving through onNewIntent and
 * resolveIntent, reads them to choose between a refund and a plain customer read. NFC dispatch is
 * on only between onResume and onPause. Any action that changes sales, such as the cleanup export
 * or a cash refund, ends by calling UpdateSalesList, which rebuilds the list and hides the
 * progress bar.
 */
package au.com.lanvidex.posterminal;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SalesActivity extends MyActivity {
    public TextView  AlertText;
    public TCart SelectedCart;
    public boolean RefundActive;
    private ListView SalesListView;
    private TextView Summary;
    private String saleTitle;

    /**
     * Rebuilds the summary text and the list adapter from the current sales. It must run after
     * onCreate has found Summary, SalesListView and pb.
     */
    public void UpdateSalesList() {
           ArrayList<TCart> AllSales = TCart.getInstance().GetAllSales(0, false,false);
           transSummary ts = TCart.GetTotal(AllSales);
           // The total adds all three payment kinds, while the bracket joins card with NFC. For
           // example, card 10, NFC 5 and cash 2.5 give a total of 17.5, "Card,NFC" 15 and "Cash"
           // 2.5, each formatted by FmtMoney.
           Summary.setText("Total: " + tMisc.FmtMoney(ts.TotalByCard+ts.TotalByNFC+ts.TotalByCash) +
                   "\n(Card,NFC: " + tMisc.FmtMoney(ts.TotalByCard+ts.TotalByNFC) +
                   " Cash: " + tMisc.FmtMoney(ts.TotalByCash) + ")");
           // Only two view ids are given, so only description and cost are bound to views. SaleId
           // and Refunded stay in each row map for the click listener and MyListAdapter.getView,
           // which both read this simpleAdapter field.
           simpleAdapter = new MyListAdapter(this,
                    TCart.getInstance().AllSalesHashMap(AllSales),
                    R.layout.sales_layout,
                    new String[] {"description", "cost","SaleId","Refunded"},
                    new int[] {R.id.textViewDescription,R.id.textViewPrice});
            SalesListView.setAdapter(simpleAdapter);
            // Hides the progress bar that UpdateSalesClick shows before exporting.
            pb.setVisibility(View.INVISIBLE);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales);
        final ActionBar ab = getSupportActionBar();
        // The screen needs an action bar for its title, so a theme without one fails here.
        if (ab == null) {
            throw new AssertionError();
        }
        ab.setTitle("Saved sales list");
        SalesListView = findViewById(R.id.SalesLV);
        AlertText = findViewById(R.id.AlertText);
        Summary = findViewById(R.id.Summary);
        pb = findViewById(R.id.pb);
        AlertText.setVisibility(View.INVISIBLE);
        // Filling the list needs the views found above, so this call must stay after the
        // findViewById calls.
        UpdateSalesList();
        RefundActive = false;

        SalesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               // Each row is the map built by AllSalesHashMap, and its SaleId is the key GetCart
               // uses to load the sale.
               String SaleId = ((HashMap<String,String>)simpleAdapter.getItem(position)).get("SaleId");
               ShowSaleDetails(SaleId);
            }
        });
    }

    /**
     * Asks for confirmation before exporting and cleaning local sales. NO only closes the dialog.
     */
    public void UpdateSalesClick(View view) {
        new AlertDialog.Builder(this)
                .setMessage("This will cleanup all synchronized local sales records.\nDo you want to proceed?")
                .setTitle("Cleaning local database")
                .setIcon(R.mipmap.il_logo)
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        pb.setVisibility(View.VISIBLE);
                        // Posting to the main looper runs the export and the list refresh after
                        // this click handler has returned, on the UI thread.
                        new Handler(Looper.getMainLooper())
                                .post(new Runnable() {
                                          @Override
                                          public void run() {
                                              TSrvComm.getInstance(new WeakReference<>(SalesActivity.this))
                                                      .ExportSales(true);
                                              UpdateSalesList();
                                          }
                                      }
                                );
                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .show();
    }


    /**
     * Loads the sale into SelectedCart and builds a dialog listing its items, with a Refund button
     * offered only when the sale was not paid by card and is not yet refunded.
     */
    private void ShowSaleDetails(String SaleID) {
        AlertDialog.Builder RefundDialog = new AlertDialog.Builder(this);
        RefundDialog.setIcon(R.mipmap.il_logo);

        SelectedCart = TCart.getInstance().GetCart(SaleID);
        saleTitle = "";
        if (SelectedCart.customer!=null) {
            saleTitle = SelectedCart.customer.FirstName+ " " + SelectedCart.customer.LastName;
            // When both names are empty the title is a single space, so the tag id is appended
            // instead, giving " #" followed by the TagID.
            if (Objects.equals(saleTitle, " ")) saleTitle=saleTitle+"#"+SelectedCart.customer.TagID;
        }
        if (SelectedCart.Refunded!=0) saleTitle=saleTitle+" (REFUNDED)";
        RefundDialog.setTitle(saleTitle);
            ArrayList<HashMap<String, String>> items = new ArrayList<>();
            for (tItemInCart sale : SelectedCart.items) {
                HashMap<String, String> map = new HashMap<>();
                map.put("Pinfo", sale.Name);
                // Each line shows quantity, unit price and their product; for example, 3 at 2.5
                // reads 3x2.5=7.5 before money formatting.
                map.put("Desc", String.valueOf(sale.qty) + "x" + tMisc.FmtMoney(sale.Price) + "=" + tMisc.FmtMoney((sale.qty)*(sale.Price)));
                items.add(map);
            }
            final SimpleAdapter adapter = new SimpleAdapter(this, items, android.R.layout.simple_list_item_2,
                    new String[]{"Pinfo", "Desc"}, new int[]{android.R.id.text1, android.R.id.text2});
            RefundDialog.setAdapter(adapter, null);
        if (SelectedCart.PaymentType!=tPaymentType.TCARD && SelectedCart.Refunded==0) {
            RefundDialog.setNegativeButton("Refund", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // RefundActive stays true for an NFC refund, so resolveIntent sends
                            // the next tag read to the Refund command with SelectedCart.
                            RefundActive = true;
                            if (SelectedCart.PaymentType == tPaymentType.TNFC
                                    && SelectedCart.customer!=null) {
                                try {
                                    // Shows the amount to refund on the external reader's display
                                    // while the operator waits for the customer's tag.
                                    nfc.extReader.writeLCDWithTill("REFUND",tMisc.FmtMoney(SelectedCart.DBTotal()));
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                                View view = SalesActivity.this.findViewById(android.R.id.content);
                                Snackbar.make(view, "Place " + saleTitle + " tag to refund.", Snackbar.LENGTH_INDEFINITE)
                                        .setAction("CANCEL", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Cancelling clears the pending refund so the next
                                                // tag is read as a customer again, and restores the
                                                // reader's idle prompt.
                                                RefundActive = false;
                                                SelectedCart = null;
                                                try {
                                                    nfc.extReader.writeLCDWithTill("TAP A TAG","FOR BALANCE");
                                                } catch (Exception e) {
                                                    throw new RuntimeException(e);
                                                }
                                            }
                                        }).setActionTextColor(getResources().getColor(android.R.color.holo_red_light))
                                        .show();
                            }
                            // A cash refund needs no tag, so it completes at once, clears the
                            // refund state and refreshes the list to show the sale as refunded.
                            if (SelectedCart.PaymentType == tPaymentType.TCASH) {
                                SelectedCart.RefundSale();
                                RefundActive = false;
                                SelectedCart = null;
                                UpdateSalesList();
                           }
                        }
                    });
            }
            RefundDialog.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     // Closing without refunding clears SelectedCart and RefundActive so later tag
                     // reads are not treated as refunds.
                     SelectedCart = null;
                     RefundActive = false;
                     dialog.dismiss();
                  }
             });
            RefundDialog.show();
     }


    /**
     * Uses RefundActive, set by the refund dialog, to choose whether a tag intent refunds
     * SelectedCart or just reads the customer.
     */
    void resolveIntent(Intent intent) {
        if (RefundActive)  nfc.CheckAction(intent, NFCStuff.TNFCCMD.Refund,SelectedCart);
           else nfc.CheckAction(intent, NFCStuff.TNFCCMD.ReadCustomer);
    }

    @Override
    public void  onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        resolveIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops NFC dispatch while the screen is not in front; onResume turns it back on.
        nfc.DisableDispatch();
    }
    @Override
    protected void onResume() {
        super.onResume();
        nfc.EnableDispatch();
    }
   /**
    * Greys out rows whose Refunded value is "1". Other rows get the text colour of a new row, as a
    * reused row may have been greyed.
    */
   private class MyListAdapter extends MyActivity.MyListAdapterBase {
       /**
        * Holds the text colours of a freshly inflated row so that reused rows can be reset to
        * them.
        */
       private ColorStateList textColors;

       public MyListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context,data,resource,from,to);
        }

        @Override
         public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            ViewGroup vg = (ViewGroup) view;
            // The colours are captured only from a newly inflated row, so they are never the grey
            // set on a reused refunded row.
            if (convertView == null) textColors = ((TextView) vg.getChildAt(1)).getTextColors();
            // Reads the row map through the outer simpleAdapter field, which UpdateSalesList sets
            // to this adapter. Children 1 and 2 are the description and price views.
            if (Objects.equals(((HashMap<String,String>) simpleAdapter.getItem(position)).get("Refunded"), "1")) {
                TextView descr = (TextView) vg.getChildAt(1);
                TextView price = (TextView) vg.getChildAt(2);
                // grey out refunded sales
                descr.setTextColor(0xFFBBBBBB);
                price.setTextColor(0xFFBBBBBB);
            } else {
                ((TextView) vg.getChildAt(1)).setTextColor(textColors);
                ((TextView) vg.getChildAt(2)).setTextColor(textColors);
            }
            return view;
        }
    }
}
