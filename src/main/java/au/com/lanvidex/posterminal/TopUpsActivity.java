/*
 * Shows every locally stored top-up with a total, card and cash summary line. It also lets the
 * user ask the server to update top-ups and clean up synced records. UpdateListView loads all rows
 * with no limit or filter, totals them and rebinds the list. It runs on create and again after the
 * cleanup request. NFC intents are passed on to read a customer.
 */
package au.com.lanvidex.posterminal;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TopUpsActivity extends MyActivity {

    private TextView Summary;
    private ListView lv;

    public void UpdateListView() {
        // Limit 0 and both filters off load every row, synced or not.
        ArrayList<TopUp> topups= TopUps.LoadFromDB(0,false,false);
        transSummary ts=TopUps.GetTotal(topups);
        // For example, card 20 and cash 15 show a total of 35 followed by the card and cash parts,
        // each formatted by FmtMoney.
        Summary.setText("Total: "+tMisc.FmtMoney(ts.TotalByCard+ts.TotalByCash)+" (Card: "+tMisc.FmtMoney(ts.TotalByCard)+" Cash: "+tMisc.FmtMoney(ts.TotalByCash)+")");
        simpleAdapter = new MyListAdapterBase(this,
                TopUps.GetHashMap(topups), R.layout.top_ups_layout, new String[]{"description", "Amount"},
                new int[]{R.id.textViewDescription, R.id.textViewAmount});
        lv.setAdapter(simpleAdapter);
        pb.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_ups);
        ActionBar ab = getSupportActionBar();
        // A missing action bar stops here with AssertionError instead of failing later on
        // setTitle.
        if (ab == null)
            throw new AssertionError();
        ab.setTitle("Top ups");
        pb=(ProgressBar) findViewById(R.id.pb);
        pb.setVisibility(View.INVISIBLE);
        lv=(ListView)findViewById(R.id.TopUpsLV);
        Summary=(TextView)findViewById(R.id.Summary);
        UpdateListView();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // NFC tags seen while this screen is open are read with the ReadCustomer command.
        nfc.CheckAction(intent, NFCStuff.TNFCCMD.ReadCustomer);
    }

    public void UpdateTopUpsClick(View view) {
        new AlertDialog.Builder(this)
                .setMessage("This will cleanup all synchronized local topup records.\nDo you want to proceed?")
                .setTitle("Cleaning local database")
                .setIcon(R.mipmap.il_logo)
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The progress bar is made visible here, and UpdateListView hides it again
                        // after the reload.
                        pb.setVisibility(View.VISIBLE);
                        Handler handler = new Handler(Looper.getMainLooper());
                        // The server call and list reload are queued on the main looper, so they
                        // run on the UI thread after this click handler returns.
                        handler.post(new Runnable() {
                            public void run() {
                                TSrvComm srvcomm= TSrvComm.getInstance(new WeakReference<MyActivity>(TopUpsActivity.this));
                                // The list is reloaded right after this call returns.
                                srvcomm.UpdateTopUps(true);
                                UpdateListView();
                            }
                        });
                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
