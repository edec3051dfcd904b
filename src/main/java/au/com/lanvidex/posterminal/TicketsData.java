/*
 * Manages the local TicketsData table of attendee tickets. AddTicket stores a ticket parsed from
 * server JSON, ClearDB empties the table, and GetHashMap searches by attendee name and turns the
 * matches into list rows. LoadedCount holds how many rows the last search returned, while
 * TotalCount gives the size of the table.
 */
package au.com.lanvidex.posterminal;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONObject;

public class TicketsData {
    private static final String TAG = "TicketsData";
    /**
     * Set by LoadFromDb to the number of rows read. GetHashMap resets it to 0 when it rejects a
     * one-character search.
     */
    static int LoadedCount = 0;

    static void AddTicket(JSONObject obj) {
        // The ticket is stored even when JSON parsing set notFound, with whatever fields were read
        // before the failure.
        TTicket ticket = new TTicket(obj);
        AddToDb(ticket);

    }

    /**
     * An empty search returns all rows. Any other text matches either name containing it, so "ann"
     * finds both Ann and Joanne, since SQLite LIKE ignores ASCII case.
     */
    private static ArrayList<TTicket> LoadFromDb(String SearchStr) {
        ArrayList<TTicket> res = new ArrayList<>();
        String SqlQuery = "Select * from TicketsData";
        String[] args = null;
        if (!Objects.equals(SearchStr, "")) {
            SqlQuery = SqlQuery + " where AttendeeFirstName like ? or AttendeeLastName like ?";
            args = new String[]{"%" + SearchStr + "%", "%" + SearchStr + "%"};
        }
        Cursor c = TDataBase.db.rawQuery(SqlQuery, args);
        if (c.getCount() > 0) {
            c.moveToFirst();
            do {
                TTicket ticket = new TTicket(c);
                res.add(ticket);
            } while (c.moveToNext());
        }
        c.close();
        LoadedCount = res.size();
        return res;
    }

    static void ClearDB() {
        TDataBase.db.execSQL("delete from TicketsData");
    }

    private static void AddToDb(TTicket ticket) {
        try {
            // Values are inlined with sqlEscapeString quoting each string, in the same column
            // order LoadFromCursor reads. A null gender becomes the text "null" via
            // String.valueOf, which LoadFromCursor treats as unset.
            String s = "Insert into TicketsData values (" +
                    DatabaseUtils.sqlEscapeString(ticket.Barcode) + "," +
                    DatabaseUtils.sqlEscapeString(ticket.OrderId) + "," +
                    String.valueOf(ticket.CustomerID) + "," +
                    DatabaseUtils.sqlEscapeString(ticket.AttendeeFirstName) + "," +
                    DatabaseUtils.sqlEscapeString(ticket.AttendeeLastName) + "," +
                    DatabaseUtils.sqlEscapeString(ticket.AttendeeDOB) + "," +
                    DatabaseUtils.sqlEscapeString(ticket.TicketType) + "," +
                    DatabaseUtils.sqlEscapeString(ticket.CustomerEmail) + "," +
                    DatabaseUtils.sqlEscapeString(ticket.CustomerMobile) + "," +
                    DatabaseUtils.sqlEscapeString(ticket.CustomerSuburb) + "," +
                    DatabaseUtils.sqlEscapeString(ticket.CustomerState) + "," +
                    DatabaseUtils.sqlEscapeString(ticket.CustomerPostcode) + ", " +
                    String.valueOf(ticket.qty) + ", " +
                    String.valueOf(ticket.Activated) + "," +
                    DatabaseUtils.sqlEscapeString(String.valueOf(ticket.CustomerGender)) + ")";


            TDataBase.db.execSQL(s);
        } catch (Exception e) {
            // Any failure is logged and that ticket is not stored.
            Log.e(TAG, e.getMessage());
        }
    }

    static int TotalCount() {
        return TDataBase.GetRecordCount("TicketsData");
    }

    static ArrayList<HashMap<String, String>> GetHashMap(String SearchStr) {
        ArrayList<HashMap<String, String>> res = new ArrayList<>();

        // A one-character search returns an empty list without querying, while an empty string
        // lists every ticket.
        if (!Objects.equals(SearchStr, "") && SearchStr.length() < 2) {
            LoadedCount = 0;
            return res;
        }

        ArrayList<TTicket> tickets = LoadFromDb(SearchStr);
        for (TTicket ticket : tickets) {
            HashMap<String, String> map = new HashMap<>();
            // The display name is last name then first name, with the email added on a second line
            // when one exists.
            String s = ticket.AttendeeLastName + " " + ticket.AttendeeFirstName;
            if (ticket.CustomerEmail != null && ticket.CustomerEmail != "null")
                s = s + "\n" + ticket.CustomerEmail;
            map.put("name", s);
            map.put("first_name", ticket.AttendeeFirstName);
            map.put("last_name", ticket.AttendeeLastName);
            // Rows without a barcode show a dash as secr.
            if (ticket.Barcode != null && ticket.Barcode != "null")
                map.put("secr", ticket.Barcode);
            else
                map.put("secr", "-");
            map.put("type", ticket.TicketType);
            map.put("qty", String.valueOf(ticket.qty));
            map.put("Activated", String.valueOf(ticket.Activated));
            // id carries the order id, not the customer id.
            map.put("id", ticket.OrderId);
            map.put("phone", ticket.CustomerMobile);
            res.add(map);
        }
        return res;
    }
}
