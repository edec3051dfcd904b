/*
 * Screen for topping up or refunding tags: an amount field and a refund checkbox decide what a tag
 * tap does and what the external reader's LCD shows. Each change to either control rewrites the
 * display, unless clear_topup_amount set dont_write_display first. Tag intents go to
 * resolveIntent, including the ones ACSReader delivers through onNewIntent. It passes
 * nfc.CheckAction either a customer read or AddMoney with an amount. NFC dispatch is on only
 * between onResume and onPause.
 */
package au.com.lanvidex.posterminal;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

public class AddMoneyActivity extends MyActivity {

    private static String LOG_TAG = AddMoneyActivity.class.getSimpleName();
    public EditText SumToAdd;
    public double HowMuch;
    public CheckBox RefundCheckBox;
    public TextView AlertText;
    private Button AcceptViaCCBut;
    private boolean CanAcceptCreditCards;
    /**
     * Set only by clear_topup_amount to skip one display rewrite; every listener run resets it to
     * false.
     */
    private boolean dont_write_display = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_money);
        final ActionBar ab = getSupportActionBar();
        if (ab == null) {
            throw new AssertionError();
        }
        ab.setTitle("TopUp tags");

        HowMuch = 0;
        SumToAdd = (EditText) findViewById(R.id.SumToAdd);
        RefundCheckBox = (CheckBox) findViewById(R.id.RefundCheckBox);
        AlertText = (TextView) findViewById(R.id.AlertText);
        AcceptViaCCBut = (Button) findViewById(R.id.addbycreditCardBtn);

        AlertText.setVisibility(View.INVISIBLE);
        PayPalHereSDKWrapper.getInstance();
        // Card-reader state is read only here, so CanAcceptCreditCards keeps the value it had at
        // creation.
        if (PayPalHereSDKWrapper.isEMVReaderConnected())
            CanAcceptCreditCards = true;
        else {
            CanAcceptCreditCards = false;
        }

        RefundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    RefundCheckBox.setText("Refund tag (next tag balance will be set to zero!)");
                } else {
                    RefundCheckBox.setText("Refund tag");
                }
                if( !dont_write_display )
                {
                    write_display();
                }
                dont_write_display = false;

            }
        });

        SumToAdd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String temp = s.toString();
                // Text that tMisc.isInteger rejects counts as zero. For example, "25" sets HowMuch
                // to 25, and the button is enabled only if a card reader was connected at
                // creation.
                if (tMisc.isInteger(temp) != null) {
                    HowMuch = Integer.parseInt(temp);
                } else {
                    HowMuch = 0;
                }

                if (HowMuch > 0 && CanAcceptCreditCards) {
                    AcceptViaCCBut.setEnabled(true);
                } else {
                    AcceptViaCCBut.setEnabled(false);
                }
                if( !dont_write_display )
                {
                    write_display();
                }
                dont_write_display = false;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
    public void clear_topup_amount()
    {
        dont_write_display = true;
        SumToAdd.setText("");
    }
    void write_display()
    {
        // Refund takes precedence over the amount and writes only the reader LCD; the other two
        // cases also go to the till display.
        if( RefundCheckBox.isChecked() )
            nfc.extReader.writeLCD("FULL","REFUND");
        else if( HowMuch == 0. )
            nfc.extReader.writeLCDWithTill("TAP A TAG","FOR BALANCE");
        else
            nfc.extReader.writeLCDWithTill("TOP UP",tMisc.FmtMoney(HowMuch));
    }

    void resolveIntent(Intent intent) {
        Double amount = HowMuch;
        boolean refund = RefundCheckBox.isChecked();
        // With no amount and no refund, a tap reads the customer. Otherwise it adds money, and
        // -1.0 marks a refund whatever was typed, so 20 with refund checked sends -1.0.
        if( HowMuch == 0 && !refund )
            nfc.CheckAction( intent, NFCStuff.TNFCCMD.ReadCustomer, amount );
        else
        {
            if( refund )
                amount = -1.0;
            nfc.CheckAction( intent, NFCStuff.TNFCCMD.AddMoney, amount );
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        nfc.DisableDispatch();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        resolveIntent(intent);
    }


    @Override
    protected void onResume() {
        super.onResume();

        nfc.EnableDispatch();
    }

    public void acceptByCreditCardClick(View v) {
        // The button stays disabled until the next amount change enables it again.
        AcceptViaCCBut.setEnabled( false );
        PayPalHereSDKWrapper.getInstance();
    }
}
