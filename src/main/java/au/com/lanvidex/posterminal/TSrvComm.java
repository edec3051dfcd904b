/*
 * Synchronises the terminal's local stores with a remote HTTPS JSON service. Each public method
 * either pages through local records and sends them in batches, or asks for page counts and
 * downloads page by page. It then applies the reply locally: deleting or marking rows as synced,
 * or saving downloaded catalogues, employees, tickets, pictures and configuration. Every request
 * goes through CallAPI, which wraps the payload in a JSON body with an "auth" block, or sends a
 * multipart file for pictures, and returns an SRVResult with status, headers and raw body. Network
 * calls block the calling thread, while progress, toasts and list refreshes are posted to the main
 * looper for whichever activity or preferences fragment the instance holds by weak reference.
 */
package au.com.lanvidex.posterminal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TSrvComm {
    /**
     * Batch size for every export loop here (refunds, sales, top-ups, customers); download page
     * sizes are decided by the server, which only reports page counts.
     */
    private final static int PageSize = 10;
    /**
     * Milliseconds, applied to every connection CallAPI opens.
     */
    static final int READ_TIMEOUT = 10000;
    /**
     * Milliseconds allowed for the connection to be established.
     */
    static final int CONNECT_TIMEOUT = 5000;
    static final boolean DebugEnabled = false;

    /**
     * Receives progress, online/offline state and list refreshes; held weakly, so a cleared
     * referent simply skips those updates.
     */
    WeakReference<MyActivity> act;
    /**
     * Set only by getPrefInstance; progress goes here only when act is null.
     */
    WeakReference<MainPreferencesFragment> pref_activity;
    /**
     * While true, CallAPI answers 403 without touching the network; CallAPI clears it at the end
     * of every call that passes the guard.
     */
    private boolean Working;
    /**
     * Returns a fresh object on each call, so the Working flag is per instance and not shared
     * between callers.
     */
    static TSrvComm getInstance(WeakReference<MyActivity> act) {
        return new TSrvComm(act);
    }

    /**
     * Builds an instance with act left null, so progress goes to the fragment's loading
     * preference, refreshUI does nothing and CallAPI reports no online state.
     */
    static TSrvComm getPrefInstance(WeakReference<MainPreferencesFragment> act) {
        TSrvComm res = new TSrvComm();
        res.pref_activity=act;
        return res;
    }
    public TSrvComm(WeakReference<MyActivity> _act) {
        act=_act;
    }

    public TSrvComm() {

    }

    /**
     * Callers pass a percentage from 0 to 100. The activity branch wins whenever act is set, even
     * if its referent has been collected, in which case the fragment is never tried.
     */
    private void publishProgress(final int progress) {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (act!=null) {
                    MyActivity a = act.get();
                    if (a != null) a.setProgressBar(progress);
                }
                else {
                    if (pref_activity!=null) {
                        MainPreferencesFragment f= pref_activity.get();
                        if (f!=null) {
                            f.ploading_preference.ShowProgress(progress);
                        }
                    }

                }

            }
        });
    }

    /**
     * Only a MainActivity is refreshed; any other activity, or none, makes this a no-op.
     */
    private void refreshUI(){
        if (act != null) {
            MyActivity a = act.get();
            if (a instanceof MainActivity) {
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) a).refreshitems();
                    }
                });
            }
        }

    }

    /**
     * A JSON reply is turned into one labelled line per known field, e.g. {"Message":"X"} gives
     * "Message: X\n". Text that is not JSON, such as the "Error Code: 500 Error: ..." strings
     * CallAPI builds, fails in the constructor and is shown as is. Null shows nothing.
     */
    private void ShowError(String res){
        if (res!=null) {
            String s = "";
            try {
                JSONObject r = new JSONObject(res);
                if (r.has("Message")) s += "Message: " + r.getString("Message")+"\n";
                if (r.has("ExceptionMessage")) s += "Exception message: " + r.getString("ExceptionMessage")+"\n";
                if (r.has("MessageDetail")) s += "Message details: " + r.getString("MessageDetail")+"\n";
                if (r.has("ExceptionType")) s += "Exception type: " + r.getString("ExceptionType")+"\n";
                if (r.has("StackTrace")) s += "Stack trace: " + r.getString("StackTrace")+"\n";
            } catch (JSONException e) {
                e.printStackTrace();
                s = s + res;
            }
            final String finalS = s;
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Posted because the calling thread may be a background worker; toasts must be
                    // shown from the main thread.
                    tMisc.CenteredToast("Server error: " + finalS, tMisc.TOAST_LENGTH.LENGTH_SHORT);
                }
            });
        }
    }

    /**
     * Requests one picture per product, one call at a time. Progress is published before each
     * request, so 4 products give 0, 25, 50 and 75. Only a 200 reply replaces the stored picture.
     */
    public void getItemPictures() {
        ArrayList<tProduct> products=TProducts.getInstance().GetAllProducts(tCategory.ALL_PRODUCTS);
          for (int i=0;i<products.size();i++){
             tProduct product = products.get(i);
             // Integer i is cast to double first; i/products.size() alone would truncate to 0.
             int CurrentProgress=(int) Math.round((double)i/products.size()*100);
             publishProgress(CurrentProgress);
             try {
                 SRVResult res = CallAPI("POST", "getPicture",  product.productid);
                 if (res.ErrCode==200) {
                     TProducts.UpdatePicture(product.productid, res.AsByteArray);
                 }
             } catch (ProtocolException e) {
                 e.printStackTrace();
             }
         }
    }

    /**
     * Fetches a single product picture, stores the reply body for it, then asks a MainActivity to
     * redraw its item list.
     */
    public void getItemPicture(String prod_ref){

        try {
            SRVResult res = CallAPI("POST", "getPicture",  prod_ref);
            TProducts.UpdatePicture(prod_ref, res.AsByteArray);
            refreshUI();
        } catch (ProtocolException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the order id and barcode with ActivateTicket set to 1. On a 200 reply the returned
     * object becomes a TTicket marked activated, which is handed to a TicketsDataActivity.
     * Dereferences act, so the instance must have been created with an activity reference.
     */
    public void CheckTicket(TTicket ticket) {
        JSONObject t=null;
        try {
            t = new JSONObject();
            t.put("id", ticket.OrderId);
            t.put("secr", ticket.Barcode);
            t.put("ActivateTicket", 1);
            SRVResult res = CallAPI("POST", "CheckTicket", t);
            if (res.ErrCode == 200) {
                final TTicket activated = new TTicket(res.AsObject());
                activated.setActivated();
                final MyActivity a = act.get();
                // The activity's list is re-filtered with its current search text, on the main
                // thread.
                if (a instanceof TicketsDataActivity) {
                    ((TicketsDataActivity) a).activated_ticket = activated;
                    // posted, so the list hides the progress bar that Activate shows after this call
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ((TicketsDataActivity) a).UpdateTicketsList(((TicketsDataActivity) a).SearchStr.getText().toString());
                        }
                    });
                }
            }
        } catch (ProtocolException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a sign-in by the employee's tag UID; the reply is not inspected.
     */
    public void SignInEmployee(tEmployee employee){
        try {
            CallAPI("POST", "SignInEmployee", employee.tagUID);
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-empty 200 body is passed through tMisc.unzip and the text is given to a new Updates1C.
     * Its received_no is then sent back with AckUpdates, whose reply is not used.
     */
    public void WhatsNewForMe(){
        try {
            SRVResult res = CallAPI("POST","WhatsNewForMe",null);
            if (res.ErrCode==200)
            {
                if (res.length>0){
                    String s=tMisc.unzip(res.AsByteArray);
                    res=CallAPI("POST","AckUpdates",(new Updates1C(s,act)).received_no);
                }
            }
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the processed top-ups with TopUpTransferedToAChip and hands the answer to
     * ProcessServerAnswer. If that returns any entries, they are confirmed once with
     * GotTheTopUpList and that answer is processed too. This is a single pass, not a loop.
     */
    public void UpdateProcessedTopUps() {
        try {
            ArrayList<MyTopUpsInfoToSrv> topups=(new ServerTopUps()).getProcessedTopUps();
            JSONArray ar=new JSONArray();
            for (MyTopUpsInfoToSrv topup : topups) {
                ar.put(topup.asJSON());
            }
            SRVResult res= CallAPI("POST","TopUpTransferedToAChip",ar);
            // AsObject yields null for a missing or non-object body; that null goes straight to
            // ProcessServerAnswer.
            ArrayList<MyTopUpsInfoToSrv> processed=(new ServerTopUps()).ProcessServerAnswer(res.AsObject());
            if (processed.size()>0){
                ar=new JSONArray();
                for (MyTopUpsInfoToSrv topup : processed) {
                    ar.put(topup.asJSON());
                }
                SRVResult res1= CallAPI("POST","GotTheTopUpList",ar);
                processed=(new ServerTopUps()).ProcessServerAnswer(res1.AsObject());
            }
        } catch (ProtocolException e) {
            e.printStackTrace();
        }


    }

    /**
     * Sends only the first picture the tPictures query returns, so each call uploads at most one
     * file.
     */
    public void UploadPictures(){
        tPictures pictures=new tPictures(true,1);
        if (pictures.count>0)
        {
            tPicture picture=pictures.pictures.get(0);
            try {
                SRVResult res= CallAPI("POST","UploadPictures",picture);
                if (res.ErrCode==200){
                    // On 200 the body must be a plain decimal integer, the server's image id;
                    // anything else throws NumberFormatException out of this method.
                    int image_id=Integer.parseInt(res.AsString());
                    picture.SetSynced(image_id);
                }
            } catch (ProtocolException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Mirrors SignInEmployee with the same tag UID; the reply is ignored.
     */
    public void SignOutEmployee(tEmployee employee){
        try {
            CallAPI("POST", "SignOutEmployee", employee.tagUID);
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs customers, then top-ups, then sales, each to completion; the flag is forwarded to every
     * step.
     */
    public void UpdateAllData(boolean deleteafterSync)  {
        UpdateCustomers(deleteafterSync);
        UpdateTopUps(deleteafterSync);
        ExportSales(deleteafterSync);
    }

    /**
     * Returns the image bytes only on a 200 reply. A failed request comes back from CallAPI with
     * ErrCode 0, so it also yields null, as does a ProtocolException.
     */
    public byte[] getEmpPhoto(String emp_id){
        SRVResult res;
        try {
            res = CallAPI("POST", "GetEmployeeImage", emp_id);
            if (res.ErrCode==200) return res.AsByteArray;
        } catch (ProtocolException e) {
        }
        return null;
    }

    /**
     * Gets the page count first. Local employees are deleted only once a valid count has arrived,
     * then each page is requested with its index and the Code of the last employee already
     * received.
     */
    public void GetEmployees() {
        SRVResult res;
        try {
            res = CallAPI("POST", "GetEmployeesPageCount", null);
            if (res.ErrCode==200){
                JSONObject pages=res.AsObject();
                if (pages!=null)
                {
                    int EmployeesPageCount=pages.getInt("pages");
                    String last_id="";
                    // Runs after the count succeeds and before any page is fetched, so a later
                    // page failure leaves only the pages saved so far.
                    Employees.delete_emploee(null);
                    for (int i=0; i<EmployeesPageCount; i++){
                        JSONObject oo=new JSONObject();
                        oo.put("page",i);
                        oo.put("last_id",last_id);
                        res = CallAPI("POST", "GetEmployees", oo);
                        if (res.ErrCode==200) {
                            JSONArray tmpAr=res.AsArray();
                            if (tmpAr!=null) {
                                for (int j = 0; j < tmpAr.length(); j++) {
                                    JSONObject emp = tmpAr.getJSONObject(j);
                                    // Code is read as a string here and fed back as last_id for
                                    // the next page request.
                                    last_id = emp.getString("Code");
                                    // One extra request per employee for the photo; null is stored
                                    // when none is returned.
                                    byte[] img=getEmpPhoto(last_id);
                                    Employees.SaveEmployee(emp,img);
                                }
                            }
                        }
                        // Published after each page from i, so 4 pages show 0, 25, 50 and 75.
                        publishProgress((Math.round(((float)i)/(EmployeesPageCount)*100)));
                    }
                }
            }
        } catch (JSONException | ProtocolException e) {
            e.printStackTrace();
        }
    }

    /**
     * Repeats while refunds remain, giving up after 3 replies in total that are not 200 or accept
     * no refund. A 200 reply whose body is not a JSON array raises AssertionError.
     */
    public void ExportRefunds(boolean DeleteAsWell){
        // Reloaded after every reply, so refunds removed or flagged by DeleteLocal drop out of the
        // next batch.
        ArrayList<TRefund> refunds = TRefund.getRefunds(PageSize, true);
        JSONArray ar;
        int tries=0;
        // Runs at least once, sending an empty array when there are no refunds.
        do {
            ar=new JSONArray();
            for (TRefund refund:refunds) {
                ar.put(refund.toJSON());
            }
            try {
                SRVResult res= CallAPI("POST","ImportRefunds",ar);
                if (res.ErrCode==200){
                    JSONArray refundsToDel=res.AsArray();
                    if (refundsToDel==null) throw new AssertionError();
                    // The second argument is the inverse of DeleteAsWell.
                    TRefund.DeleteLocal(refundsToDel,!DeleteAsWell);
                    if (refundsToDel.length()==0) tries++;
                }
                else tries++;
            } catch (ProtocolException e) {
            }
            refunds = TRefund.getRefunds(PageSize, true);
        } while ((refunds.size()!=0) && tries<3);
    }

    /**
     * Exports sales in PageSize batches until none remain or three replies in a row accept
     * nothing. Each reply lists the sales the server took, and those are deleted locally or marked
     * synced.
     */
    public void ExportSales(boolean DeleteAsWell){
        ArrayList<TCart> carts = TCart.getInstance().GetAllSales(PageSize,true,true);
        // Total used only as the progress denominator. With 0 sales, 0/0f is NaN and
        // Math.round(NaN) yields 0.
        int SalesCount=TCart.GetSalesCount();
        int TotalProcessed=0;
        JSONArray ar;
        int tries=0;
        // With DeleteAsWell, sales already synced on an earlier run are removed before this export
        // begins.
        if (DeleteAsWell) {
            TCart.DeleteSyncedSales();
        }
        do {
            ar=new JSONArray();
            for (TCart cart:carts) {
                ar.put(cart.toJSON());
            }
            try {
                SRVResult res= CallAPI("POST","ImportSales",ar);
                if (res.ErrCode==200){
                    JSONArray salesToDel=res.AsArray();
                    // A missing or non-array body counts as "nothing accepted" rather than
                    // failing.
                    if (salesToDel==null) salesToDel=new JSONArray();
                    if (DeleteAsWell) TCart.getInstance().DeleteLocalSales(salesToDel);
                    else TCart.SetSyncedLocalSales(salesToDel);
                    TotalProcessed+=salesToDel.length();
                    // Any accepted sale resets the counter, unlike ExportRefunds, so only
                    // consecutive unproductive replies end the loop.
                    if (salesToDel.length()==0) tries++; else tries=0;
                    // Example: 25 sales with 10 accepted gives round(10/25f*100) = 40.
                    publishProgress(Math.round((TotalProcessed /(float) SalesCount)*100));
                }
                else tries++;
            } catch (ProtocolException e) {
                e.printStackTrace();
            }
            carts = TCart.getInstance().GetAllSales(PageSize,true,true);
        } while ((carts.size()>0) && tries<3);
    }

    /**
     * Exports pending top-ups in PageSize batches. The reply is an array of integer top-up ids,
     * each deleted or marked synced, and the remaining count is re-read after every reply.
     */
    public void UpdateTopUps(boolean deleteafterSync) {
        int TopUpsCount=TopUps.GetTopUpsCount(true);
        int Processed=0;
        int tries=0;
        if (TopUpsCount>0){
            int Remaining;
            do {
                try {
                    SRVResult res;
                    // The batch is loaded fresh each pass from the rows still pending.
                    res = CallAPI("POST", "TopUpsExport", TopUps.toJSON(TopUps.LoadFromDB(PageSize,true,true)));
                    if (res.ErrCode==200){
                        JSONArray TopUpsToDel= res.AsArray();
                        // A body that is not an array makes AsArray return null; the resulting
                        // exception is caught below and ends the loop.
                        for (int j=0; j<TopUpsToDel.length(); j++){
                            if (deleteafterSync) TopUps.DeleteTopup(TopUpsToDel.getInt(j));
                            else TopUps.SetSyncedTopUp(TopUpsToDel.getInt(j));
                        }
                        Processed+=TopUpsToDel.length();
                        // As in ExportSales, three consecutive replies accepting nothing, or
                        // non-200 replies, stop the loop.
                        if (TopUpsToDel.length()==0) tries++; else tries=0;
                        // Example: 30 pending with 10 accepted so far gives round(10/30f*100) =
                        // 33.
                        publishProgress(Math.round((Processed /(float)TopUpsCount)*100));
                    }
                    else tries++;
                    Remaining=TopUps.GetTopUpsCount(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, including a JSON or null-body error, abandons the remaining
                    // batches.
                    break;
                }
            } while (Remaining>0 && tries<3);
        }
         else
        {
            SRVResult res=new SRVResult();
            res.ErrCode=200;
        }
        // Runs whether or not anything was pending, removing rows already marked synced.
        if (deleteafterSync)   TopUps.DeleteSyncedTopups();
    }

    /**
     * Gets the page count, clears the local ticket store, then downloads pages by index and adds
     * each ticket object.
     */
    public void GetTicketsData() {
        SRVResult res;
        try {
            res = CallAPI("POST", "GetMoshtixPagesCount", null);
            if (res.ErrCode==200){
                JSONObject pages=res.AsObject();
                if (pages!=null)
                {
                    int PageCount=pages.getInt("pages");
                    // Cleared only after a valid count arrives. An exception on a later page ends
                    // the download with only the earlier pages stored.
                    TicketsData.ClearDB();
                    for (int i=0; i<PageCount; i++){
                        // The page index is sent as the Integer "data" value of the payload.
                        res=CallAPI("POST","GetMoshtixData",i);
                        JSONArray tickets=res.AsArray();
                        for (int j=0; j<tickets.length();j++){
                            TicketsData.AddTicket(tickets.getJSONObject(j));
                        }
                        publishProgress((Math.round(((float)i)/(PageCount)*100)));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the config text, then, if an event is selected, downloads that event's overlay and
     * green-screen background images.
     */
    public void GetConfig() {
        SRVResult res;
        try {
            res = CallAPI("POST", "GetConfig", null);
            if (res.ErrCode==200){
                UserData.getInstance().UpdateUserData(res.AsString());
                // Checked after UpdateUserData, so it sees the event id from the newly stored
                // config; -1 means no event.
                if (!(UserData.getInstance().CurrentEventID==-1)){
                    res = CallAPI("POST", "getOverlay", UserData.getInstance().CurrentEventID);
                    UserData.getInstance().UpdateOverlayImage(res.AsByteArray);
                    SRVResult res1 = CallAPI("POST", "getGreenScreenBG", UserData.getInstance().CurrentEventID);
                    UserData.getInstance().UpdateGreenScreenImage(res1.AsByteArray);
                }
            }
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads all customers once and sends them in slices of PageSize. The reply array goes to
     * UpdateSyncedCustomers on 200.
     */
    public void UpdateCustomers(boolean deleteafterSync) {
            ArrayList<tCustomer> customers;
            JSONArray ar;
            customers = tCustomer.AllCustomers(0,true);
            // The loop runs pages+1 times: 25 customers give batches of 10, 10 and 5, while 20
            // give 10, 10 and an empty array. With 0 customers one empty array is still sent.
            int pages=customers.size()/PageSize;
            for (int i=0;i<=pages;i++) {
                ar = new JSONArray();
                for (int j=i*PageSize; (j<(i+1)*PageSize) && (j<customers.size()); j++) {
                    tCustomer customer=customers.get(j);
                    ar.put(customer.toJSON());
                }
                try {
                    SRVResult res= CallAPI("POST","UpdateCustomers",ar);
                    if (res.ErrCode==200){
                        tCustomer.UpdateSyncedCustomers(res.AsArray());
                    }
                } catch (ProtocolException e) {
                    e.printStackTrace();
                }

            }
    }

    /**
     * Downloads categories then items, each paged with a page index and the Code of the last
     * record seen. Each collection is saved in one call after all its pages are gathered.
     */
    public void GetItems() {
        SRVResult res;
        try {
            res = CallAPI("POST", "GetItemsPageCount", null);
            if (res.ErrCode==200){
                JSONObject pages=res.AsObject();
                if (pages!=null)
                {
                    int ItemsPageCount=pages.getInt("pages");
                    res = CallAPI("POST", "GetCategoriesPageCount", null);
                    JSONObject o=res.AsObject();
                    // No category count at all (a timeout or a body that is not JSON) keeps the stored categories and items.
                    if (o==null) return;
                    int CategoriesPageCount=0;
                    // A count object without "pages" means zero category pages, so an empty array
                    // is still passed to SaveCategoriesToDB.
                    if (o.has("pages")) CategoriesPageCount=o.getInt("pages");
                    // Progress spans both phases. With 2 category pages and 3 item pages (total
                    // 5), categories show 0 and 20 and items show 40, 60 and 80.
                    int TotalPageCount=ItemsPageCount+CategoriesPageCount;
                    JSONArray AllCategories=new JSONArray();
                    int last_id=0;
                    for (int i=0; i<CategoriesPageCount; i++){
                        // The four-argument overload puts last_id at the top level of the payload,
                        // next to "auth" and "data".
                        res=CallAPI("POST","GetCategories",i,last_id);
                        // Status is not checked for categories; a non-array body yields null and
                        // the page is skipped.
                        JSONArray tmpAr=res.AsArray();
                        if (tmpAr!=null) {
                            for (int j = 0; j < tmpAr.length(); j++) {
                                o=tmpAr.getJSONObject(j);
                                // Code must be an integer here, unlike the string Code used for
                                // employees.
                                last_id=o.getInt("Code");
                                AllCategories.put(o);
                            }
                        }
                        publishProgress((Math.round(((float)i)/(TotalPageCount)*100)));
                    }
                    tCategory.SaveCategoriesToDB(AllCategories);
                    JSONArray AllItems=new JSONArray();
                    // Restarts the keyset value, since item Codes are independent of category
                    // Codes.
                    last_id=0;
                    for (int i=0; i<ItemsPageCount; i++){
                        res=CallAPI("POST","GetItems",i,last_id);
                        if (res.ErrCode==200) {
                            JSONArray tmpAr=res.AsArray();
                            if (tmpAr!=null) {
                                for (int j = 0; j < tmpAr.length(); j++) {
                                    o=tmpAr.getJSONObject(j);
                                    AllItems.put(o);
                                    last_id=o.getInt("Code");
                                }
                            }
                        }
                        publishProgress((Math.round(((float)i+CategoriesPageCount)/(TotalPageCount)*100)));
                    }
                    TProducts.getInstance().SaveItemsToDB(AllItems);
                }

            }
        } catch (JSONException | ProtocolException e) {
            e.printStackTrace();
        }
    }

    /**
     * Result of one CallAPI. ErrCode stays 0 and AsByteArray null when the request failed before a
     * response, which lets callers test ErrCode == 200 alone.
     */
    public class SRVResult{
        int ErrCode;
        String ErrorMessage;
        byte[] AsByteArray;
        /**
         * Header values are joined with commas; the status line, which has a null key, is left
         * out.
         */
        Map<String,String> headers=new HashMap<>();
        /**
         * The object passed to CallAPI, set only after a completed exchange.
         */
        Object SentData;
        /**
         * Byte count of the body; 0 for an empty body and for a request that never completed.
         */
        int length;

        /**
         * Decodes with the platform default charset; null when no body was read.
         */
        String AsString(){
            if (AsByteArray!=null) return new String(AsByteArray);
            else return null;
        }
        /**
         * Any parse failure, including a null string or a JSON object body, yields null instead of
         * throwing.
         */
        JSONArray AsArray(){
            try {
                return new JSONArray(AsString());
            }
            catch (Exception e) {
                return null;
            }
        }

        /**
         * Same contract as AsArray for a JSON object body.
         */
        JSONObject AsObject(){
            try {
                return new JSONObject(AsString());
            }
            catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Same as the four-argument form with no top-level last_id.
     */
    private SRVResult CallAPI(String Method, String SrvMet, Object data) throws ProtocolException {
        return CallAPI(Method,SrvMet,data,null);
    }
    /**
     * Sends one request and always returns an SRVResult rather than throwing for network, SSL or
     * JSON failures. Those failures leave ErrCode 0 unless a response status had already been
     * read.
     */
    private SRVResult CallAPI(String Method, String SrvMet, Object data,Integer last_id) throws ProtocolException {
        boolean is_online=false;
        SRVResult res=new SRVResult();
        // This early return also skips the online/offline update and the flag reset at the end.
        if (Working) {
            res.ErrCode=403;
            return res;
        }
        try {
            Exchange1C server_1C=new Exchange1C();
            Exchange1C.LoginDetails1C login_details_1C = server_1C.getConnection();

            String adr = login_details_1C.url;
            // null trust managers: the platform's default certificate checks apply
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new java.security.SecureRandom());
            // adr + SrvMet is plain concatenation, so the stored url must end where a service
            // method name can follow.
            HttpsURLConnection conn = (HttpsURLConnection) new URL(adr + SrvMet).openConnection();
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

            if (login_details_1C!=null) {
                String   userCredentials = login_details_1C.auth_header();
                conn.setRequestProperty  ("Authorization", "Basic " + userCredentials);
            }
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setDoOutput(true);
            // Redirects are not followed; a 3xx status comes back as is and is reported through
            // ShowError.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod(Method);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setUseCaches(false);

            // Credentials and device context sent inside the body; "v" is added only when a
            // version name is known.
            JSONObject cred = new JSONObject();
            cred.put("loginName", UserData.getInstance().uname);
            cred.put("Password", UserData.getInstance().pwd());
            cred.put("POSSerial", tMisc.DeviceSN());
            if (POSApplication.version_name!=null) cred.put("v", POSApplication.version_name);
            cred.put("database", UserData.getInstance().ClientName);
            cred.put("EventId", UserData.getInstance().CurrentEventID);
            cred.put("logged_in_employee", POSApplication.logged_in_employee());
            cred.put("dt", tMisc.now());

            // The same login, device, database and event values are also sent as request headers.
            conn.setRequestProperty("loginName",UserData.getInstance().uname);
            conn.setRequestProperty("Password",UserData.getInstance().pwd());
            conn.setRequestProperty("POSSerial",tMisc.DeviceSN());
            conn.setRequestProperty("database",UserData.getInstance().ClientName);
            conn.setRequestProperty("EventId",String.valueOf(UserData.getInstance().CurrentEventID));
            // Body shape: {"last_id":n, "auth":{...}, "data":...}. For example GetItems page 2
            // after Code 40 sends {"last_id":40,"auth":{...},"data":2}. With null data the body is
            // the flat cred object and any last_id is dropped.
            JSONObject payload = null;
            if (data != null) {
                payload = new JSONObject();
                if (last_id!=null) payload.put("last_id",last_id);
                payload.put("auth", cred);
                // Only JSONArray, JSONObject, Integer and String get a "data" key; any other type
                // sends just "auth" (and last_id).
                if (data instanceof JSONArray) payload.put("data", data);
                if (data instanceof JSONObject) payload.put("data", data);
                if (data instanceof Integer) payload.put("data", data);
                if (data instanceof String) payload.put("data", data);
                // The picture's metadata travels in headers, and the body is a single multipart
                // part holding the stored file.
                if (data instanceof tPicture) {
                    // pictures are sent as a multipart upload of the stored file
                    String lineEnd = "\r\n";
                    String twoHyphens = "--";
                    String boundary = "*****";
                    int maxBufferSize = 1024;
                    tPicture picture = (tPicture) data;
                    Context context = POSApplication.getInstance().getAppcontext();
                    FileInputStream fileInputStream = new FileInputStream(new File(context.getFilesDir(), picture.fileName));
                    if (picture.UID != null) conn.setRequestProperty("TAGID", picture.UID);
                    else conn.setRequestProperty("TAGID", "UNTAGGED");
                    conn.setRequestProperty("id",String.valueOf(picture.id));
                    conn.setRequestProperty("TimeStamp",tMisc.TimeStampToStr(picture.TimeStamp));
                    conn.setRequestProperty("EventID",String.valueOf(picture.EventID));
                    conn.setRequestProperty("ShareOnFacebook",String.valueOf(picture.ShareOnFacebook));
                    conn.setRequestProperty("email",String.valueOf(picture.email));
                    conn.setRequestProperty("phone",String.valueOf(picture.phone));
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    // Streams the body in 1024-byte chunks instead of buffering it to compute a
                    // length.
                    conn.setChunkedStreamingMode(maxBufferSize);
                    conn.setRequestMethod(Method);
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                    DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
                    outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                    String connstr = "Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + picture.fileName + "\"" + lineEnd;
                    outputStream.writeBytes(connstr);
                    outputStream.writeBytes(lineEnd);
                    // Reads are sized by available(). When it reports 0, read returns 0, which
                    // ends the loop; an empty file writes no data bytes.
                    int bytesAvailable = fileInputStream.available();
                    int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    byte[] buffer = new byte[bufferSize];
                    int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                    try {
                        while (bytesRead > 0) {
                            try {
                                outputStream.write(buffer, 0, bufferSize);
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            }
                            bytesAvailable = fileInputStream.available();
                            bufferSize = Math.min(bytesAvailable, maxBufferSize);
                            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                        }
                    } catch (Exception e) {
                        ShowError(e.getMessage());
                        e.printStackTrace();
                    }
                    fileInputStream.close();
                    // The closing delimiter ends with two hyphens, marking the end of the
                    // multipart body.
                    outputStream.writeBytes(lineEnd);
                    outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                    outputStream.flush();
                    outputStream.close();
                }
            } else {
                payload = cred;
            }
            // a picture upload above has already sent its multipart body
            if (!(data instanceof tPicture)) {
                String body = payload.toString();
                OutputStream os = conn.getOutputStream();
                // Sent as UTF-8 regardless of the platform charset.
                os.write(body.getBytes("UTF-8"));
                os.close();
            }
            // Reading the status completes the exchange; headers and body are read only after it.
            res.ErrCode = conn.getResponseCode();
            for (Map.Entry<String, List<String>> entries : conn.getHeaderFields().entrySet()) {
                String key = entries.getKey();
                if (key != null) {
                    ArrayList<String> values = new ArrayList<String>(entries.getValue());
                    res.headers.put(key, String.join(",", values));
                }
            }
            res.ErrorMessage = conn.getResponseMessage();
            // Never null, so the length on the next line cannot fail here.
            res.AsByteArray = ReadInputStream(conn);
            res.length=res.AsByteArray.length;
            // Only exactly 200 counts as online; every other status, including other 2xx codes, is
            // shown as a server error toast.
            if (res.ErrCode == 200) {
                is_online = true;
            }
            else {
                ShowError("Error Code: " + res.ErrCode + " Error: " + res.ErrorMessage);
            }
            conn.disconnect();
            res.SentData=data;
        } catch (SocketTimeoutException e) {
        } catch (IOException e) {
        } catch (NoSuchAlgorithmException e) {
        } catch (KeyManagementException e) {
            Working=false;
            MyActivity.ServerBusy=false;
            ShowError("KeyManagementException: " + e.getMessage());

        } catch (JSONException e) {
            Working=false;
            MyActivity.ServerBusy=false;
            ShowError("JSONException: " + e.getMessage());
        }
        // Reached after every path except the 403 guard. It clears both busy flags, and the
        // activity gets the online state directly on the calling thread, unlike the posted
        // progress updates.
        Working=false;
        MyActivity.ServerBusy=false;
        if (act!=null) {
            MyActivity a = act.get();
            if (a!=null) {
                a.setOnlineOffline(is_online);
            }
        }
        return res;
    }

    /**
     * The error stream is used when the server returned an error status with a body; otherwise the
     * normal response stream is read. An IOException ends reading and returns whatever was
     * collected, possibly an empty array but never null.
     */
    private byte[] ReadInputStream(HttpURLConnection conn) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream ErrorStream=conn.getErrorStream();
        InputStream in;
        byte[] buffer = new byte[8192];
        int bytesRead;
        try {
            if (ErrorStream==null) {
                in = new BufferedInputStream(conn.getInputStream());
                while((bytesRead = in.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
            }
            else {
                in = new BufferedInputStream(ErrorStream);
                while((bytesRead = in.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return output.toByteArray();
    }

}
