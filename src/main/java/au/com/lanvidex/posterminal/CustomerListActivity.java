/*
 * Lists saved customers by binding the rows from tCustomer.AllCustomersHashMap to
 * customers_layout. The name and lastbalance keys fill the name and last-known-balance text views.
 * The inherited progress bar pb is hidden once the adapter is set. NFC intents that arrive while
 * this screen is open are handled as ReadCustomer commands.
 */
package au.com.lanvidex.posterminal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

public class CustomerListActivity extends MyActivity {
    private ListView customerList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_list);
        getSupportActionBar().setTitle("Saved customers list");
        pb = (ProgressBar) findViewById(R.id.pb);
        // Get ListView object from xml
        customerList = (ListView) findViewById(R.id.CustomerListView);
        UpdateItemsList();
    }

    public void UpdateItemsList(){
        SimpleAdapter adapter = new SimpleAdapter(this,  tCustomer.AllCustomersHashMap(), R.layout.customers_layout,
                new String[]{"name", "lastbalance"}, new int[]{R.id.textViewName, R.id.textViewLastKnownBalance});
        customerList.setAdapter(adapter);
        pb.setVisibility(View.INVISIBLE);
    }

    /**
     * Only calls tCustomer.unSyncAll. The list shown here is rebuilt only by UpdateItemsList.
     */
    public void UpdateCustomersClick(View view){
        tCustomer.unSyncAll();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        nfc.CheckAction(intent, NFCStuff.TNFCCMD.ReadCustomer);
    }
}
