package au.com.lanvidex.posterminal;

import android.database.Cursor;
import android.posapi.PosApi;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TCart {
    private final static String TAG = "TCart";
    private static TCart tCart = null;

    private double _DBTotal = 0;
    double balance = 0;
    tCustomer customer;
    tPaymentType PaymentType;
    int Refunded = 0;
    int LastId;
    String employee_id;
    //flag, if sale has been synced with server.
    //Then we'll refund sale we'll need to store refund with synced=0
    //and sale with synced=0
    boolean Synced = false;
    String SaleID;
    private String timestamp;

    ArrayList<tItemInCart> items= new ArrayList<>();
    private PosApi mPosSDK = POSApplication.getInstance().mPosApi;

    public static TCart getInstance() {
        if (tCart == null) {
            tCart = new TCart();
        }
        return tCart;
    }

    public double DBTotal() {
        return _DBTotal==0 ? getTotalSumm() : _DBTotal;
    }

    public void PrintKitchenReceipt() {
        StringBuilder sb = new StringBuilder();
        sb.append("*******************************\n");
        sb.append(TillPrinter.SetCentred("KITCHEN ORDER"));
        sb.append("*******************************\n");

        for (int i=0;i<count();i++) {
            tItemInCart item = items.get(i);
            sb.append(item.Name + ".......x " + String.valueOf(item.qty) + "\n");
        }
        sb.append("\n");
        sb.append("\n");
        sb.append("Date/time: " + DateFormat.format("yyyy-MM-dd HH:mm", new Date()) + "\n");
        sb.append("Sale ID: " + String.valueOf(LastId) + "\n");
        TillPrinter.getInstance().PrintText(sb,"");
    }
    public void  PrintReceipt()
    {
        try {

            StringBuilder sb=new StringBuilder();

            sb.append("*****************************\n");
            sb.append(TillPrinter.SetCentred(UserData.getInstance().CompanyName));
            sb.append("*****************************\n");
            sb.append("\n");

            for(int i=0;i<count();i++) {
                tItemInCart item=items.get(i);
                String s=item.Name+" x"+String.valueOf(item.qty);
                String price=tMisc.FmtMoney(item.qty * item.Price);
                for(int j = s.length() + price.length(); j < 32; j++)
                    s += "_";
                s+=price;
                sb.append(s+"\n");
            }
            String s="Total:";
            String price=tMisc.FmtMoney(getTotalSumm());
            for(int j=s.length()+price.length();j<36;j++)
                s+="_";
            s+=price;
            sb.append(s+"\n");
            sb.append("\n");
            if (!UserData.getInstance().ABN.equals("")) {
                sb.append("ABN: " + UserData.getInstance().ABN + "\n");
            }
            sb.append("Date/time: "+ DateFormat.format("yyyy-MM-dd HH:mm", new Date()) + "\n");
            switch (PaymentType) {
                case TCARD: {
                    sb.append("Payed by card\n");
                    break;
                }
                case TNFC: {
                    sb.append("Payed by RFID tag\n");
                    break;
                }

                case TCASH: {
                    sb.append("Payed by cash\n");
                    break;
                }
            }
            sb.append("Sale ID: "+String.valueOf(LastId)+"\n");
            sb.append("\n");
            sb.append("\n");
            sb.append("\n");
            TillPrinter.getInstance().PrintText(sb,"   Thank you! ");
        }
        catch(Exception ex)
        {
        }
    }


    public String PaymentTypeStr() {
        if (PaymentType == tPaymentType.TCARD)
            return "Card";
        if (PaymentType == tPaymentType.TCASH)
            return "Cash";
        if (PaymentType == tPaymentType.TNFC)
            return "NFC Tag";
        return "";
    }

    /**
     * Retrieves Cart from DB based on SaleID.
     * @param SaleId SaleId
     * @return the sale, or null if not found
     */
    TCart GetCart(String SaleId) {
        Cursor c = TDataBase.db.rawQuery("Select * from Sales where SaleID=?", new String[]{SaleId});
        TCart res = null;
        if (c.getCount()>0) {
            c.moveToFirst();
            do {
                res = new TCart();
                tCustomer customer = new tCustomer();
                res.customer = c.isNull(0) ? null : customer.findInDB(c.getString(0)); //get customer for that sale, if any
                res.SaleID = c.getString(1);
                res.timestamp = c.getString(2);
                res.PaymentType = tPaymentType.fromInt(c.getInt(4));
                res.Synced = c.getInt(5) == 1;
                res.Refunded = c.getInt(6);
                res.employee_id = c.getString(7);
                res.balance = c.getDouble(8);
                res.items = GetItems(SaleId);
            }
            while (c.moveToNext());
        }
        c.close();
        return res;
    }

    /**
     * Get all sale items from the DB specified by SaleId
     * @param SaleId SaleId
     * @return all itemsInCart of a sale specified by SaleId
     */
    private ArrayList<tItemInCart> GetItems(String SaleId) {
        ArrayList<tItemInCart> res = new ArrayList<>();
        Cursor c = TDataBase.db.rawQuery("Select * from SalesItems where SaleID=?", new String[]{SaleId});
        if (c.getCount()>0) {
            c.moveToFirst();
            do {
                tItemInCart sale = new tItemInCart(0);
                sale.productid = c.getString(1);
                Cursor c2 = TDataBase.db.rawQuery("Select * from Items where id=?", new String[]{String.valueOf(sale.productid)});
                if (c2.getCount()>0) {
                    c2.moveToFirst();
                    sale.Name = c2.getString(c2.getColumnIndex("Name"));
                }
                c2.close();
                sale.Price = c.getDouble(2); //use stored cost.
                sale.qty = c.getInt(3);
                res.add(sale);
            }
            while (c.moveToNext());
        }
        c.close();
        return res;
    }

    /**
     * Retrieves sales count
     * @return Sales count
     */
    static int GetSalesCount() {
        return TDataBase.GetRecordCount("Sales");
    }

    static transSummary GetTotal(ArrayList<TCart> sales) {
        transSummary res = new transSummary();
        for(TCart cart : sales) {
            if (cart.PaymentType == tPaymentType.TCASH) {
                res.TotalByCash += cart.DBTotal();
            }
            if (cart.PaymentType == tPaymentType.TNFC) {
                res.TotalByNFC += cart.DBTotal();
            }
            if (cart.PaymentType == tPaymentType.TCARD) {
                res.TotalByCard += cart.DBTotal();
            }
        }
        return res;
    }


    /**
     * Retrieve sale from cursor object
     * @param c cursor object
     * @return TCart object
     */
    private TCart getFromCursor(Cursor c) {
        TCart cart = new TCart();
        tCustomer customer = new tCustomer();
        customer.findInDB(c.getString(0));
        cart.customer = c.isNull(0) ? null : customer;
        cart.SaleID = c.getString(1);
        cart.timestamp =  c.getString(2);
        cart._DBTotal = c.getDouble(3);
        cart.PaymentType = tPaymentType.fromInt(c.getInt(4));
        cart.Synced = c.getInt(5)==1;
        cart.Refunded = c.getInt(6); //0-not refunded, 1>-refunded
        cart.items = GetItems(cart.SaleID);
        cart.employee_id = c.getString(7);
        cart.balance = c.getDouble(8);
        return cart;
    }

    /**
     * Get all sales from local DB
     * @param Limit - How many records to retrieve
     * @param NotSyncedOnly If true - only non-synced sales
     * @param ExcludeNonSyncedCustomers Don't retrieve sales linked to
     *                                  customers that have not been synced yet
     * @return Retrieved sales
     */
    ArrayList<TCart> GetAllSales(int Limit,boolean NotSyncedOnly, boolean ExcludeNonSyncedCustomers) {
        ArrayList<TCart> res = new ArrayList<>();
        String whereCase = "";
        if (NotSyncedOnly || ExcludeNonSyncedCustomers) {
            whereCase = " where ";
            if (NotSyncedOnly)
                whereCase = whereCase + "Sales.Synced=0";

            if (ExcludeNonSyncedCustomers) {//only sales of synced customers.
                if (!whereCase.equals(" where ")) {
                    whereCase += " and ";
                }
                //yes we also retrieve sales that aren't linked to any particular customer!
                whereCase += " (Customers.Synced=1 or (Sales.TAGID is null or Sales.TAGID = '' or Sales.TAGID = 'null')) ";
            }
        }

        String s = "Select * from Sales left join Customers on Sales.TAGID = Customers.TAGID" + whereCase;

        s+=" order by TimeStamp desc ";
        if (Limit>0)
            s+=" limit " + String.valueOf(Limit);
        Cursor c = TDataBase.db.rawQuery(s,null);
        if (c.getCount()>0) {
            c.moveToFirst();
            do {
                res.add(getFromCursor(c));
            } while (c.moveToNext());
        }
        c.close();
        return res;
    }

    ArrayList<HashMap<String, String>> AllSalesHashMap(ArrayList<TCart> sales) {
        ArrayList<HashMap<String, String>> res = new ArrayList<>();

        for(TCart c:sales)
        {
            HashMap<String, String> map = new HashMap<>();
            String s;
            if (c.customer != null)
                s = c.customer.FirstName + " " + c.customer.LastName + " (" + c.PaymentType.toStr() + ")\n" + tMisc.formatDate(c.timestamp);
            else
                s = "Unknown customer (" + c.PaymentType.toStr() + ")\n" + tMisc.formatDate(c.timestamp);
            if (c.Refunded==1)
                s+=" REFUNDED";
            map.put("description",s);
            double cost = 0;
            for (tItemInCart i : c.items) cost += i.qty * i.Price;
            map.put("cost", tMisc.FmtMoney(cost));
            map.put("SaleId",String.valueOf(c.SaleID));
            map.put("Refunded",String.valueOf(c.Refunded));
            map.put("Synced", c.Synced?"1":"0");
            res.add(map);
        }
        return res;
    }

    JSONObject toJSON() {
        JSONObject res = new JSONObject();
        try {
            res.put("t",timestamp);
            res.put("ID",SaleID);
            res.put("TagId",customer==null?null:customer.TagID);
            res.put("PaymentType",PaymentType.ordinal());
            res.put("Refunded",Refunded);
            res.put("employee",employee_id);
            res.put("balance",balance);
            JSONArray ar = new JSONArray();
            for(tItemInCart item:items) {
                JSONObject saleItem = new JSONObject();
                saleItem.put("Price",item.Price);
                saleItem.put("Id",item.productid);
                saleItem.put("qty",item.qty);
                ar.put(saleItem);
            }
            res.put("Items",ar);
        } catch (JSONException e) {
            Log.e(TAG, "toJSON: " + e.getMessage() );
        }
        return res;
    }

    /**
     * Remove the item
     * @param id - index in the items ArrayList
     */
    void RemoveItem(int id) {
        items.remove(id);
    }

    /**
     * Count of items in cart
     * @return number of item lines in the cart
     */
    int count() {
        return items.size();
    }

    /**
     * Total count of items in cart, including their Qty.
     * @return sum of qty over all items
     */
    int tot_count() {
        int res = 0;
        for(tItemInCart i:items)
            res += i.qty;
        return res;
    }

    /**
     * finds product in current list by productid
     * if doesn't find, adds it to the cart.
     * if found, increases qty of it by qty value
     * if qty becomes 0 (if qty value was -1), product is removed
     * from the cart
     * @param product
     * @param qty can be 1 or -1
     */
    public void AddItem(tProduct product,int qty) {
        tItemInCart itm = null;
        for(tItemInCart item:items)
            if (Objects.equals(item.productid, product.productid)) {
                itm = item;
                break;
            }
        if (itm==null) {
            tItemInCart s = new tItemInCart(qty);
            s.Price = product.Price;
            s.Barcode = product.Barcode;
            s.Name = product.Name;
            s.productid = product.productid;
            items.add(s);
        } else {
            itm.qty += qty;
            if (itm.qty==0)
                items.remove(itm);
        }
    }

    /**
     * Retrieves sales that are not synced yet with the server
     * @param NotSyncedOnly Whefer to count only not yet synced sales
     * @return Number of sales = number of records in "Sales" table
     */
    static int GetSalesCount(boolean NotSyncedOnly) {
        String countQuery;
        if (NotSyncedOnly)
            countQuery = "SELECT  * FROM Sales where Synced=0";
        else
            countQuery = "SELECT  * FROM Sales";
        Cursor cursor = TDataBase.db.rawQuery(countQuery, null);
        int cnt = cursor.getCount();
        cursor.close();
        return cnt;

    }

    /**
     * Sums up all prices of all SalItems
     * @return sum of all sale item costs, rounded to the cent
     */
    double getTotalSumm() {
        double sum = 0;
        for (tItemInCart sale : items)
            sum += sale.Price * sale.qty;
        return Math.round(sum * 100) / 100.0;
    }

    ArrayList<HashMap<String, String>> GetCartHashMap() {
        ArrayList<HashMap<String, String>> res = new ArrayList<>();
        for (int i=0;i<items.size();i++) {
            HashMap<String, String> map = new HashMap<String, String>();

            map.put("name",items.get(i).Name );
            map.put("info","x"+String.valueOf(items.get(i).qty)+"="+tMisc.FmtMoney(items.get(i).Price*items.get(i).qty));
            res.add(map);

        }
        return res;

    }

    /**
     * Delete sales already synced with the server.
     */
    static void DeleteSyncedSales() {
        Cursor c = TDataBase.db.rawQuery("Select SaleID from Sales where Synced=1",null); //Should delete sales items based on this...
        if ((c!=null) && (c.getCount()>0)) {
            try {
                c.moveToFirst();
                do {
                    int SaleId = c.getInt(0);
                    TDataBase.db.execSQL("Delete from SalesItems where SaleID=" + String.valueOf(SaleId));
                } while (c.moveToNext());
            } catch(Exception e) {
                Log.e("TCart", "deletesynced sales: " + e.getMessage());
            }
        }
        TDataBase.db.execSQL("Delete from Sales where Synced=1");
        assert c != null;
        c.close();
    }

    /**
     * Deletes from local DB records that already synced with remote DB.
     * @param SaleId SaleId
     */
    void DeleteLocalSales(String SaleId) {
        TDataBase.db.execSQL("Delete from SalesItems where SaleID=?", new Object[]{SaleId});
        TDataBase.db.execSQL("Delete from Sales where SaleID=?", new Object[]{SaleId});
    }

    /**
     * Deletes from local DB multiple records of sales that already synced with remote DB.
     * @param todel Json array of SaleIDs to delete
     */
    void DeleteLocalSales(JSONArray todel) {
        for(int i=0;i<todel.length();i++)
            try {
                DeleteLocalSales(todel.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
    }

    void RefundSale() {
        TDataBase.db.execSQL("Update Sales set Refunded=1, Synced=0 where SaleID=?", new Object[]{SaleID});
        TDataBase.db.execSQL("Insert into Refunds Values (NULL,"+(customer==null?"NULL":"'"+customer.TagID+"'")+",'"+ tMisc.now()+"', "
                +String.valueOf(DBTotal())+", "+String.valueOf(PaymentType.ordinal())+", "+
                "0"+","+"'"+POSApplication.logged_in_employee()+"', "+String.valueOf(customer==null?0:customer.Balance)+","+SaleID+")");
    }

    static void SetAllSalesUnsynced() {
        TDataBase.db.execSQL("Update Sales set Synced=0");
    }

    /**
     * Set those sales that have been synced with the server as such
     * @param todel JSONArray of records
     */
    static void SetSyncedLocalSales(JSONArray todel) {
        for(int i=0;i<todel.length();i++)
            try {
                TDataBase.db.execSQL("Update Sales set Synced=1 where SaleID=?", new Object[]{todel.getString(i)});
            } catch (JSONException ignored) {}
    }

    void SaveToDb(boolean changeDate) {
        Cursor c = TDataBase.db.rawQuery("Select SaleID from Sales ORDER BY SaleID DESC LIMIT 1",null);
        try {
            LastId = 1;
            if ((c != null) && (c.getCount() > 0)) {
                c.moveToFirst();
                LastId = c.getInt(0) + 1;
            }
            Date date;
            if (changeDate) {
                date = new Date(System.currentTimeMillis()+3000);
            } else
                date = new Date();

            String TagID = "NULL";
            double balance = 0;
            if (customer!=null) {
                TagID = "'" + customer.TagID +"'";
                balance = customer.Balance;
            }

            TDataBase.db.execSQL("Insert Into Sales Values (" + TagID +"," + String.valueOf(LastId)+",'"
                    + tMisc.TimeStampToStr(date)+"'," + String.valueOf(DBTotal()) + ","+String.valueOf(PaymentType.ordinal())+","
                    + "0,"+ String.valueOf(Refunded)+",'"+ POSApplication.logged_in_employee()+"', "+String.valueOf(balance)+")");

            for(tItemInCart saleItem:items) {
                TDataBase.db.execSQL("Insert Into SalesItems Values (" + String.valueOf(LastId) + ",'"
                        + saleItem.productid + "'," + saleItem.Price + "," + String.valueOf(saleItem.qty) + ")");
            }

        } catch (Exception e) {
            c.close();
            throw e;
        }
        assert c != null;
        c.close();
    }


    public void ClearCart() {
        items.clear();

    }
}
