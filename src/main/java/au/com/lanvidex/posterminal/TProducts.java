/*
 * Keeps an in-memory list of products loaded from the Items table and serves category filtering
 * and list-adapter rows from it. Single-row lookups by barcode, key code or name query the table
 * each time instead. SaveItemsToDB replaces the whole table from a server JSON array and then
 * reloads the list and the categories. Any other table change, such as a price update, is
 * invisible to GetAllProducts until LoadAllProducts runs again. The row named Photo is held in its
 * own field rather than in the list.
 */
package au.com.lanvidex.posterminal;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TProducts {
    private static final String TAG = "TProducts";
    /**
     * Shared instance; getInstance creates it on the first call without any locking.
     */
    private static TProducts products = null;
    /**
     * Set by LoadAllProducts to the row named Photo, which never enters _products. It stays null
     * until a load finds such a row.
     */
    public tProduct Photo;
    /**
     * Cached rows ordered by key code and swapped whole by LoadAllProducts. GetAllProducts returns
     * this same list object for the all-products filter.
     */
    private ArrayList<tProduct> _products = new ArrayList<>();

    /* Singleton*/
    public static TProducts getInstance() {
        if (products == null)
            products = new TProducts();
        return products;
    }

    /**
     * Returns the first Items row with a matching Barcode, or null when none matches. The cursor
     * is closed on both paths.
     */
    tProduct GetProductByBarcode(String barcode) {
        tProduct itm = null;
        Cursor c = TDataBase.db.rawQuery("Select * from Items where Barcode=?", new String[]{barcode});
        if (c.getCount() > 0) {
            c.moveToFirst();
            itm = new tProduct();
            itm.load_from_cursor(c);
        }
        c.close();
        return itm;
    }

    tProduct GetProductByKeyCode(int keycode) {
        tProduct itm = null;
        Cursor c = TDataBase.db.rawQuery("Select * from Items where keycode=" + String.valueOf(keycode), null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            itm = new tProduct();
            itm.load_from_cursor(c);
        }
        c.close();
        return itm;
    }

    tProduct GetProductByName(String name) {
        tProduct itm = null;
        // String.valueOf turns a null name into the text "null", so the query then looks for a
        // product with that literal name.
        Cursor c = TDataBase.db.rawQuery("Select * from Items where Name=?", new String[]{String.valueOf(name)});
        if (c.getCount() > 0) {
            c.moveToFirst();
            itm = new tProduct();
            itm.load_from_cursor(c);
        }
        c.close();
        return itm;
    }

    /**
     * Builds category tab rows: Favorites first, then each named category, then Uncategorized
     * last. Each row has a Code and a name key.
     */
    ArrayList<HashMap<String, Object>> GetCategoriesHashMap() {
        ArrayList<HashMap<String, Object>> res = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> map;

        map = new HashMap<String, Object>();
        map.put("Code", tCategory.FAVORITES);
        map.put("name", "Favorites");
        res.add(map);

        for (tCategory category : tCategory.GetAllCategories()) {
            // Categories with a null name are dropped along with the one named Hidden.
            if (category.Name != null && !category.Name.equals("Hidden")) {
                map = new HashMap<String, Object>();
                map.put("Code", category.Code);
                map.put("name", category.Name);
                res.add(map);
            }
        }

        map = new HashMap<String, Object>();
        map.put("Code", tCategory.NO_CATEGORY);
        map.put("name", "Uncategorized");
        res.add(map);
        return res;
    }

    /**
     * Builds one row of display strings per product in the chosen category. prodqty is the
     * quantity of that product already in the cart, or 0 when no cart is given.
     */
    ArrayList<HashMap<String, Object>> GetProductsHashMap(TCart cart, Integer categoryId) {
        ArrayList<HashMap<String, Object>> res = new ArrayList<HashMap<String, Object>>();

        // categoryId is unboxed here, so it must not be null.
        for (tProduct p : GetAllProducts(categoryId)) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("name", p.Name);
            map.put("price", tMisc.FmtMoney(p.Price));
            map.put("id"   , String.valueOf(p.productid));
            map.put("barcode"   , p.Barcode);
            map.put("keycode"   , String.valueOf(p.keycode));
            map.put("picture"   , p.picture);
            int AlreadyHave = 0;
            if (cart != null)
                for (tItemInCart item : cart.items) {
                    // If the cart holds several lines for one product, the last line's qty is used
                    // rather than the sum.
                    if (Objects.equals(item.productid, p.productid)) {
                        AlreadyHave = item.qty;
                    }
                }
            map.put("prodqty"   , String.valueOf(AlreadyHave));
            res.add(map);
        }
        return res;
    }

    /**
     * Writes the image bytes for one item id, then reloads the cache so in-memory products carry
     * the new picture.
     */
    public static void UpdatePicture (String ItemId, byte[] pict){
        String sql = "Update Items Set Image=? where id=?";
        SQLiteStatement insertStmt = TDataBase.db.compileStatement(sql);
        insertStmt.clearBindings();
        insertStmt.bindBlob(1, pict);
        insertStmt.bindString(2, ItemId);
        insertStmt.execute();
        insertStmt.close();
        getInstance().LoadAllProducts();
    }

    public static String product_img_to_update () {
        // Returns the id of one item whose Image is the one-byte blob x'00', or null when none is
        // left. UpdatePicture overwrites that blob, so repeated calls step through such items.
        Cursor c = TDataBase.db.rawQuery("Select id from Items where Image = x'00' limit 1", null);
        String result = null;
        if (c.getCount() > 0) {
            c.moveToFirst();
            result = c.getString(0);
        }
        c.close();
        return  result;
    }

    /**
     * Changes only the table; cached products keep the old price until the next LoadAllProducts.
     */
    public static void update_product_price(String prodcut_id, double price){
        String sql = "Update Items Set Price=? where id=?";
        SQLiteStatement insertStmt = TDataBase.db.compileStatement(sql);
        insertStmt.clearBindings();
        insertStmt.bindDouble(1, price);
        insertStmt.bindString(2, prodcut_id);
        insertStmt.execute();
        insertStmt.close();
    }

    /**
     * ALL_PRODUCTS returns the cache itself and FAVORITES keeps products with
     * display_on_main_screen set to 1. NO_CATEGORY keeps products with no category. Any other
     * value keeps products whose category Code equals it.
     */
    ArrayList<tProduct> GetAllProducts(int CategoryId) {
        if (CategoryId == tCategory.ALL_PRODUCTS)
            return _products;
        ArrayList<tProduct> res = new ArrayList<tProduct>();
        for (tProduct product : _products) {
            if (CategoryId == tCategory.FAVORITES) { // display on main screen
                if (product.display_on_main_screen == 1)
                    res.add(product);
            } else if (product.category != null) {
                if (product.category.Code == CategoryId)
                    res.add(product);
            } else if (CategoryId == tCategory.NO_CATEGORY)
                res.add(product);
        }
        return res;
    }

    void LoadAllProducts() {
        // The field is assigned only after the new list is filled, so the old cache stays in place
        // while rows are read.
        ArrayList<tProduct> res = new ArrayList<>();
        Cursor c = TDataBase.db.rawQuery("Select * from Items order by keycode ASC", null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            do {
                tProduct p = new tProduct();
                p.load_from_cursor(c);
                // Each row's Name must be non-null here. If several rows are named Photo, the last
                // one read wins.
                if (!p.Name.equals("Photo"))
                    res.add(p);
                else
                    Photo=p;
            } while (c.moveToNext());
        }
        c.close();
        _products = res;
    }


    void DeleteItems() {
        TDataBase.db.execSQL("delete from Items");
    }

    /**
     * Deletes every Items row and inserts one per array entry. A missing or mistyped key raises a
     * JSONException that is only logged. That leaves the rows inserted so far and skips both
     * reloads.
     */
    void SaveItemsToDB(JSONArray items) {
        try {
            // The delete runs before any parsing, so an empty array leaves the table empty.
            DeleteItems();
            JSONObject item;
            for (int i = 0; i < items.length(); i++) {
                item = items.getJSONObject(i);
                String s = "Insert into Items (id, Code, Name, Price, Qty, Barcode, keycode, display_on_main_screen, CategoryID) values (?,?,?,?,?,?,?,?,?)";
                SQLiteStatement insertStmt = TDataBase.db.compileStatement(s);
                insertStmt.bindString(1, item.getString("Ref"));
                insertStmt.bindLong(2, item.getInt("Code"));
                insertStmt.bindString(3, item.getString("name"));
                insertStmt.bindDouble(4, item.getDouble("price"));
                insertStmt.bindLong(5, item.getInt("qty"));
                insertStmt.bindString(6, item.getString("barcode"));
                insertStmt.bindLong(7, item.getInt("keycode"));
                insertStmt.bindLong(8, item.getInt("display_on_main_screen"));
                // isNull is true for a missing key as well as a JSON null; both store SQL NULL.
                if (item.isNull("CategoryId"))
                    insertStmt.bindNull(9);
                else
                    insertStmt.bindString(9, item.getString("CategoryId"));
                insertStmt.execute();
                insertStmt.close();
            }
            // Reloading after all the inserts lets the cache reflect the complete new table.
            LoadAllProducts();
            tCategory.LoadAllCategories();
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

}
