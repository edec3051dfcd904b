package au.com.lanvidex.posterminal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** Data for the list screens' tests, made through the app's own classes, and small screen helpers. */
class ListTestData {
    static tEmployee employee(String tag, String first, String last) {
        tEmployee e = new tEmployee();
        e.tagUID = tag; e.ref = tag; e.FirstName = first; e.LastName = last; e.PIN = "1111";
        e.can_topup_tags = 1; e.can_wipe_tags = 1;
        e.save();
        return e;
    }

    /** Logs e in as the app keeps a login (the preference read back by every screen) in the given work mode. */
    static void login(tEmployee e, UserData.EWorkMode mode) {
        tMisc.savePreference(String.class, "main_screen", String.valueOf(mode.ordinal()));
        tMisc.savePreference(String.class, "logged_in_employee", e.tagUID);
        UserData.getInstance().reloadData();
    }

    static tCustomer customer(String tag, String first, String last, double balance) {
        tCustomer c = new tCustomer();
        c.TagID = tag; c.FirstName = first; c.LastName = last; c.Balance = balance;
        c.SaveToDB(false);
        return c;
    }

    /** p1 Coffee 2.50 and p2 Cake 4.00, saved as a server item list is. */
    static void products() throws JSONException {
        TProducts.getInstance().SaveItemsToDB(new JSONArray(
                "[{Ref:'p1',Code:1,name:'Coffee',price:2.5,qty:0,barcode:'111',keycode:1,display_on_main_screen:1,CategoryId:null},"
                + "{Ref:'p2',Code:2,name:'Cake',price:4,qty:0,barcode:'222',keycode:2,display_on_main_screen:1,CategoryId:null}]"));
    }

    /** Saves a sale of the product ids and quantities given in pairs; returns its sale id. */
    static String sale(tPaymentType type, tCustomer customer, Object... idQty) {
        TCart cart = new TCart();
        cart.PaymentType = type;
        cart.customer = customer;
        for (int i = 0; i < idQty.length; i += 2) cart.AddItem(new tProduct((String) idQty[i]), (Integer) idQty[i + 1]);
        cart.SaveToDb(false);
        return String.valueOf(cart.LastId);
    }

    static void ticket(String barcode, String orderId, String first, String last, String type, int qty, int activated)
            throws JSONException {
        TicketsData.AddTicket(new JSONObject().put("Barcode", barcode).put("OrderID", orderId)
                .put("AttendeeFirstName", first).put("AttendeeLastName", last).put("AttendeeDOB", "01/01/1990")
                .put("TicketType", type).put("CustomerEmail", first.toLowerCase() + "@mail.example")
                .put("CustomerMobile", "0400000000").put("CustomerSuburb", "Sydney").put("CustomerState", "NSW")
                .put("CustomerPostcode", "2000").put("CustomerGender", "M").put("qty", qty).put("activated", activated));
    }

    static <T extends Activity> T start(Class<T> c) {
        return PosTestData.start(c);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Text of a view found by id in an activity, dialog or view. */
    static String text(Object in, int id) {
        View v = in instanceof Activity ? ((Activity) in).findViewById(id)
                : in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    static Object row(ListAdapter a, int pos, String key) {
        return ((Map<?, ?>) a.getItem(pos)).get(key);
    }
}
