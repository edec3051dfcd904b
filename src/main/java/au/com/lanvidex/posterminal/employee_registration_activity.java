/*
 * Lists employees in a searchable view and lets the operator sign one in or out. Every change to
 * the search text rebuilds the adapter from Employees.GetHashMap. A tap reads the row's "id" back
 * from the current adapter, looks the employee up and opens a dialog whose buttons send a sign-in
 * or sign-out request through TSrvComm. ab and pb are inherited from MyActivity.
 */
package au.com.lanvidex.posterminal;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class employee_registration_activity extends MyActivity
{
    ListView EmployeesListView;
    EditText SearchStr;
    private SimpleAdapter simpleAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employee_registration_activity);
        ab = getSupportActionBar();
        ab.setTitle("Employees registration");
        EmployeesListView = (ListView) findViewById(R.id.EmployeesListView);
        SearchStr = (EditText) findViewById(R.id.SearchEmployeeString);
        pb = (ProgressBar) findViewById(R.id.pb);
        EmployeesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id comes from the adapter's row map rather than from the view, so the
                // position refers to the list most recently built by UpdateEmployeeList.
                int empl_id = Integer.valueOf(((HashMap<String, String>) simpleAdapter.getItem(position)).get("id"));
                ShowEmployeeDetails(Employees.getById(empl_id));
            }
        });

        SearchStr.addTextChangedListener(new TextWatcher() {
                                             @Override
                                             public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                             }

                                             @Override
                                             public void onTextChanged(CharSequence s, int start, int before, int count) {

                                                 // Each keystroke replaces the whole adapter, so the
                                                 // list follows the full search text after every
                                                 // character.
                                                 UpdateEmployeeList(s.toString());
                                             }

                                             @Override
                                             public void afterTextChanged(Editable s) {

                                             }
                                         }
        );
        UpdateEmployeeList("");

    }
    private void SignInOut(boolean SignIn,tEmployee employee){
        // Both a connected network and reachable internet are required; otherwise only a message
        // is shown and no request is sent.
        if(tMisc.isNetworkConnected(this) && tMisc.isInternetAvailable()) {
            if (SignIn) TSrvComm.getInstance(new WeakReference<MyActivity>(this)).SignInEmployee(employee);
            else TSrvComm.getInstance(new WeakReference<MyActivity>(this)).SignOutEmployee(employee);
            // The request is issued before the progress bar appears; within this class, pb is
            // hidden only by UpdateEmployeeList.
            tMisc.ShowProgressBar("Checking employee..",this);
            tMisc.HideKeyboard(this);
        }
        else
            tMisc.ShowBeatifulMessage(this,false,"\nNo internet connection\n cannot check employee",15);
    }
    private void ShowEmployeeDetails(final tEmployee employee){
        AlertDialog EmployeeSignInOutDialog = new AlertDialog.Builder(this).create();
        EmployeeSignInOutDialog.setIcon(R.mipmap.il_logo);
        EmployeeSignInOutDialog.setTitle("Employee sign in/out");
        EmployeeSignInOutDialog.setMessage("Employee "+employee.FirstName+" "+employee.LastName);
        EmployeeSignInOutDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // The negative button carries "Sign in" and the positive one "Sign out"; the SignInOut
        // flag follows the label, not the button role.
        EmployeeSignInOutDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Sign in", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SignInOut(true,employee);
                dialog.dismiss();
            }
        });
        EmployeeSignInOutDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Sign out", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SignInOut(false,employee);
                dialog.dismiss();
            }
        });
        EmployeeSignInOutDialog.show();

    }
    /**
     * Builds a new adapter that maps each row's "id" and "name" entries to the R.id.id and
     * R.id.textViewName views. It replaces the field read by the click listener and hides the
     * progress bar.
     */
    public void UpdateEmployeeList(String SearchStr)
    {
        simpleAdapter =new SimpleAdapter(
                this,
                Employees.GetHashMap(SearchStr),
                R.layout.employees_list_layout,
                new String[] {"id","name"},
                new int[] {R.id.id,R.id.textViewName}
                );
        EmployeesListView.setAdapter(simpleAdapter);
        pb.setVisibility(View.INVISIBLE);
    }
}
