/*
 * Reads and writes the local TopUPS table through the shared TDataBase.db. Loaded rows become list
 * maps, cash and card totals, or JSON for the server. LoadFromDB joins each top-up to its customer
 * by TAGID and reads columns by position. AddTopUp writes rows with Synced=0, SetSyncedTopUp sets
 * Synced to 1, and DeleteSyncedTopups removes rows whose Synced is 1. TopUpsUpdatedToTags reads
 * the separate TopUpsFromServer table.
 */
package au.com.lanvidex.posterminal;

import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TopUps {
    private static final String TAG = "TopUps";

    /**
     * Reads the id from column 0 and the status from column 3 of the first row with status=2; with
     * no such row the list is empty.
     */
    ArrayList<MyTopUpsInfoToSrv> TopUpsUpdatedToTags()
    {
        ArrayList<MyTopUpsInfoToSrv> result = new ArrayList<>();
        Cursor c = TDataBase.db.rawQuery("select * from TopUpsFromServer where "+
                "status=2", null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            MyTopUpsInfoToSrv tmp = new MyTopUpsInfoToSrv();
            tmp.id = c.getInt(0);
            tmp.status = c.getInt(3);
            result.add(tmp);
        }
        c.close();        return result;
    }

    /**
     * A limit of 0 or less means no limit. On any exception the error is logged and the rows read
     * so far are returned.
     */
    static ArrayList<TopUp> LoadFromDB(int limit, boolean NotSyncedOnly,
                                       boolean ExcludeNonSyncedCustomers) {
        ArrayList<TopUp> topups = new ArrayList<>();
        try {
            String whereCase = "";
            // " and " is added only when both conditions are present, e.g. "
            // where TopUPS.Synced=0 and Customers.Synced=1".
            if (NotSyncedOnly || ExcludeNonSyncedCustomers) {
                whereCase = " where ";
                if (NotSyncedOnly)
                    whereCase += "TopUPS.Synced=0";
                if (NotSyncedOnly && ExcludeNonSyncedCustomers)
                    whereCase += " and ";
                if (ExcludeNonSyncedCustomers)
                    whereCase += "Customers.Synced=1";
            }
            // The inner join leaves out top-ups whose TAGID has no matching Customers row.
            String s = "Select * from TopUPS " +
                        "inner join Customers on Customers.TAGID= TopUPS.TAGID"+whereCase;
            s+=" order by TimeStamp desc ";
            // For example, limit 5 appends " limit 5" after the order clause.
            if (limit > 0)
                s += " limit " + String.valueOf(limit);
            Cursor c = TDataBase.db.rawQuery(s, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    TopUp topUp = new TopUp();
                    // Fields come by position from the joined select *, so any change to either
                    // table's column order shifts these indexes.
                    topUp.id = c.getInt(0);
                    topUp.TAGID = c.getString(1);
                    topUp.TimeStamp = c.getString(2);
                    topUp.Amount = c.getDouble(3);
                    topUp.customer = new tCustomer();
                    topUp.customer.FirstName = c.getString(9);
                    topUp.customer.LastName = c.getString(10);
                    // Synced is stored as an integer, and only 1 counts as synced.
                    topUp.Synced = c.getInt(4) == 1;
                    // The stored integer is the enum ordinal, which is what AddTopUp writes with
                    // ordinal().
                    topUp.PaymentType = tPaymentType.fromInt(c.getInt(5));
                    topUp.balance = c.getDouble(7);
                    topUp.employee_id=c.getString(6);
                    topups.add(topUp);
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            Log.d(TAG, "TopUp select query exception: " + e.getMessage());
        }
        return topups;
    }

    /**
     * The customer's current Balance is stored with the row. The timestamp comes from tMisc.now
     * and the employee from the logged-in employee. The TopUp object only gathers insert values
     * and is not returned.
     */
    static void AddTopUp(double amount, tCustomer customer, tPaymentType PaymentType) {
        TopUp topUp = new TopUp();
        topUp.customer = customer;
        topUp.Amount = amount;
        topUp.TimeStamp = tMisc.now();
        topUp.Synced = false;
        topUp.PaymentType = PaymentType;
        topUp.TAGID = customer.TagID;
        topUp.employee_id=POSApplication.logged_in_employee();
        TDataBase.db.execSQL("Insert into TopUPS (TAGID,TimeStamp,Amount,Synced, PaymentType, balance, employee_id) values (?,?,?,0,?,?,?)",
                new Object[]{customer.TagID, topUp.TimeStamp, amount,
                        topUp.PaymentType.ordinal(), customer.Balance, topUp.employee_id});
        Log.d(POSApplication.TAG, "TOPUP SAVED TO LOCAL DB");
    }

    /**
     * Counts by opening a cursor over every matching row and taking its row count.
     */
    static int GetTopUpsCount(boolean NotSyncedOnly) {
        String countQuery;
        if (NotSyncedOnly)
            countQuery = "SELECT  * FROM TopUPS where Synced=0";
        else
            countQuery = "SELECT  * FROM TopUPS";
        Cursor cursor = TDataBase.db.rawQuery(countQuery, null);
        int cnt = cursor.getCount();
        cursor.close();
        return cnt;
    }

    static void DeleteTopup(int id)
    {
        // The id is an int, so it can be concatenated into the statement without quoting.
        TDataBase.db.execSQL("delete from TopUPS where ID="+String.valueOf(id));
    }

    static void DeleteSyncedTopups()
    {
        TDataBase.db.execSQL("delete from TopUPS where Synced=1");
    }

    static void SetSyncedTopUp(int id) {
        TDataBase.db.execSQL("Update TopUPS set Synced=1 where ID="+String.valueOf(id));
    }

    /**
     * Only TCASH and TCARD are summed; other payment types add nothing. For example, cash 10 and 5
     * with card 20 gives TotalByCash 15 and TotalByCard 20.
     */
    static transSummary GetTotal(ArrayList<TopUp> topups) {
        transSummary res = new transSummary();
        for (TopUp topup: topups) {
            if (topup.PaymentType== tPaymentType.TCASH)
                res.TotalByCash+=topup.Amount;
            if (topup.PaymentType== tPaymentType.TCARD)
                res.TotalByCard+=topup.Amount;
        }
        return res;
    }

    static ArrayList<HashMap<String, String>> GetHashMap(ArrayList<TopUp> topups) {
        ArrayList<HashMap<String, String>> res = new ArrayList<>();

        for (TopUp topUp: topups) {
            HashMap<String, String> map=new HashMap<>();
            // Produces "First Last By <TAGID>", then the formatted date, then "By <payment type>"
            // on three lines; TopUpsActivity binds the "description" and "Amount" keys.
            map.put("description",
                    topUp.customer.FirstName+" "+topUp.customer.LastName+" By "+topUp.TAGID+"\n"+tMisc.formatDate(topUp.TimeStamp)+"\nBy "+
                    topUp.PaymentType.toStr());
            map.put("Amount", tMisc.FmtMoney(topUp.Amount));
            // Synced is exposed as the string "1" or "0".
            map.put("Synced", topUp.Synced?"1":"0");
            res.add(map);
        }
        return res;
    }

    static JSONArray toJSON(ArrayList<TopUp> topups) {
        JSONArray res = new JSONArray();
        for (TopUp topUp:topups) {
            // A JSONException logs the error, and that record is left out because res.put runs
            // only after every field is set.
            JSONObject t = new JSONObject();
            try {
                t.put("ID", topUp.id);
                t.put("TagID", topUp.TAGID);
                t.put("t", topUp.TimeStamp);
                t.put("Sum", topUp.Amount);
                // The payment type is sent as its ordinal, the same value stored in the database.
                t.put("PaymentType", topUp.PaymentType.ordinal());
                t.put("balance", topUp.balance);
                t.put("employee", topUp.employee_id);
                res.put(t);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "toJSON: "+e.getMessage());
            }
        }
        return res;
    }


}
