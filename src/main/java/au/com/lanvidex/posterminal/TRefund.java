/*
 * Reads and writes the Refunds table. saveRefund records a customer refund, getRefunds and
 * GetRefundsCount read rows back (optionally unsynced ones only), and toJSON shapes one row for
 * export. DeleteLocal then either sets Synced to 1 or deletes the rows whose ids a JSON array
 * lists. New rows are written with Synced 0.
 */
package au.com.lanvidex.posterminal;

import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TRefund {
    private static final String TAG = "TRefund";
    public int id;
    public String TAGID;
    public String TimeStamp;
    public double totSum, balance;
    public int payment_type, synced;
    public String emp_id;
    public int sale_id;

    /**
     * Columns are read by position, so the field order must match the Refunds column order. A
     * Limit of 0 or less returns every matching row.
     */
    public static ArrayList<TRefund> getRefunds(int Limit, boolean unsynced_only) {
        String s = "Select * from Refunds ";
        if (unsynced_only) s = s + " where Synced <> 1";
        if (Limit > 0) s = s + " limit " + String.valueOf(Limit);
        ArrayList<TRefund> result = new ArrayList<>();
        Cursor c = TDataBase.db.rawQuery(s, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            do {
                TRefund r = new TRefund();
                r.id = c.getInt(0);
                r.TAGID = c.getString(1);
                r.TimeStamp = c.getString(2);
                r.totSum = c.getDouble(3);
                r.payment_type = c.getInt(4);
                r.synced = c.getInt(5);
                r.emp_id = c.getString(6);
                r.balance = c.getDouble(7);
                r.sale_id = c.getInt(8);
                result.add(r);
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }

    public static void saveRefund(tCustomer customer, double amount) {
        // Values in order: auto id, tag id, current time, amount, payment type fixed at 1, Synced
        // 0, employee, the customer's balance and a NULL sale id.
        TDataBase.db.execSQL("Insert into Refunds Values (NULL,?,?, " + String.valueOf(amount) + ", " + String.valueOf(1) + ", 0,?, " + String.valueOf(customer.Balance) + ",NULL)",
                new Object[]{String.valueOf(customer.TagID), String.valueOf(tMisc.now()), String.valueOf(POSApplication.logged_in_employee())});
    }

    /**
     * The keys t and sum carry the timestamp and the total. On a JSONException the error is logged
     * and the partly filled object is still returned.
     */
    public JSONObject toJSON() {
        JSONObject res = new JSONObject();
        try {
            res.put("t", TimeStamp);
            res.put("id", id);
            res.put("sale_id", sale_id);
            res.put("TagId", TAGID);
            res.put("PaymentType", payment_type);
            res.put("employee", emp_id);
            res.put("balance", balance);
            res.put("sale_id", sale_id);
            res.put("sum", totSum);
        } catch (JSONException e) {
            Log.e(TAG, "toJSON: " + e.getMessage());
        }

        return res;
    }

    /**
     * Counts by running the full select and reading the cursor's row count.
     */
    static int GetRefundsCount(boolean NotSyncedOnly) {
        String countQuery;
        if (NotSyncedOnly)
            countQuery = "SELECT  * FROM Refunds where Synced=0";
        else
            countQuery = "SELECT  * FROM Refunds";

        Cursor cursor = TDataBase.db.rawQuery(countQuery, null);
        int cnt = cursor.getCount();
        cursor.close();
        return cnt;
    }

    /**
     * Each array element is read as a string id. An element that cannot be read is skipped and the
     * loop continues with the rest.
     */
    static void DeleteLocal(JSONArray todel, boolean set_synced_only) {
        for (int i = 0; i < todel.length(); i++) {
            try {
                if (set_synced_only)
                    TDataBase.db.execSQL("Update Refunds set Synced=1 where refund_id=?", new Object[]{todel.getString(i)});
                else
                    TDataBase.db.execSQL("Delete from Refunds where refund_id=?", new Object[]{todel.getString(i)});
            } catch (JSONException ignored) {
            }
        }
    }
}
