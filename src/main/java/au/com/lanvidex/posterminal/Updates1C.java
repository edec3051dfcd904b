/*
 * The constructor parses a JSON array of update records from the server and applies each one to
 * local data. Records can be categories (product folders), products, price changes, employees, or
 * deletions of products and categories. Records without "Kind" carry the sent and received
 * counters, which are read only while updates_valid is true. A failed product deletion calls
 * invalidate_updates, which resets both counters to -1 and stops further counter reads. When any
 * record changes data, the weakly held activity is refreshed on the main thread. A malformed array
 * or record throws a RuntimeException that wraps the JSONException.
 */
package au.com.lanvidex.posterminal;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Updates1C
{
    /**
     * Both counters stay -1 when no counter record arrives, and they return to -1 after
     * invalidate_updates.
     */
    public int received_no = -1;
    public int sent_no = -1;

    /**
     * Once false, any counter records later in the array are ignored.
     */
    public boolean updates_valid=true;
    /**
     * Held weakly, so the activity can be collected; get() may return null and is checked before
     * use.
     */
    private WeakReference<MyActivity> act;

    public Updates1C(String s, WeakReference<MyActivity> _act)
    {
        act = _act;
        updates_valid = true;
        try {
            JSONArray ar = new JSONArray(s);
            JSONObject o;
            // Set by any record that changed data, and decides whether the UI is refreshed after
            // the loop.
            boolean update_ui = false;
            for (int i = 0; i < ar.length(); i++)
            {
                o = ar.getJSONObject(i);
                if (o.has("Kind")) {
                    if (o.getString("Kind").equalsIgnoreCase("product"))
                    {
                        // Folders become categories. A Parent equal to POSApplication.empty_ref
                        // means top level and is stored as null.
                        if (o.getBoolean("IsFolder")) {
                            tCategory category = new tCategory();
                            category.Code = o.getInt("Code");
                            category.id = o.getString("Ref");
                            category.Name = o.getString("Description");
                            category.parentID = o.getString("Parent");
                            if (category.parentID.equalsIgnoreCase(POSApplication.empty_ref))
                                category.parentID = null;
                            category.saveToDB();
                        } else
                        {
                            tProduct product = new tProduct();
                            product.Code = o.getInt("Code");
                            product.Name = o.getString("Description");
                            product.productid = o.getString("Ref");
                            product.Price = o.getDouble("Price");
                            product.Barcode = o.getString("Barcode");
                            product.keycode = o.getInt("KeyCode");
                            product.display_on_main_screen = o.getBoolean("DisplayInFavorites")?1:0;
                            product.parent =  o.getString("Parent");
                            if (product.parent.equalsIgnoreCase(POSApplication.empty_ref))
                                product.parent = null;
                            // The product image is set to a single zero byte rather than left
                            // null.
                            product.img_bytes = new byte[1];
                            product.img_bytes[0]=0;
                            product.SaveToDB();
                        }
                        update_ui = true;
                    } else if (o.getString("Kind").equalsIgnoreCase("productprice"))
                    {
                        Double price = o.getDouble("Price");
                        String prod_id = o.getString("Ref");
                        TProducts.update_product_price(prod_id, price);
                        // All products are reloaded after each price record, so an array with
                        // three price records reloads three times.
                        TProducts.getInstance().LoadAllProducts();
                        update_ui = true;

                    } else if (o.getString("Kind").equalsIgnoreCase("employee"))
                    {
                        // Employee folder records are skipped and do not trigger a UI refresh.
                        if (!o.getBoolean("IsFolder")) {
                            tEmployee employee = new tEmployee();
                            employee.ref = o.getString("Ref");
                            employee.PIN = o.getString("PIN").trim();
                            employee.FirstName = o.getString("FirstName");
                            employee.LastName = o.getString("LastName");
                            employee.can_topup_tags = o.getBoolean("CanAddMoney")?1:0;
                            employee.can_wipe_tags = o.getBoolean("CanWipeTags")?1:0;
                            // The trimmed Code becomes tagUID, which is the key used to match the
                            // logged-in employee.
                            employee.tagUID = o.getString("Code").trim();
                            employee.image = new byte[1];
                            employee.image[0]=0;
                            employee.save();

                            // An update of the logged-in employee refreshes its data and rights.
                            if (POSApplication.logged_in_employee != null
                                    && employee.tagUID.equals(POSApplication.logged_in_employee.tagUID))
                                POSApplication.logged_in_employee = employee;
                            update_ui = true;
                        }
                    } else if (o.getString("Kind").equalsIgnoreCase("productdeletion") &&
                               o.getString("tp").equalsIgnoreCase("products"))
                    {
                        // The same Ref is tried as both a category and a product; each constructor
                        // leaves its id null when nothing matches.
                        String ref = o.getString("Ref");
                        tCategory cat = new tCategory(ref);
                        if (cat.id != null)
                        {
                            cat.delete();
                            update_ui = true;
                        }
                        tProduct p = new tProduct(ref);
                        if (p.productid != null)
                        {
                            // A failed product delete resets both counters to -1 and blocks later
                            // counter reads in this array.
                            if (!p.delete()) {
                                this.invalidate_updates();
                            } else {
                                update_ui = true;
                            }
                        }
                    }
                } else
                {
                    // When a record has both keys, SentNr is taken and ReceivedNr is ignored.
                    if (updates_valid) {
                        if (o.has("SentNr")) {
                            sent_no = o.getInt("SentNr");
                        } else
                        if (o.has("ReceivedNr")) {
                            received_no = o.getInt("ReceivedNr");
                        }
                    }
                }
            }
            // The refresh runs only if some record changed data and an activity reference was
            // supplied.
            if (update_ui && act != null) {
                MyActivity a = act.get();
                // instanceof is false for null, so a collected activity skips this post and the
                // null check below skips the other one.
                if (a instanceof MainActivity) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity)a).refreshitems();
                        }
                    });
                }
                if (a != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            a.invalidateMenu();
                            tMisc.CenteredToast("Updated received from server",
                                    tMisc.TOAST_LENGTH.LENGTH_SHORT);
                        }
                    });
                }

            }
        } catch (JSONException e)
        {
            // Records applied before the malformed one stay saved, and the error reaches the
            // caller unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Resets both counters to -1 and clears updates_valid.
     */
    void invalidate_updates()
    {
        sent_no = -1;
        received_no= -1;
        updates_valid=false;
    }
}
