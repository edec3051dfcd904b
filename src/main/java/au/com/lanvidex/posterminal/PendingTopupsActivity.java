/*
 * Lists pending top-ups in a ListView, filtered by the text typed into a search field. Each text
 * change builds a new adapter over the results of ServerTopUps.GetPendingTopUps.
 */
package au.com.lanvidex.posterminal;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

public class PendingTopupsActivity extends MyActivity {


    private ListView topUpsListView;
    private EditText SearchStr;

    /**
     * The keys map to view ids by position (for example, "TopupAmount" goes to R.id.TopupAmount),
     * so each returned row must use these key names.
     */
    private void updateTable(String SearchStr) {
        SimpleAdapter adapter = new SimpleAdapter(
                this, ServerTopUps.GetPendingTopUps(SearchStr), R.layout.pendingtopups_listview_layout, new String[]{"id", "TopupAmount", "UID", "CustID", "Status"}, new int[]{R.id.id, R.id.TopupAmount, R.id.UID, R.id.Cust_ID, R.id.Status});

        topUpsListView.setAdapter(adapter);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_pendingtopups);

        topUpsListView = (ListView) findViewById(R.id.dbView);

        SearchStr=(EditText)findViewById(R.id.UIDSearchString);
        SearchStr.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke, querying and replacing the adapter each time.
                updateTable(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Fills the list once, with an empty search string, before any text is typed.
        updateTable("");



    }

}
