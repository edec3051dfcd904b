/*
 * Lists every product in a grid and lets the user refresh the list from the server or open a
 * product's picture. The list comes from TProducts as one string map per row; the click handlers
 * locate their row map through the clicked view's parent layout. The progress bar is shown before
 * a server refresh and hidden whenever the list is rebuilt.
 */
package au.com.lanvidex.posterminal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ItemsActivity extends MyActivity {
    GridView products;
    SimpleAdapter adapter;

    /**
     * Builds a fresh adapter from all products (category ALL_PRODUCTS, first argument null) on
     * each call. Only the "name" key reaches a view, since one target id is given. The progress
     * bar is hidden at the end.
     */
    public void UpdateItemsList(){
        adapter=new SimpleAdapter(this,
                TProducts.getInstance().GetProductsHashMap(null,tCategory.ALL_PRODUCTS),
                R.layout.items_layout1,new String[]{"name","price"},
                new int[]{R.id.textViewName});
        products.setAdapter(adapter);
        pb.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_items);
        getSupportActionBar().setTitle("Items list");
        products= (GridView) findViewById(R.id.itemsView);
        // pb must be found before UpdateItemsList runs, because that method hides it.
        pb= (ProgressBar) findViewById(R.id.pb);
        UpdateItemsList();
    }

    /**
     * Expects the clicked view's direct parent to be the row's LinearLayout; the grid position of
     * that row selects the adapter's map.
     */
    private HashMap<String,String> curItm(View view){
        LinearLayout lL= (LinearLayout) view.getParent();
        int pos= products.getPositionForView(lL);
        @SuppressWarnings("unchecked")
        HashMap<String,String> i= (HashMap<String, String>) adapter.getItem(pos);
        return i;
    }

    public void UpdateItemsClick(View view) {
        pb.setVisibility(View.VISIBLE);
        // The list is rebuilt right after GetItems returns.
        TSrvComm.getInstance(new WeakReference<>(this)).GetItems();
        UpdateItemsList();
    }

    public void itemNameClick(View view) {
        HashMap<String,String> i=curItm(view);
        // Integer.parseInt throws NumberFormatException if "prodqty" is absent or not a whole
        // number.
        int q=Integer.parseInt(i.get("prodqty"));
        tProduct p=new tProduct(i.get("id"));
        // The dialog opens only when a product was found for the row's "id".
        if (p.productid!=null) {
            AlertDialog.Builder alertadd = new AlertDialog.Builder(this);
            LayoutInflater factory = LayoutInflater.from(this);
            final View dlgview = factory.inflate(R.layout.test, null);
            ImageView img = ((ImageView) dlgview.findViewById(R.id.dialog_imageview));
            img.setImageBitmap(p.picture);
            alertadd.setView(dlgview);
            // The button does nothing itself; clicking it just closes the dialog.
            alertadd.setNeutralButton("Here!", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int sumthin) {
                }
            });
            alertadd.show();
        }
    }

    public void plusClick(View view) {
    }

    public void minusClick(View view) {
    }
}
