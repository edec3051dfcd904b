/*
 * Reads and writes the Employees table through TDataBase.db. It looks employees up by rowid, tag
 * UID or name search, deletes them, stores rows built from JSON, and saves photos.
 * LoadAllEmployees caches every row, sorted by last name, in _all_employees. TotalCount and
 * get_all_employees read that cache, so they need LoadAllEmployees to have run first. Every cursor
 * opened here is closed before the method returns.
 */
package au.com.lanvidex.posterminal;

import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

class Employees {
    private static ArrayList<tEmployee> _all_employees = null;
    /**
     * Holds the row count of the last LoadFromDb search. GetHashMap resets it to 0 for search
     * strings that are too short.
     */
    static int LoadedCount = 0;

    /**
     * Returns null when no row has that rowid.
     */
    static tEmployee getById(int id)
    {
        tEmployee employee = null;
        Cursor c = TDataBase.db.rawQuery("Select * from Employees where rowid=?", new String[]{String.valueOf(id)});
        if (c.moveToFirst()) employee = new tEmployee(c);
        c.close();
        return employee;
    }

    static int TotalCount()
    {
        return _all_employees.size();
    }

    /**
     * Returns the RFID_TAG of one employee whose Image equals the one-byte blob x'00', or null if
     * there is none. SaveEmpPhoto is what overwrites Image for a tag.
     */
    public static String getUnloadedPhoto(){
        Cursor c = TDataBase.db.rawQuery("Select RFID_TAG from Employees where Image = x'00' limit 1", null);
        String res = null;
        if (c.getCount() > 0){
            c.moveToFirst();
            res = c.getString(0);
        }
        c.close();
        return res;
    }

    private static ArrayList<tEmployee> LoadFromDb(String SearchStr)
    {
        ArrayList <tEmployee> res = new ArrayList<>();
        String SqlQuery = "Select * from Employees";
        String[] args = null;

        // An empty search loads every row. Otherwise the term is matched as a substring of the
        // first or last name with LIKE, which SQLite treats as case-insensitive for ASCII. For
        // example, an matches Dana and Anton.
        if (!Objects.equals(SearchStr, "")) {
            SqlQuery += " where FirstName like ? or LastName like ?";
            args = new String[]{"%" + SearchStr + "%", "%" + SearchStr + "%"};
        }

        Cursor c = TDataBase.db.rawQuery(SqlQuery, args);
        if (c.getCount() > 0){
            c.moveToFirst();
            do {
                tEmployee customer = new tEmployee(c);
                res.add(customer);
            } while (c.moveToNext());
        }
        c.close();
        LoadedCount = res.size();
        return res;
    }

    public static tEmployee getByTAG_UID(String TAG_UID){
        if (TAG_UID == null) return null;
        tEmployee employee = null;
        // If several rows share a tag, the loop keeps the last row read. With no match, or a null
        // UID, the result is null.
        Cursor c = TDataBase.db.rawQuery("Select * from Employees where RFID_TAG=?", new String[]{TAG_UID} );
        if (c.getCount() > 0){
            c.moveToFirst();
            do {
                employee = new tEmployee(c);
            }while (c.moveToNext());
        }
        c.close();
        return employee;
    }

    /**
     * A null id deletes every employee. Otherwise only rows with that tag are removed.
     */
    static void delete_emploee(String id){
        if (id == null)
            TDataBase.db.execSQL("delete from Employees ");
        else TDataBase.db.execSQL("delete from Employees where RFID_TAG = ?", new String [] {id});
    }

    static ArrayList <HashMap<String, Object>> GetHashMap(String SearchStr)
    {
        ArrayList <HashMap<String, Object>> res = new ArrayList<>();
        // Searches shorter than 2 characters run no query and return an empty list.
        if (SearchStr.length() < 2)
        {
            LoadedCount = 0;
            return res;
        }
        ArrayList <tEmployee> employees = LoadFromDb(SearchStr);

        for (tEmployee employee : employees) {
            HashMap<String, Object> hm = new HashMap<>();
            String s = employee.FirstName + " " + employee.LastName;
            hm.put("name", s);
            // The id is the rowid found again by tag, so it can be passed straight to getById.
            hm.put("id", String.valueOf(DatabaseUtils.longForQuery(TDataBase.db, "Select rowid from Employees where RFID_TAG=?", new String[]{employee.tagUID})));
            res.add(hm);
        }
        return res;
    }

    static void LoadAllEmployees(){
        ArrayList <tEmployee> res = new ArrayList<>();
        Cursor c = TDataBase.db.rawQuery("Select * from Employees order by LastName ASC", null);
        if (c.getCount() > 0){
            c.moveToFirst();
            do {
                res.add(new tEmployee(c));
            } while (c.moveToNext());
        }
        c.close();
        _all_employees = res;
    }

    static ArrayList<tEmployee> get_all_employees(){
        return _all_employees;
    }

    static void SaveEmpPhoto(String tagID, byte[] img){
        TDataBase.db.execSQL("update Employees set Image=? where RFID_TAG=?", new Object[]{img, tagID});
    }

    /**
     * Code and PIN are trimmed before they are stored. The JSON key CanWipeTags fills the column
     * CanWipeTag. A missing or wrongly typed key raises JSONException, which is rethrown unchecked
     * before anything is written.
     */
    static void SaveEmployee(JSONObject employees, byte[] img){
        try {
            TDataBase.db.execSQL("insert or replace into Employees (RFID_TAG, Ref, CanAddMoney, CanWipeTag, FirstName, LastName, Image, PIN)" +
                            " values (?,?,?,?,?,?,?,?)",
                    new Object[]{
                    employees.getString("Code").trim(),
                    employees.getString("Ref"),
                    employees.getInt("CanAddMoney"),
                    employees.getInt("CanWipeTags"),
                    employees.getString("FirstName"),
                    employees.getString("LastName"),
                    img,
                    employees.getString("PIN").trim()});
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

    }
}
