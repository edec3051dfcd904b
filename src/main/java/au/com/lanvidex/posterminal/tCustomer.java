/*
 * Holds one customer, keyed by tag id, and moves it between the Customers table, JSON and two
 * fixed byte layouts: a 52-byte profile and a 16-byte balance block with a CRC32. findInDB fills
 * the object from the row for a tag, and SaveToDB then updates that row or inserts a new one. The
 * Synced column records whether a row has been sent: SaveToDB can clear it, UpdateSyncedCustomers
 * sets it per tag and unSyncAll clears it on every row. SaveToDB writes Balance, while
 * lastKnownBalance holds the value read from the row.
 */
package au.com.lanvidex.posterminal;

import android.database.Cursor;
import android.database.DatabaseUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class tCustomer {
    int CustomerID = -1;
    String TagID;
    String FirstName = "";
    String LastName = "";
    String PhoneNr = "";
    String EMail = "";
    double Balance = 0.0;
    double AddToBalance = 0.0;
    double lastKnownBalance;
    int LastKnownTopUpID;
    int DOB = 0;
    int postcode;
    String TicketNr;
    Date lastScanned;
    int LastTopUpID;
    /**
     * Starts at 1. findInDB sets it to 0 when the tag has no row, and SaveToDB stores it only
     * while WritingOp is true.
     */
    int LastWriteFailure = 1;
    boolean WritingOp = false;
    boolean Synced; //whether saved to server or no
    TCommResult CommRes;
    String ResponseText;

    /**
     * DOB counts days from the date tMisc.GetDate gives for 01/01/1900: DOB 0 is that date and DOB
     * 31 gives 1 February 1900.
     */
    Date GetDOB()
    {
        Date start = tMisc.GetDate("01/01/1900");
        Calendar c = Calendar.getInstance();
        c.setTime(start);
        c.add(Calendar.DAY_OF_MONTH, DOB);
        return c.getTime();
    }
    /**
     * The millisecond gap is truncated to whole days, so 10 days and 5 hours gives 10. Any
     * exception, including a null date, leaves DOB unchanged.
     */
    void setDOB(Date dt)
    {
        try {
            Date start = tMisc.GetDate("01/01/1900");
            long diff = dt.getTime() - start.getTime();
            DOB = Integer.parseInt(String.valueOf(
                    TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS)));
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Columns are read by position 0 to 13. Names and phone are taken from the row only when still
     * empty, so values set beforehand win over the stored ones.
     */
    private void takeFromDb(Cursor c)
    {
        TagID = c.getString(0);
        if (Objects.equals(FirstName,""))
            FirstName = c.getString(1);
        if (Objects.equals(LastName,""))
            LastName = c.getString(2);
        if (Objects.equals(PhoneNr,""))
            PhoneNr = c.getString(3);
        EMail = c.getString(4);
        DOB = c.getInt(5);
        postcode = c.getInt(6);
        TicketNr = c.getString(7);
        lastKnownBalance = c.getDouble(8);
        Synced = c.getInt(9) == 1;
        CustomerID = c.getInt(10);
        lastScanned = tMisc.DateFromString(c.getString(11));
        LastKnownTopUpID = c.getInt(12);
        LastWriteFailure = c.getInt(13);
    }

    /**
     * TagID is kept even when no row matches; in that case only LastWriteFailure changes. Returns
     * this so a new object can be filled in one expression.
     */
    public tCustomer findInDB(String TagID)
    {
        this.TagID = TagID;
        String sql = "Select * from Customers where TAGID=?";
        Cursor c = TDataBase.db.rawQuery(sql,new String[]{String.valueOf(TagID)});
        if (c.getCount()>0) {
            c.moveToFirst();
            takeFromDb(c);
        }
        else
        {
           LastWriteFailure = 0;
        }
        c.close();
        return this;
    }

    /**
     * Counts by fetching the matching rows and taking the cursor's row count.
     */
    static int  GetCustomersCount(boolean NotSyncedOnly)
    {
        String countQuery;
        if (NotSyncedOnly)
            countQuery = "SELECT  * FROM Customers where Synced=0";
        else
            countQuery = "SELECT  * FROM Customers";
        Cursor cursor = TDataBase.db.rawQuery(countQuery, null);
        int cnt =  cursor.getCount();
        cursor.close();
        return cnt;
    }

    /**
     * An entry that can't be read as a string is logged and skipped; the remaining tags are still
     * marked.
     */
    static void UpdateSyncedCustomers(JSONArray TagNrs)
    {
        for(int i = 0; i < TagNrs.length(); i++){
            try {
                TDataBase.db.execSQL("Update Customers set Synced=1 where TAGID=?", new Object[]{TagNrs.getString(i)});
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    static ArrayList<tCustomer> AllCustomers(int limit, boolean NotSyncedOnly)
    {
        ArrayList<tCustomer> res = new ArrayList<>();
        String s;
        if (NotSyncedOnly)
            s = "Select * from Customers where Synced=0";
        else
            s = "Select * from Customers";
        // A limit of zero or below fetches every row; a limit of 50 appends " limit 50".
        if (limit>0)
            s += " limit " + String.valueOf(limit);
        Cursor c = TDataBase.db.rawQuery(s,null);
        if (c.getCount()>0)
        {
            c.moveToFirst();
            do
            {
                tCustomer cust = new tCustomer();
                cust.takeFromDb(c);
                res.add(cust);

            } while (c.moveToNext());

        }
        c.close();
        return res;
    }

    static ArrayList<HashMap<String, String>> AllCustomersHashMap()
    {
        ArrayList<HashMap<String, String>> res = new ArrayList<>();
        for (tCustomer c : AllCustomers(0,false))
        {
            HashMap<String, String> map = new HashMap<>();
            // The list row shows the full name with the tag id on a second line.
            map.put("name",c.FirstName+" "+c.LastName+"\n"+c.TagID);
            map.put("lastbalance",tMisc.FmtMoney(c.lastKnownBalance));
            map.put("Synced",String.valueOf(c.Synced));
            res.add(map);
        }
        return res;
    }

    JSONObject toJSON()
    {
        JSONObject res = new JSONObject();
        try {
            res.put("TagID", TagID);
            res.put("FirstName", FirstName);
            res.put("LastName", LastName);
            res.put("PhoneNr", PhoneNr);
            res.put("EMail", EMail);
            res.put("DOB", DOB);
            // CustomerID goes out as ServerID, and the balance sent is lastKnownBalance, not
            // Balance.
            res.put("ServerID", CustomerID);
            res.put("TicketNr", TicketNr);
            res.put("last_balance", lastKnownBalance);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Reads the layout getByteArray writes: 0-15 first name, 16-31 last name, 33-43 phone, 44-47
     * postcode and 48-51 DOB; byte 32 is not read. alldata needs at least 52 bytes. trim strips
     * NUL and space padding.
     */
    void SetFormByteArray(byte[] alldata)
    {
        byte[] data = new byte[16];
        //first name
        System.arraycopy(alldata, 0, data, 0, 16);
        FirstName = new String(data).trim();
        //last name
        System.arraycopy(alldata, 16, data, 0, 16);
        LastName = new String(data).trim();
        //phone nr
        System.arraycopy(alldata, 33, data, 0, 11);
        // Only 11 bytes are decoded because the shared buffer still holds last-name bytes past
        // that point.
        PhoneNr = new String(data, 0, 11).trim();
        //postcode
        System.arraycopy(alldata, 44, data, 0, 4);
        postcode = tMisc.bytesToInt(data);
        //DOB
        System.arraycopy(alldata, 48, data, 0, 4);
        DOB = tMisc.bytesToInt(data);
    }

    /**
     * Bytes 0-3 hold the balance in cents, 4-7 LastTopUpID and 8-11 CustomerID, each big-endian as
     * ByteBuffer writes by default. Bytes 12-15 hold part of a CRC32 over those twelve bytes. For
     * example, 7.25 is stored as 725.
     */
    byte[] getBalanceDataBytes(double neededBal)
    {
        byte[] BalanceData = new byte[16];
        byte[] _balance = new byte[4];
        byte[] _LastTopUpID = new byte[4];
        byte[] _CustomerID = new byte[4];
        ByteBuffer.wrap(_balance).putInt((int)Math.round(100.0*neededBal));
        ByteBuffer.wrap(_LastTopUpID).putInt(LastTopUpID);
        ByteBuffer.wrap(_CustomerID).putInt(CustomerID);

        System.arraycopy(_balance,0,BalanceData,0,4);
        System.arraycopy(_LastTopUpID,0,BalanceData,4,4);
        System.arraycopy(_CustomerID,0,BalanceData,8,4);
        CRC32 crc32 = new CRC32();
        byte[] data = tMisc.MergeArrays(_balance,_LastTopUpID);
        data = tMisc.MergeArrays(data,_CustomerID);
        crc32.update(data);
        // The first four bytes of tMisc.longToBytes of the CRC value are kept.
        System.arraycopy(tMisc.longToBytes(crc32.getValue()),0,BalanceData,12,4);
        return BalanceData;
    }


    /**
     * Byte 32 is left zero. Each copy takes a fixed length, so tMisc.BytesFromString must return
     * at least 16 bytes for the names and 11 for the phone.
     */
    byte [] getByteArray(){ //52 bytes
        byte[] res = new byte[52];
        System.arraycopy(tMisc.BytesFromString(FirstName),0,res,0,16);
        System.arraycopy(tMisc.BytesFromString(LastName),0,res,16,16);
        System.arraycopy(tMisc.BytesFromString(PhoneNr),0,res,33,11);
        System.arraycopy(tMisc.intToBytes(postcode),0,res,44,4);
        System.arraycopy(tMisc.intToBytes(DOB),0,res,48,4);
        return res;
    }

    /**
     * Always returns true; its only effect is to name a customer with no first or last name
     * "Unknown".
     */
    boolean Valid()
    {
        boolean isUnknown = (FirstName.equals("") && LastName.equals(""));
        if (isUnknown) {
            FirstName = "Unknown";
            LastName = "";
        }

        return true;
    }

    String CustomerInfo()
    {
        String s = "#"+TagID+"\n"+FirstName+ " "+LastName+"\n";
        // A Balance of -1.0 marks a balance that could not be read.
        if (Balance != -1.0)
            s += "Balance: "+tMisc.FmtMoney(Balance);
        else
            s+= "failed to read the balance";
        return s;
    }

    /**
     * Compares profile fields and CustomerID only; TagID, postcode, TicketNr and balances are
     * ignored, and a null argument gives false.
     */
    boolean isEqual(tCustomer cust) {
        boolean res = true;
        if (cust != null)
        {
            if (!Objects.equals(FirstName, cust.FirstName)) res = false;
            if (!Objects.equals(LastName, cust.LastName)) res = false;
            if (!Objects.equals(PhoneNr, cust.PhoneNr)) res = false;
            if (!Objects.equals(EMail, cust.EMail)) res = false;
            if (!Objects.equals(CustomerID, cust.CustomerID)) res = false;
            if (!Objects.equals(DOB, cust.DOB)) res = false;
        }
        else  res = false;
        return res;
    }

    static void unSyncAll()
    {
        TDataBase.db.execSQL("Update Customers set Synced=0");
    }

    /**
     * True for null or an empty string; whitespace counts as a value.
     */
    private boolean isNothing(String value)
    {
        boolean res = true;
        if ((value != null) && !Objects.equals(value,""))
            res = false;
        return res;
    }


    /**
     * Looks up the tag, then updates or inserts. The update sets text fields only when non-empty,
     * DOB only when non-zero and WriteFailure only while WritingOp, but always sets ServerID,
     * LastBalance, LastScanned and LastKnownTopUpId. Text is quoted with sqlEscapeString. For
     * example, FirstName "Ann" with other text empty, DOB 0 and unSync false gives
     * FirstName='Ann',ServerID=…,LastBalance=…,LastScanned='…',LastKnownTopUpId=….
     */
    void SaveToDB(boolean unSync)
    {
        String sql = "Select * from Customers where TAGID=?";
        Cursor c = TDataBase.db.rawQuery(sql,new String[]{String.valueOf(TagID)});
        String setStr="";
        if (!isNothing(FirstName))
            setStr+="FirstName="+ DatabaseUtils.sqlEscapeString(FirstName)+",";
        if (!isNothing(LastName))
            setStr+="LastName="+DatabaseUtils.sqlEscapeString(LastName)+",";
        if (!isNothing(PhoneNr))
            setStr+="Phone="+DatabaseUtils.sqlEscapeString(PhoneNr)+",";
        if (!isNothing(EMail))
            setStr+="EMail="+DatabaseUtils.sqlEscapeString(EMail)+",";
        setStr+="ServerID="+String.valueOf(CustomerID)+",";
        setStr+="LastBalance="+String.valueOf(Balance)+",";
        setStr+="LastScanned='"+tMisc.TimeStamp("")+"',";
        setStr+="LastKnownTopUpId="+String.valueOf(LastTopUpID)+",";
        if (WritingOp)
            setStr+="WriteFailure="+String.valueOf(LastWriteFailure)+",";

        if (DOB != 0)
            setStr+="DOB='"+String.valueOf(DOB)+"',";
        if (!isNothing(TicketNr))
            setStr+="TicketBarcode="+DatabaseUtils.sqlEscapeString(TicketNr)+",";

        if (unSync) setStr+= "Synced=0,";

        // Drops the trailing comma; setStr is never empty here because ServerID and the others are
        // always appended.
        if (!Objects.equals(setStr,""))
            setStr = setStr.substring(0, setStr.length() - 1);
        if (c!=null) {
            if (c.getCount() > 0) {
                if (!isNothing(setStr))
                    TDataBase.db.execSQL("Update Customers set "+setStr+" where TAGID=?",
                            new Object[]{String.valueOf(TagID)});
            }
            else //insert
            {
               // Values are positional, so they must follow the table's column order. Synced is
               // fixed at 0 here whatever unSync says, and String.valueOf turns a null text field
               // into the string "null".
               TDataBase.db.execSQL("Insert into Customers values (?,?,?,?,?,?,?,?,?,0,?,?,?,?)",
                    new Object[]{String.valueOf(TagID), String.valueOf(FirstName), String.valueOf(LastName),
                    String.valueOf(PhoneNr), String.valueOf(EMail), DOB, postcode, String.valueOf(TicketNr),
                    Balance, CustomerID, tMisc.TimeStamp(""), LastTopUpID,
                    (WritingOp?LastWriteFailure:0)});
            }
        }
        c.close();
    }


}
