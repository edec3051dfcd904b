/*
 * Holds one attendee ticket, built from a TicketsData cursor row, from a scanned barcode looked up
 * in that table, or from a server JSON object. notFound tells whether the barcode lookup or the
 * JSON parse produced a record. setActivated writes the current qty and Activated back to the row
 * with the same barcode. Those two fields therefore have to be changed before it is called.
 */
package au.com.lanvidex.posterminal;

import android.database.Cursor;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

class TTicket {
    /**
     * True when the barcode matched no row or the JSON lacked a required key. The cursor
     * constructor leaves it false.
     */
    boolean notFound;
    String Barcode;
    String OrderId;
    int CustomerID;
    String AttendeeFirstName;
    String AttendeeLastName;
    String AttendeeDOB;
    String TicketType;
    String CustomerEmail;
    String CustomerMobile;
    String CustomerSuburb;
    String CustomerState;
    String CustomerPostcode;
    String CustomerGender;
    int qty;
    int Activated;

    TTicket(Cursor c) {
        LoadFromCursor(c);
    }

    TTicket(String barcode) {
        TPaperTicket ticket = new TPaperTicket(barcode);
        // Matches the barcode's secret against the Barcode column and its id against OrderID. For
        // example, "id:12,secr:abc" looks for Barcode abc with OrderID 12. A barcode with no secr
        // part searches for the text "null".
        Cursor c = TDataBase.db.rawQuery("Select * from TicketsData where barcode=? and OrderID=" + String.valueOf(ticket.Ticket_id), new String[]{String.valueOf(ticket.Secret)});
        if (c.getCount() > 0) {
            c.moveToFirst();
            this.LoadFromCursor(c);
            notFound = false;
        } else
            notFound = true;
        c.close();
    }

    //When received through web api
    TTicket(JSONObject obj) {
        // Every key except ID is required. The first missing one ends parsing with notFound true
        // and keeps the fields read so far.
        try {
            Barcode  = obj.getString("Barcode");
            OrderId = obj.getString("OrderID");
            // CustomerID stays 0 when ID is absent or JSON null.
            if (obj.has("ID") && !obj.isNull("ID"))
                CustomerID  = obj.getInt("ID");
            AttendeeFirstName = obj.getString("AttendeeFirstName");
            AttendeeLastName = obj.getString("AttendeeLastName");
            AttendeeDOB = obj.getString("AttendeeDOB");
            TicketType = obj.getString("TicketType");
            CustomerEmail = obj.getString("CustomerEmail");
            CustomerMobile = obj.getString("CustomerMobile");
            CustomerSuburb = obj.getString("CustomerSuburb");
            CustomerState = obj.getString("CustomerState");
            CustomerPostcode = obj.getString("CustomerPostcode");
            CustomerGender = obj.getString("CustomerGender");
            qty = obj.getInt("qty");
            Activated = obj.getInt("activated");
            notFound = false;
        } catch (JSONException e) {
            e.printStackTrace();
            notFound = true;
        }
    }

    /**
     * Reads columns by position in the order AddToDb writes them, with gender last at index 14. A
     * text column holding the literal "null" leaves its field unset, while real SQL NULLs come
     * through as null anyway.
     */
    private void LoadFromCursor(Cursor c) {
        if(!Objects.equals(c.getString(0), "null"))
            Barcode = c.getString(0);
        if(!Objects.equals(c.getString(1), "null"))
            OrderId = c.getString(1);
        CustomerID = c.getInt(2);
        if(!Objects.equals(c.getString(3), "null"))
            AttendeeFirstName = c.getString(3);
        if(!Objects.equals(c.getString(4), "null"))
            AttendeeLastName = c.getString(4);
        if(!Objects.equals(c.getString(5), "null"))
            AttendeeDOB = c.getString(5);
        if(!Objects.equals(c.getString(6), "null"))
            TicketType = c.getString(6);
        if(!Objects.equals(c.getString(7), "null"))
            CustomerEmail = c.getString(7);
        if(!Objects.equals(c.getString(8), "null"))
            CustomerMobile = c.getString(8);
        if(!Objects.equals(c.getString(9), "null"))
            CustomerSuburb = c.getString(9);
        if(!Objects.equals(c.getString(10), "null"))
            CustomerState = c.getString(10);
        if(!Objects.equals(c.getString(11), "null"))
            CustomerPostcode = c.getString(11);
        qty = c.getInt(12);
        Activated = c.getInt(13);
        if(!Objects.equals(c.getString(14), "null"))
            CustomerGender = c.getString(14);
    }

    /**
     * Saves qty and Activated on every row sharing this Barcode. A null Barcode is bound as the
     * text "null".
     */
    public void setActivated() {
        String s = "Update TicketsData set Qty=" + String.valueOf(qty) +
                ", Activated=" + String.valueOf(Activated) +
                " where Barcode=?";
        TDataBase.db.execSQL(s, new Object[]{String.valueOf(Barcode)});

    }
}
