/*
 * Creates, reads and wipes customer NFC tags. Text watchers copy every form edit live into one
 * tCustomer object. The form can also be filled from a barcode scan, from picking a ticket
 * holder's name in the first-name autocomplete, or through UpdateUI. When a tag is presented,
 * onNewIntent picks the NFC command from two checkboxes that exclude each other: write this
 * customer, wipe the tag, or read an existing customer into the same object. onResume enables NFC
 * dispatch and registers the scan receiver, and onPause undoes both.
 */
package au.com.lanvidex.posterminal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EditTagActivity extends MyActivity {
    public CheckBox WriteTag;
    private AutoCompleteTextView FirstName;
    private EditText  LastName, Phone, DOB;
    EditText MoneyToAdd;
    private TextView AlertText, BalanceText;
    public TextView AlertText2;
    public CheckBox WipeTagChkBox;
    /**
     * Null when ScanStuff could not be created. The receiver and onPause both check for this.
     */
    private ScanStuff barcodeScanner;
    /**
     * The one object the form edits. It is created in onCreate, can be replaced by UpdateUI, and
     * is passed to the NFC read and write commands.
     */
    private tCustomer customer;

    /**
     * The last ticket decoded from a scan. Its barcode is copied into TicketNr on every later tag
     * write until another ticket scan replaces it.
     */
    public TTicket CurrentTicket;

    /**
     * Because of the text watchers, this also sets the customer's first name, last name and phone
     * to empty strings. MoneyToAdd has no watcher, and the DOB on the customer changes only if
     * tMisc.GetDate returns a date for empty text.
     */
    public void ClearTextBoxes(){
        FirstName.setText("");
        LastName.setText("");
        Phone.setText("");
        DOB.setText("");
        MoneyToAdd.setText("");
    }

    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (barcodeScanner != null) {
                // Quote the phone value so the scanned text can be parsed as JSON
                String s = barcodeScanner.GetBarCode(intent)
                        .replace("p:", "p:\"")
                        .replace(",em:", "\",em:");
                // Example: fn:A,ln:B,p:0412,em:x becomes {fn:A,ln:B,p:"0412",em:x}. The org.json
                // parser accepts unquoted keys and simple unquoted values, and quoting the phone
                // keeps it a string rather than a number. Text that fails to parse falls through
                // to the ticket lookup below.
                try {
                    JSONObject js = new JSONObject("{" + s + "}");
                    if (js.has("fn")) FirstName.setText(js.getString("fn"));
                    if (js.has("ln")) LastName.setText(js.getString("ln"));
                    if (js.has("p")) Phone.setText(js.getString("p"));
                    if (js.has("a")) DOB.setText(js.getString("a"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The raw scanned text is treated as a ticket barcode. Fields are filled only
                    // when the ticket is found. The online check runs only when both the network
                    // and internet checks pass; otherwise a message shows the ticket type.
                    try {
                        CurrentTicket = new TTicket(s);
                        if (!CurrentTicket.notFound) {
                            FirstName.setText(CurrentTicket.AttendeeFirstName);
                            LastName.setText(CurrentTicket.AttendeeLastName);
                            Phone.setText(CurrentTicket.CustomerMobile);
                            // AttendeeDOB is parsed with tMisc.GetDate and printed back with
                            // tMisc.DateToStr, the same pair this screen uses for the DOB field.
                            DOB.setText(tMisc.DateToStr(tMisc.GetDate(CurrentTicket.AttendeeDOB)));
                            if (tMisc.isNetworkConnected(EditTagActivity.this) && tMisc.isInternetAvailable())
                                TSrvComm.getInstance(new WeakReference<>(EditTagActivity.this)).CheckTicket(CurrentTicket);
                            else
                                tMisc.ShowBeatifulMessage(EditTagActivity.this, false, "Ticket type: " + CurrentTicket.TicketType + "\nNo internet connection\n cannot check ticket", 15);
                        }
                        else
                            tMisc.ShowBeatifulMessage(EditTagActivity.this, false, "Ticket: " + s + "\nNot found in DB", 5);
                    } catch (Exception exception){
                        // Any failure in the ticket path is only logged, and the form keeps
                        // whatever was already filled.
                        exception.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * With both c and the current customer null, nothing changes. While the fields are set, the
     * text watchers still point at the previous customer and write c's values into it. Only the
     * last line switches the edited object to c.
     */
    public void UpdateUI(tCustomer c){
        if (c==null) c = customer;
        if (c != null){
            BalanceText.setText("Current balance: " + tMisc.FmtMoney(c.Balance));
            FirstName.setText(c.FirstName);
            LastName.setText(c.LastName);
            Phone.setText(c.PhoneNr);
            DOB.setText(tMisc.DateToStr(c.GetDOB()));
            MoneyToAdd.setText("");
            this.customer = c;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_tag);
        ActionBar ab = getSupportActionBar();

        // The scanner is optional. If building it throws anything at all, scanning is turned off
        // for this screen.
        try {
            barcodeScanner = new ScanStuff(0);
        } catch (Throwable ignored) {
            barcodeScanner = null;
        }
        ab.setTitle("Customer tags");
        WriteTag = (CheckBox) findViewById(R.id.ReadWriteTag);
        FirstName = (AutoCompleteTextView) findViewById(R.id.FirstNameText);
        LastName = (EditText) findViewById(R.id.LastNameText);
        Phone = (EditText) findViewById(R.id.PhoneText);
        // An empty search string gives all tickets. Names are built in the same order as
        // AllTickets, so an index into names is also an index into AllTickets.
        final ArrayList<HashMap<String, String>> AllTickets = TicketsData.GetHashMap("");
        final String[] names = new String[AllTickets.size()];
        for (int i=0; i<AllTickets.size();i++) {
            names[i] = AllTickets.get(i).get("first_name") + " " + AllTickets.get(i).get("last_name");
        }

        ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,names);
        FirstName.setAdapter(adapter);
        FirstName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String s = adapter.getItem(position);
                // The adapter holds the names array, so the chosen item always has a match. With
                // duplicate names, the first ticket with that name wins.
                int index = -1;
                for(int i = 0; i < names.length; i++){
                    if (names[i].equals(s)) {
                        index = i;
                        break;
                    }
                }

                // customer is assigned later in onCreate, before any item can be clicked. The
                // setText calls below pass the same values through the text watchers again.
                customer.FirstName = AllTickets.get(index).get("first_name");
                customer.LastName = AllTickets.get(index).get("last_name");
                customer.PhoneNr = AllTickets.get(index).get("phone");

                FirstName.setText(customer.FirstName);
                LastName.setText(customer.LastName);
                Phone.setText(customer.PhoneNr);

            }
        });
        DOB = (EditText) findViewById(R.id.DOBText);
        MoneyToAdd = (EditText) findViewById(R.id.AddDeductText);
        AlertText = (TextView) findViewById(R.id.AlertMsg);
        AlertText2 = (TextView) findViewById(R.id.AlertText);
        BalanceText = (TextView) findViewById(R.id.BalanceTxt);
        WipeTagChkBox = (CheckBox) findViewById(R.id.WipeTagChkBox);
        AlertText2.setVisibility(View.INVISIBLE);
        // With no logged-in employee, or one whose can_wipe_tags is not 1, wiping stays disabled.
        WipeTagChkBox.setEnabled( POSApplication.logged_in_employee != null ? POSApplication.logged_in_employee.can_wipe_tags == 1 : false);
        // MoneyToAdd is hidden when the account's CanAddMoney is 0. A hidden field's text is still
        // read on write.
        if (UserData.getInstance().CanAddMoney == 0) MoneyToAdd.setVisibility(View.INVISIBLE);
        else MoneyToAdd.setVisibility(View.VISIBLE);
        customer = new tCustomer();

        // Checking this box unchecks WriteTag. WriteTag's own listener then clears AlertText
        // before this listener sets the erase message, so the message shown always matches the box
        // that is checked.
        WipeTagChkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b){
                    WriteTag.setChecked(false);
                    AlertText.setText("Next tag will be erased");
                } else AlertText.setText("");
            }
        });

        WriteTag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                if (isChecked){
                    WipeTagChkBox.setChecked(false);
                    String alertText = "Tag will be overritten!";
                    // The preloaded-balance note is added only when PreloadedBalance is above
                    // zero.
                    if (UserData.getInstance().PreloadedBalance > 0.0) alertText +=
                            " (" + tMisc.FmtMoney(UserData.getInstance().PreloadedBalance) + " preloaded balance)";
                    AlertText.setText(alertText);
                }
                else AlertText.setText("");
            }
        });

        // Each watcher copies its field into whichever object customer points to at that moment.
        FirstName.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                customer.FirstName = s.toString();
            }
        });

        LastName.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count){
                customer.LastName = s.toString();
            }
        });

        Phone.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count){
                customer.PhoneNr = s.toString();
            }
        });

        DOB.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count){
                // The DOB is stored only when the text parses. Partial or invalid input leaves the
                // previous date on the customer.
                Date dt = tMisc.GetDate(s.toString());
                if (dt != null)  customer.setDOB(dt);
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Enter hides the soft keyboard and is consumed. Other keys go to the default handling.
        if(keyCode == KeyEvent.KEYCODE_ENTER){
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause(){
        super.onPause();
        if (barcodeScanner!=null)
            barcodeScanner.stopScan();
        nfc.DisableDispatch();
        // This pairs with registerReceiver in onResume. Android throws IllegalArgumentException
        // when unregistering a receiver that is not registered.
        unregisterReceiver(mScanReceiver);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (WriteTag.isChecked()){
            // Writing needs customer.Valid(); otherwise only a toast is shown and the tag is left
            // untouched.
            if (customer.Valid()) {
                if (CurrentTicket != null)
                    customer.TicketNr = CurrentTicket.Barcode;
                String moneyText = MoneyToAdd.getText().toString();
                // The amount is used only when tMisc.isInteger returns non-null, and it is then
                // parsed as a whole number; otherwise AddToBalance is 0. Balance is set to 0
                // before every write.
                if (tMisc.isInteger(moneyText) != null) customer.AddToBalance = Integer.parseInt(moneyText);
                else customer.AddToBalance = 0d;
                customer.Balance = 0d;
                nfc.CheckAction(intent, NFCStuff.TNFCCMD.WriteCustomerData, customer,false);
            } else Toast.makeText(this,"Please enter at least first name", Toast.LENGTH_LONG).show();
        } else if (WipeTagChkBox.isChecked())
            nfc.CheckAction(intent, NFCStuff.TNFCCMD.WipeTag);
        else //Read existing customer
            nfc.CheckAction(intent, NFCStuff.TNFCCMD.ReadCustomer, customer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume to match the teardown in onPause.
        nfc.EnableDispatch();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ScanStuff.SCAN_ACTION);
        registerReceiver(mScanReceiver, filter);
    }
}
