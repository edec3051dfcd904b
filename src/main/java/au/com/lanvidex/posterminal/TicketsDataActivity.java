/*
 * Lists tickets that match the search text and shows a details dialog for one ticket. The ticket
 * can be picked from the list, read from a scan broadcast, or returned by a scanner activity, and
 * every path passes a barcode string to ShowTicketDetails. ShowTicketDetails loads a TTicket and
 * either reports it missing or shows an Activate button. That button sends the ticket to TSrvComm
 * for checking, but only when a network and internet are reachable. The scan receiver is
 * registered in onCreate and unregistered in finish. New intents go to the NFC helper, with
 * customer data taken from activated_ticket when it is set.
 */
package au.com.lanvidex.posterminal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class TicketsDataActivity extends MyActivity {

    ListView TicketsListView;
    EditText SearchStr;
    /**
     * Never assigned in this class; onNewIntent copies its customer and attendee fields when it is
     * non-null and otherwise writes an empty tCustomer.
     */
    public TTicket activated_ticket;
    /**
     * Replaced on every search, and the item click listener reads row maps from it, so it always
     * matches the rows currently shown.
     */
    private SimpleAdapter simpleAdapter;
    private ScanStuff barcodeScanner;

    /**
     * Builds a new adapter from TicketsData.GetHashMap on each call instead of filtering the old
     * one. It runs once with "" at start and again on every keystroke. Each row shows "name" and
     * "type" in the two-line item, and the click listener later reads "id" and "secr" from the
     * same maps.
     */
    public void UpdateTicketsList (String SearchStr) {
        simpleAdapter = new SimpleAdapter(this, TicketsData.GetHashMap(SearchStr), android.R.layout.simple_list_item_2,
                new String[]{"name", "type"}, new int[]{android.R.id.text1, android.R.id.text2});
        TicketsListView.setAdapter(simpleAdapter);
        pb.setVisibility(View.INVISIBLE);
    }

    /**
     * Takes either a scanned code as delivered or the "id:<id>,secr:<secr>" string built from a
     * list row.
     */
    private void ShowTicketDetails(String barcode)
    {
        AlertDialog.Builder TicketDetailsDialog=new AlertDialog.Builder(this);
        TicketDetailsDialog.setIcon(R.mipmap.il_logo);
        final TTicket ticket=new TTicket(barcode);
        if (ticket.notFound)
        {
            // Parses the barcode again with TPaperTicket so the message can show the ticket id
            // even though no TTicket was found.
            tMisc.ShowBeatifulMessage(this, false,"\nTicket "+new TPaperTicket(barcode).Ticket_id +" not found",15);
        }
        else
        {
            LayoutInflater li = getLayoutInflater();
            View ticketsdlg = li.inflate(R.layout.ticket_details_layout, null);
            TextView TicketType=(TextView)ticketsdlg.findViewById(R.id.TicketType);
            TextView ticketQts=(TextView)ticketsdlg.findViewById(R.id.qtyNfo);
            TicketType.setText("Type: "+ticket.TicketType);
            // For example, qty 3 with 1 activated gives "Qty (total/activated): 3/1"; the order
            // line is added only when OrderId is non-null.
            String s="Qty (total/activated): "+ticket.qty+"/"+ticket.Activated;
            if (ticket.OrderId!=null)
                s+="\nOrder ID: "+ticket.OrderId;
            ticketQts.setText(s);
            TicketDetailsDialog.setTitle(ticket.AttendeeFirstName+" "+ticket.AttendeeLastName);
            TicketDetailsDialog.setView(ticketsdlg);
            TicketDetailsDialog.setNeutralButton("Activate", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both connectivity checks must pass before the server is contacted; otherwise
                    // only the no-internet message is shown.
                    if (tMisc.isNetworkConnected(TicketsDataActivity.this) && tMisc.isInternetAvailable()) {
                        TSrvComm srvcomm=TSrvComm.getInstance(new WeakReference<>(TicketsDataActivity.this));
                        // Starts the server check and then shows progress; the return value of
                        // CheckTicket is not used here.
                        srvcomm.CheckTicket(ticket);
                        tMisc.ShowProgressBar("Checking ticket..", TicketsDataActivity.this);
                        tMisc.HideKeyboard(TicketsDataActivity.this);
                        dialog.dismiss();
                    } else {
                        tMisc.ShowBeatifulMessage(TicketsDataActivity.this, false,
                                "\nNo internet connection\n cannot check ticket",15);
                    }
                }
            });
            TicketDetailsDialog.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dlg = TicketDetailsDialog.create();
            dlg.show();
            // AlertDialog builds its buttons when shown, so getButton has to come after
            // dlg.show().
            final Button button = dlg.getButton(AlertDialog.BUTTON_NEUTRAL);
            // Activation is blocked once every ticket is used; for example, qty 2 and Activated 2
            // disables the button.
            if (ticket.Activated>=ticket.qty)
                button.setEnabled(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tickets_data);
        // Any Throwable from creating ScanStuff leaves barcodeScanner null, and the scan receiver
        // then ignores broadcasts.
        try {
            barcodeScanner = new ScanStuff(0);
        } catch (Throwable e)
        {
            barcodeScanner = null;
        }
        TicketsListView=(ListView) findViewById(R.id.TicketsListView);
        TicketsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Rebuilds a barcode from the row, so that id 42 and secr abc give
                // "id:42,secr:abc" and list picks take the same details path as scans.
                HashMap<String, String> hm=(HashMap<String, String>) simpleAdapter.getItem(position);
                String Barcode="id:"+hm.get("id")+",secr:"+hm.get("secr");
                ShowTicketDetails(Barcode);
            }
        });
        pb=(ProgressBar) findViewById(R.id.pb);
        SearchStr=(EditText) findViewById(R.id.SearchString);
        SearchStr.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs on both focus gain and focus loss, because hasFocus is not checked, and
                // sets the list weight to 0.5 each time.
                LinearLayout.LayoutParams par = (LinearLayout.LayoutParams) TicketsListView.getLayoutParams();
                par.weight = 0.5f;
            }
        });

        SearchStr.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change to the search text rebuilds the whole list.
                UpdateTicketsList(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        UpdateTicketsList("");
        if (barcodeScanner != null) {
            // The scanner is stopped straight after the initial list fill.
            barcodeScanner.stopScan();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ScanStuff.SCAN_ACTION);
        // Paired with the unregisterReceiver call in finish, so registration lasts until finish
        // runs.
        registerReceiver(mScanReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void finish() {
        super.finish();
        unregisterReceiver(mScanReceiver);
    }

    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With no scanner, broadcasts are dropped and no dialog opens.
            if (barcodeScanner != null) {
                String barcode = barcodeScanner.GetBarCode(intent);
                ShowTicketDetails(barcode);
            }
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Volume key presses are consumed on key-down to start the scanner; key-up events and all
        // other keys go to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_VOLUME_UP:
                    StartBarcodeScanner();
                    return true;
            }
            return super.dispatchKeyEvent(event);
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    public void ScanBarcodeClick(View view) {
        StartBarcodeScanner();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0 with RESULT_OK is handled, and the "SCAN_RESULT" extra is taken as
        // the barcode.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                ShowTicketDetails(data.getStringExtra("SCAN_RESULT"));
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Starts from an empty tCustomer and fills its id, email and names from activated_ticket
        // only when that ticket is set.
        tCustomer customer = new tCustomer();
        if (activated_ticket != null) {
            customer.CustomerID = activated_ticket.CustomerID;
            customer.EMail = activated_ticket.CustomerEmail;
            customer.FirstName = activated_ticket.AttendeeFirstName;
            customer.LastName = activated_ticket.AttendeeLastName;
        }
        // The customer object is passed to the NFC helper with the WriteCustomerData command and
        // the flag true.
        nfc.CheckAction(intent, NFCStuff.TNFCCMD.WriteCustomerData, customer, true);
    }
}
