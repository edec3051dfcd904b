/*
 * Logs a cashier in by tag UID and PIN, either typed in or taken from an NFC tag. Tag intents go
 * to the shared nfc helper with the TagID command. uid_entered fills in the UID and presses the
 * login button itself, skipping the PIN for a known employee. A successful login stores the
 * employee's tag UID in preferences, sets POSApplication.logged_in_employee, and replaces this
 * screen with the activity chosen by setMainact_.
 */
package au.com.lanvidex.posterminal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.activity.EdgeToEdge;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class CashierLogin extends MyActivity {
    EditText tag_uid_txt, pin_txt;
    Button login_btn;
    /**
     * Set by uid_entered just before it triggers the login click. It lets a recognised tag log in
     * without a PIN for that one click.
     */
    private boolean skip_pin = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_cashier_login);
        // With edge-to-edge enabled, the root view is padded by the system bar insets so the form
        // is not drawn under them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        tag_uid_txt = findViewById(R.id.cashierUID);
        login_btn = findViewById(R.id.login_btn);

        pin_txt = findViewById(R.id.cashier_pin_code);
        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tagUID = tag_uid_txt.getText().toString();
                String pin_code = pin_txt.getText().toString();
                if (!tagUID.isEmpty()) {
                    tEmployee emp = Employees.getByTAG_UID(tagUID);
                    // The login steps are wrapped in a MyRunnable that carries the employee, so
                    // show_cashier_dialog can run them later. Finishing before starting mainact_
                    // keeps the login screen out of the back stack.
                    MyRunnable emp_login_click = new MyRunnable(emp) {
                        @Override
                        public void run() {
                            //logged in employee
                            tEmployee emp = (tEmployee) obj;
                            tMisc.savePreference(String.class, "logged_in_employee", emp.tagUID);
                            POSApplication.logged_in_employee = emp;
                            setMainact_();
                            finish();
                            startActivity(new Intent(CashierLogin.this, mainact_));
                        }
                    };

                    if (emp != null) {
                        // The PIN comparison ignores case. With skip_pin set, any PIN text is
                        // accepted, including an empty one.
                        if (emp.PIN.equalsIgnoreCase(pin_code) || skip_pin)
                            tMisc.show_cashier_dialog(emp, CashierLogin.this, emp_login_click);
                        else tMisc.ShowBeatifulMessage(CashierLogin.this, false, "Incorrect PIN code", 5);
                    } else tMisc.ShowBeatifulMessage(CashierLogin.this, false, "Employee not found", 5);
                }
                // Cleared on every click, even when the UID box is empty, so a later manual click
                // needs the PIN again.
                skip_pin = false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        nfc.default_displays();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        nfc.CheckAction(intent, NFCStuff.TNFCCMD.TagID);
    }

    /**
     * Shows the tag and the employee's last name, or NOT FOUND, on the external reader's LCD. For
     * a known employee it then sets skip_pin and clicks login, and the click handler looks the
     * employee up again by the same UID.
     */
    public void uid_entered(String tag_uid) {
        tag_uid_txt.setText(tag_uid);
        tEmployee emp = Employees.getByTAG_UID(tag_uid);
        try {
            if (emp != null) {
                nfc.extReader.writeLCDWithTill(tag_uid, emp.LastName);
                skip_pin = true;
                login_btn.callOnClick();
            } else {
                nfc.extReader.writeLCDWithTill(tag_uid, "NOT FOUND");
            }
        } catch (Exception e){
            // A failure while writing to the reader, or anywhere in the login that callOnClick
            // runs, is rethrown unchecked.
            throw new RuntimeException(e);
        }

    }
}
