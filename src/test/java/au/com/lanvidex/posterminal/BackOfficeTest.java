/*
 * Robolectric tests that run the app's back-office jobs against a local HTTPS server,
 * ServerStandIn, whose JSON data each test reads and changes through data() and data(JSONObject).
 * Every test first calls pointApp to set the app's server and password, and then creates its local
 * rows with the helpers below. The helpers open screens, tap settings buttons, press dialog
 * buttons and seed customers and sales. Screens that keep syncing in the background go into
 * syncing, and end() quiets them after the test. replying() starts a second server that answers
 * fixed text and records the called methods in calls, for the failure paths.
 */
package au.com.lanvidex.posterminal;

import static au.com.lanvidex.posterminal.ServerStandIn.PASSWORD;
import static au.com.lanvidex.posterminal.ServerStandIn.await;
import static au.com.lanvidex.posterminal.ServerStandIn.quiet;
import static au.com.lanvidex.posterminal.ServerStandIn.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.Preference;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The jobs that talk to the back-office server, run against its stand-in (stubs/server) on data made here. */
@RunWith(RobolectricTestRunner.class)
public class BackOfficeTest {
    /**
     * One server for the whole class, created before the first test and stopped after the last, so
     * data changed by one test can still be there in the next.
     */
    static ServerStandIn server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ServerStandIn();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** A screen left syncing in the background; stopped after the test. */
    MyActivity syncing;

    @After
    public void end() throws Exception {
        // JUnit makes a new instance for each test, so this field starts null and only tests that
        // leave a screen running reach quiet here.
        if (syncing != null) quiet(syncing);
    }

    /**
     * setup() takes the activity through create, start and resume. The result of quiet is
     * returned, typed as the screen's class.
     */
    static <T extends MyActivity> T open(Class<T> screen) throws Exception {
        return quiet(Robolectric.buildActivity(screen).setup().get());
    }

    /** Settings → a "Server updates" button: the loading row replaces the buttons until they come back. */
    static MainPreferencesFragment tapSetting(String button) throws Exception {
        // preferences_activity puts MainPreferencesFragment into android.R.id.content on first
        // creation, so looking up that id finds the settings fragment.
        MainPreferencesFragment settings = (MainPreferencesFragment) open(preferences_activity.class)
                .getFragmentManager().findFragmentById(android.R.id.content);
        Preference pref = settings.findPreference(button);
        // The click listener is called directly, which starts the job as a tap on the row would.
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        // While the job runs, the tapped button is gone and the loading row is first in the
        // category. Once await sees the button again, the category must hold exactly three
        // entries, so the loading row has been taken out again.
        assertNull(settings.findPreference(button));
        assertSame(settings.ploading_preference, settings.pServerUpdatesCategory.getPreference(0));
        await(() -> settings.findPreference(button) != null);
        assertEquals(3, settings.pServerUpdatesCategory.getPreferenceCount());
        return settings;
    }

    /** Taps a button of the dialog shown last. */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling the main looper runs the click handler and anything it posted before the caller
        // checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen's button, then YES in the dialog it shows. */
    static void confirm(Activity screen, String button) {
        tap(screen.getWindow().getDecorView(), button);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Only FirstName and TagID are set. Tests that expect the background sync to upload the
     * customer pass synced false, and the screen tests pass true.
     */
    static tCustomer customer(String tag, boolean synced) throws Exception {
        tCustomer customer = new tCustomer();
        customer.TagID = tag;
        customer.FirstName = "Jo";
        customer.SaveToDB(false);
        if (synced) tCustomer.UpdateSyncedCustomers(new JSONArray().put(tag));
        return customer;
    }

    static void sale(tCustomer customer) throws Exception {
        // The items from the server data are saved first, so that GetProductByName("Cola") finds a
        // product to add.
        TProducts.getInstance().SaveItemsToDB(server.data().getJSONArray("items"));
        TCart cart = new TCart();
        cart.customer = customer;
        cart.PaymentType = tPaymentType.TCASH;
        // Two of the item, which the background sync test later reads back as qty 2 in the
        // uploaded sale.
        cart.AddItem(TProducts.getInstance().GetProductByName("Cola"), 2);
        cart.SaveToDb(false);
    }

    static int unsynced(String table) {
        // GetRecordCount takes a table expression, so the where clause rides on the table name.
        // Rows with any Synced value other than 1 are counted.
        return TDataBase.GetRecordCount(table + " where Synced<>1");
    }

    static byte[] picture(String group, String key) throws Exception {
        // Decodes a Base64 picture from the server data, so that it can be compared byte for byte
        // with what the app stored.
        return Base64.decode(server.data().getJSONObject(group).getString(key), Base64.DEFAULT);
    }

    @Test
    public void getConfigLoadsConfigPicturesItemsAndEmployees() throws Exception {
        server.pointApp(PASSWORD);
        // One get_config_btn tap must fill the config, both images, categories, products and
        // employees. One employee gets the server's photo and the other gets a null image.
        MainPreferencesFragment settings = tapSetting("get_config_btn");
        assertEquals("Demo Bar", UserData.getInstance().CompanyName);
        assertEquals("Event: Summer Fest (#7)", settings.AddInfo.getTitle());
        assertNotNull(UserData.getInstance().OverlayImage);
        assertNotNull(UserData.getInstance().GreenScreenImage);
        assertEquals(3, tCategory.GetAllCategories().size());
        assertEquals(3, TProducts.getInstance().GetAllProducts(-2).size());
        assertEquals("Hot drinks", TProducts.getInstance().GetProductByName("Coffee").category.Name);
        assertEquals(3, TDataBase.GetRecordCount("Employees"));
        assertArrayEquals(picture("photos", "04B2C3D4"), Employees.getByTAG_UID("04B2C3D4").image);
        assertNull(Employees.getByTAG_UID("04C3D4E5").image);
    }

    @Test
    public void getConfigWithAWrongPasswordShowsTheServerErrorAndKeepsTheData() throws Exception {
        // The wrong password makes the server answer 401. The test checks the toast text, that no
        // event was loaded (CurrentEventID -1) and that the pre-inserted item is still there.
        server.pointApp("wrong");
        TDataBase.db.execSQL("Insert into Items (id, Code, Name) values ('itm-old', 9, 'Old')");
        tapSetting("get_config_btn");
        assertEquals("Server error: Error Code: 401 Error: Unauthorized", ShadowToast.getTextOfLatestToast());
        UserData.getInstance().reloadData();
        assertEquals(-1, UserData.getInstance().CurrentEventID);
        assertEquals(1, TDataBase.GetRecordCount("Items"));
    }

    @Test
    public void updateTicketsAndLoadProductPictures() throws Exception {
        server.pointApp(PASSWORD);
        // A local ticket row inserted before the update. Afterwards exactly three rows must
        // remain.
        TDataBase.db.execSQL("Insert into TicketsData (Barcode) values ('OLD')");
        tapSetting("update_tickets_btn");
        assertEquals(3, TDataBase.GetRecordCount("TicketsData"));
        assertEquals("VIP", new TTicket("id:1002,secr:R4T8X1").TicketType);
        // Items are saved first, because the picture load gives pictures to existing products:
        // Cola gets one and Coffee, which has none on the server, stays null.
        TProducts.getInstance().SaveItemsToDB(server.data().getJSONArray("items"));
        tapSetting("load_product_picts_btn");
        assertNotNull(TProducts.getInstance().GetProductByName("Cola").picture);
        assertNull(TProducts.getInstance().GetProductByName("Coffee").picture);
    }

    @Test
    public void backgroundSyncUploadsReportsFetchesAndAppliesTheServerChanges() throws Exception {
        server.pointApp(PASSWORD);
        JSONObject data = server.data();
        // Copies the Cola picture under the Water item's reference, so the product created by the
        // updates below also gets a picture.
        data.getJSONObject("pictures").put("itm-water", data.getJSONObject("pictures").get("itm-cola"));
        // Adds a second server top-up with status 0, and sets the first one's status to 1 on the
        // server.
        data.getJSONArray("topups").put(new JSONObject("{id:2, sum:10.0, UID:'04D4E5F6', CustomerID:12, status:0}"))
                .getJSONObject(0).put("status", 1);
        String none = "'00000000-0000-0000-0000-000000000000'";
        // Five changes for the app to apply: a new category, a new product in it, a price change,
        // a product deletion and an employee.
        data.put("updates", new JSONArray("[{Kind:product, IsFolder:true, Code:5, Ref:'cat-food', Description:Food, Parent:" + none + "},"
                + "{Kind:product, IsFolder:false, Code:4, Ref:'itm-water', Description:Water, Parent:" + none
                + ", Price:2.5, Barcode:'930042', KeyCode:4, DisplayInFavorites:true},"
                + "{Kind:productprice, Ref:'itm-cola', Price:4.8}, {Kind:productdeletion, tp:products, Ref:'itm-chips'},"
                + "{Kind:employee, IsFolder:false, Ref:'emp-bob', PIN:'2222', FirstName:Bob, LastName:Ng, CanAddMoney:true,"
                + " CanWipeTags:false, Code:'04B2C3D4'}]"));
        server.data(data);
        tCustomer customer = customer("04D4E5F6", false);
        TopUps.AddTopUp(20, customer, tPaymentType.TCASH);
        sale(customer);
        TRefund.saveRefund(customer, 3);
        // A local record for server top-up 1 with status 2. After the sync the server must show
        // status 2 for it, and status 1 for the newly fetched top-up 2, which stays at 0 locally.
        ServerTopUp onTag = new ServerTopUp();
        onTag.id = 1;
        onTag.status = 2;
        onTag.SaveToDB();
        new tPicture("04D4E5F6", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)).SavetoDB(false, "0400", "jo@example.com");

        // Opening CashierLogin starts the background sync. quiet is not called, so the sync keeps
        // running while the test waits.
        CashierLogin screen = Robolectric.buildActivity(CashierLogin.class).setup().get();
        syncing = screen;
        Toolbar bar = screen.findViewById(androidx.appcompat.R.id.action_bar);
        // Pictures are waited for first, and then the employee from the updates with a photo of
        // more than one byte, before the server's data is read back.
        await(() -> unsynced("Pictures") == 0);
        assertEquals(R.drawable.online, shadowOf(bar.getLogo()).getCreatedFromResId());
        await(() -> Employees.getByTAG_UID("04B2C3D4") != null && Employees.getByTAG_UID("04B2C3D4").image.length > 1);
        data = server.data();
        assertEquals("04D4E5F6", data.getJSONArray("customers").getJSONObject(0).getString("TagID"));
        assertEquals(20, data.getJSONArray("topups_received").getJSONObject(0).getDouble("Sum"), 0);
        assertEquals(2, data.getJSONArray("sales").getJSONObject(0).getJSONArray("Items").getJSONObject(0).getInt("qty"));
        assertEquals(3, data.getJSONArray("refunds").getJSONObject(0).getDouble("sum"), 0);
        assertEquals("jo@example.com", data.getJSONArray("uploaded_pictures").getJSONObject(0).getString("email"));
        assertEquals("2,1", data.getJSONArray("topups").getJSONObject(0).get("status") + "," + data.getJSONArray("topups").getJSONObject(1).get("status"));
        // The updates list is empty once the terminal has taken it.
        assertEquals(0, data.getJSONArray("updates").length());
        assertEquals(0, unsynced("Customers") + unsynced("TopUPS") + unsynced("Sales") + unsynced("Refunds") + unsynced("Pictures"));
        assertEquals(1, TDataBase.GetRecordCount("TopUpsFromServer where SereverTopUpID=2 and Status=0"));
        assertEquals(4.8, TProducts.getInstance().GetProductByName("Cola").Price, 0);
        assertNull(TProducts.getInstance().GetProductByName("Chips"));
        assertNotNull(TProducts.getInstance().GetProductByName("Water").picture);
        assertEquals("Food", new tCategory("cat-food").Name);

        // Changing the server's password makes the next round fail. The logo turns offline and the
        // customer added after it stays unsynced.
        data.put("password", "changed");
        server.data(data);
        customer("04E5F607", false);
        await(() -> shadowOf(bar.getLogo()).getCreatedFromResId() == R.drawable.offline);
        quiet(screen);
        assertEquals(1, unsynced("Customers"));
    }

    @Test
    public void syncedEmployeeUpdatesKeepTheLoggedInCashier() throws Exception {
        server.pointApp(PASSWORD);
        JSONObject data = server.data();
        // The first employee is saved locally and its tag is stored as the logged-in employee. The
        // updates then change both that employee and another one.
        Employees.SaveEmployee(data.getJSONArray("employees").getJSONObject(0), null);
        tMisc.savePreference(String.class, "logged_in_employee", "04A1B2C3");
        server.data(data.put("updates", new JSONArray("[{Kind:employee, IsFolder:false, Ref:'emp-ann', PIN:'1111', FirstName:Ann,"
                + " LastName:Lee, CanAddMoney:true, CanWipeTags:false, Code:'04A1B2C3'}, {Kind:employee, IsFolder:false,"
                + " Ref:'emp-bob', PIN:'2424', FirstName:Bob, LastName:Nguyen, CanAddMoney:true, CanWipeTags:true, Code:'04B2C3D4'}]")));
        SalesActivity screen = Robolectric.buildActivity(SalesActivity.class).setup().get();
        syncing = screen;
        await(() -> Employees.getByTAG_UID("04B2C3D4") != null);
        quiet(screen);
        tEmployee cashier = POSApplication.logged_in_employee;
        // The logged-in cashier keeps its tag and can_wipe_tags 0, while the other employee's
        // update (can wipe tags) is applied separately.
        assertEquals("04A1B2C3 0", cashier.tagUID + " " + cashier.can_wipe_tags);
    }

    @Test
    public void freshTerminalReceivesAServerTopUpAndPutsItOnTheTag() throws Exception {
        server.pointApp(PASSWORD);
        String tag = "04A1B2C3D4E5F6";
        JSONObject data = server.data();
        data.getJSONArray("topups").getJSONObject(0).put("UID", tag);
        server.data(data);
        // The terminal starts with only a cashier and a tag holding 5. After the server top-up is
        // fetched, tapping the tag gives 25, the 5 already on it plus the top-up's sum.
        new TagReaderHelper(0).before();
        TagReaderHelper.employee(TagReaderHelper.CASHIER, 1, true);
        TagReaderHelper.topUp(tag, "5");
        MainActivity screen = TagReaderHelper.start(MainActivity.class);
        syncing = screen;
        await(() -> TDataBase.GetRecordCount("TopUpsFromServer") > 0);
        quiet(screen);
        TagReaderHelper.tap(tag);
        assertEquals(25, TagReaderHelper.balance(tag), 0);
    }

    @Test
    public void salesScreenExportsTheSalesThenCleansUp() throws Exception {
        server.pointApp(PASSWORD);
        sale(customer("04D4E5F6", true));
        SalesActivity screen = open(SalesActivity.class);
        // The synced sale must be sent and then deleted. The test checks that no sale rows remain,
        // the list is empty, the bar is hidden and the server holds a sale with ID "1".
        confirm(screen, "Clean synced sales");
        assertEquals(0, TDataBase.GetRecordCount("Sales"));
        assertEquals(0, ((ListView) screen.findViewById(R.id.SalesLV)).getCount());
        assertEquals(View.INVISIBLE, screen.pb.getVisibility());
        assertEquals("1", server.data().getJSONArray("sales").getJSONObject(0).getString("ID"));
    }

    @Test
    public void topUpsScreenExportsTheTopUpsThenCleansUp() throws Exception {
        server.pointApp(PASSWORD);
        TopUps.AddTopUp(20, customer("04D4E5F6", true), tPaymentType.TCARD);
        TopUpsActivity screen = open(TopUpsActivity.class);
        confirm(screen, "Clean synced top ups");
        assertEquals(0, TDataBase.GetRecordCount("TopUPS"));
        assertEquals("04D4E5F6", server.data().getJSONArray("topups_received").getJSONObject(0).getString("TagID"));
    }

    @Test
    public void itemsScreenLoadsTheItems() throws Exception {
        server.pointApp(PASSWORD);
        ItemsActivity screen = open(ItemsActivity.class);
        tap(screen.getWindow().getDecorView(), "Update items");
        // The server data has three items, so the list must show three, with the progress bar
        // hidden again.
        assertEquals(3, screen.products.getCount());
        assertEquals(View.INVISIBLE, screen.pb.getVisibility());
    }

    @Test
    public void customersScreenSendsAllCustomersAgain() throws Exception {
        server.pointApp(PASSWORD);
        customer("04D4E5F6", true);
        CustomerListActivity screen = Robolectric.buildActivity(CustomerListActivity.class).setup().get();
        syncing = screen;
        // The customer is already synced, so unsynced reaching 0 alone would prove nothing. The
        // server's customers list must also hold it again.
        tap(screen.getWindow().getDecorView(), "Send all customers again");
        await(() -> unsynced("Customers") == 0);
        assertEquals("Jo", server.data().getJSONArray("customers").getJSONObject(0).getString("FirstName"));
    }

    @Test
    public void employeesScreenSignsAnEmployeeInAndOut() throws Exception {
        server.pointApp(PASSWORD);
        Employees.SaveEmployee(server.data().getJSONArray("employees").getJSONObject(1), null);
        employee_registration_activity screen = open(employee_registration_activity.class);
        // The search text filters the list down to the saved employee at position 0.
        screen.SearchStr.setText("Ng");
        // The same row is tapped twice. NEGATIVE and then POSITIVE give the server's attendance
        // records "in" and then "out".
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            shadowOf(screen.EmployeesListView).performItemClick(0);
            press(button);
        }
        JSONArray shifts = server.data().getJSONArray("attendance");
        assertEquals("04B2C3D4 in", shifts.getJSONObject(0).getString("Code") + " " + shifts.getJSONObject(0).getString("action"));
        assertEquals("out", shifts.getJSONObject(1).getString("action"));
    }

    /** Ticket 1001 (Jo Park) at qty 3 with `activated` used on the server, and `local` used as the terminal has it; its screen open. */
    static TicketsDataActivity ticketsScreen(int activated, int local) throws Exception {
        server.pointApp(PASSWORD);
        JSONObject data = server.data(), ticket = data.getJSONArray("tickets").getJSONObject(0).put("qty", 3);
        // Going through toString gives AddTicket its own object, so setting the server's activated
        // value next does not change the terminal's copy.
        TicketsData.AddTicket(new JSONObject(ticket.put("activated", local).toString()));
        ticket.put("activated", activated);
        server.data(data);
        new TagReaderHelper(0).before();
        return quiet(TagReaderHelper.start(TicketsDataActivity.class));
    }

    static String activateTicket(TicketsDataActivity screen) {
        shadowOf(screen.TicketsListView).performItemClick(0);
        // NEUTRAL is the activate button of the ticket dialog. The row is then read back from the
        // database.
        press(AlertDialog.BUTTON_NEUTRAL);
        TTicket row = new TTicket("id:1001,secr:K7Q2M9");
        return row.Activated + " of " + row.qty;
    }

    @Test
    public void ticketsScreenActivatesATicketAndWritesItsAttendeeToATag() throws Exception {
        TicketsDataActivity screen = ticketsScreen(1, 1);
        // With one used on both sides, activating makes 2 of 3, and the server is told 2.
        assertEquals("2 of 3", activateTicket(screen));
        assertEquals(2, server.data().getJSONArray("tickets").getJSONObject(0).getInt("activated"));
        assertEquals(View.INVISIBLE, screen.pb.getVisibility());
        shadowOf(screen.TicketsListView).performItemClick(0);
        // A second tap on the row shows the updated total and activated count in the dialog.
        assertEquals("Qty (total/activated): 3/2\nOrder ID: 1001",
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.qtyNfo)).getText().toString());
        // Tapping a tag writes the ticket's attendee to it and saves a customer with the ticket's
        // names and customer ID 12.
        TagReaderHelper.tap("04A1B2C3D4E5F6");
        tCustomer attendee = new tCustomer().findInDB("04A1B2C3D4E5F6");
        assertEquals("Jo Park 12", attendee.FirstName + " " + attendee.LastName + " " + attendee.CustomerID);
    }

    @Test
    public void ticketsAllUsedOnTheServerStayAsTheTerminalHasThem() throws Exception {
        // The server reports all 3 used and the terminal has 2. Activating leaves the terminal's
        // row at 2 of 3.
        assertEquals("2 of 3", activateTicket(ticketsScreen(3, 2)));
    }

    /** The methods called on a server that answers 200 with answer(method), the app pointed at it in place of the stand-in. */
    static final List<String> calls = new CopyOnWriteArrayList<>();

    static HttpsServer replying(Function<String, String> answer) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The key store is the certificate that ServerStandIn also serves, which lets the app's
        // HTTPS calls reach this server too.
        try (InputStream in = new FileInputStream("stubs/server/server.p12")) {
            keys.load(in, "posstub".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "posstub".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which is read back for the server address.
        HttpsServer replying = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        replying.setHttpsConfigurator(new HttpsConfigurator(ssl));
        replying.createContext("/hs/data_exchange/", ex -> {
            // The method name is the path after the prefix, e.g. "GetItemsPageCount".
            String method = ex.getRequestURI().getPath().substring("/hs/data_exchange/".length());
            calls.add(method);
            byte[] out = answer.apply(method).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        replying.start();
        // Cleared after start, so only calls made by the test itself are counted.
        calls.clear();
        // pointApp sets the password, and then the address preference is overwritten to send calls
        // to this server.
        server.pointApp(PASSWORD);
        tMisc.savePreference(String.class, "server_1c_addr", "https://127.0.0.1:" + replying.getAddress().getPort());
        return replying;
    }

    @Test
    public void refundsTheServerTakesNoneOfEndTheExportAfterThreeRounds() throws Exception {
        // Every call is answered with an empty JSON array, so the server never confirms any
        // refund.
        HttpsServer replying = replying(method -> "[]");
        TRefund.saveRefund(customer("04D4E5F6", true), 3);
        Thread export = new Thread(() -> TSrvComm.getInstance(new WeakReference<>(null)).ExportRefunds(false));
        export.start();
        // The export runs on its own thread, with up to 30 seconds to end. Exactly three calls
        // means it gave up after three rounds.
        export.join(30000);
        replying.stop(0);
        assertEquals(3, calls.size());
    }

    @Test
    public void itemsStayWhenTheCategoryCountIsNotJson() throws Exception {
        // The item page count parses, but the category page count answer is not JSON.
        HttpsServer replying = replying(method -> method.equals("GetItemsPageCount") ? "{pages:1}" : "Service Unavailable");
        TProducts.getInstance().SaveItemsToDB(server.data().getJSONArray("items"));
        TSrvComm.getInstance(new WeakReference<>(null)).GetItems();
        replying.stop(0);
        // GetItems must make no call after the category count fails, and the three saved items
        // must stay.
        assertEquals("[GetItemsPageCount, GetCategoriesPageCount]", calls.toString());
        assertEquals(3, TDataBase.GetRecordCount("Items"));
    }
}
