/*
 * Maps rows of the ItemCategories table to category objects and writes them back. Rows are read by
 * column position: 0 id, 1 Code, 2 parent id, 3 Name. LoadAllCategories fills a static list sorted
 * by name. GetAllCategories returns that list without querying, so it matches the table only as of
 * the last load. saveToDB picks insert or update by counting rows with the same id, while
 * SaveCategoriesToDB empties the table and refills it from a JSON array.
 */
package au.com.lanvidex.posterminal;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class tCategory {
    String id; //final unique ref for cat
    String parentID;
    int Code;
    String Name;

    final static int NO_CATEGORY = -3;
    final static int ALL_PRODUCTS = -2;
    final static int FAVORITES = -4;
    final static int UNDEFINED = -5;

    public tCategory()
    {

    }

    public void delete()
    {
        // Items in this category are detached first, so no item keeps a CategoryID whose row no
        // longer exists.
        TDataBase.db.execSQL("Update Items set CategoryID=NULL where CategoryID = ?", new String[]{id});
        TDataBase.db.execSQL("delete from ItemCategories where id=?", new String[]{id});

    }


    public tCategory(Cursor c)
    {
        id = c.getString(0);
        if(c.isNull(2)) parentID = null;
        else
           parentID = c.getString(2);
        Code = c.getInt(1);
        Name = c.getString(3);
    }

    /**
     * Uses the same column mapping as the Cursor constructor, but fills and returns a new instance
     * instead of this one.
     */
    private tCategory GetCategoryFromCursor(Cursor c)
    {
        tCategory new_category = new tCategory();
        new_category.id = c.getString(0);
        if(c.isNull(2)) new_category.parentID = null;
        else
            new_category.parentID = c.getString(2);
        new_category.Code = c.getInt(1);
        new_category.Name = c.getString(3);
        return new_category;
    }


    static private ArrayList<tCategory> _categories = new ArrayList<>();

    static void LoadAllCategories()
    {
        // Until the new list is assigned at the end, GetAllCategories returns null rather than the
        // old list.
        _categories = null;
        ArrayList<tCategory> res = new ArrayList<>();
        Cursor c = TDataBase.db.rawQuery("Select * from ItemCategories order by Name ASC", null);
        // An empty table leaves an empty list, not null.
        if (c.getCount()>0)
        {
            c.moveToFirst();
            do
            {
                res.add(new tCategory(c));

            } while (c.moveToNext());

        }
        c.close();
        _categories = res;
    }


    public static ArrayList<tCategory> GetAllCategories()
    {
        return _categories;
    }


    /**
     * When no row has this id, id is set to null, which is how a caller can tell the lookup
     * failed; the other fields stay at their defaults.
     */
    tCategory(String _id)
    {

        Cursor c = TDataBase.db.rawQuery("Select * from ItemCategories where id=?", new String[]{String.valueOf(_id)});
        int cnt = c.getCount();
        if (cnt>0)
        {
            c.moveToFirst();
            id = _id;
            Code = c.getInt(1);
            parentID = c.getString(2);
            Name = c.getString(3);
        }
        c.close();
        if (cnt==0)
        {
            id =null;
        }
    }

    public void saveToDB()
    {
        String sql = "Select count(*) from ItemCategories where id=?";
        Cursor c = TDataBase.db.rawQuery(sql,new String[]{id});
        c.moveToFirst();
        int existing = c.getInt(0);
        c.close();

        SQLiteStatement s;
        // i tracks the next placeholder. Insert binds id at 1, then Code at 2, parent at 3 and
        // Name at 4. Update binds id to the WHERE placeholder at 3+1=4, then Code at 1, parent at
        // 2 and Name at 3.
        int i = 1;
        if (existing==0)
        {
            s = TDataBase.db.compileStatement("Insert into ItemCategories (id, Code, parentid, Name) values (?,?,?,?)");
            s.bindString(i,id);
            i++;
        }
        else
        {
            s = TDataBase.db.compileStatement("Update ItemCategories set Code=?, parentid=?, Name=? where id=?");
            s.bindString(3+i,id);
        }

        s.bindLong(i,Code);
        i++;
        if (parentID == null)
        {
            s.bindNull(i);
        }
        else
        {
            s.bindString(i, parentID);
        }
        i++;
        s.bindString(i,Name);
        s.execute();
        s.close();
    }

    static void SaveCategoriesToDB(JSONArray categoies)
    {
       try {
           // Every existing row is removed before inserting. If a JSON entry fails to parse, the
           // loop stops there, so only the entries before it end up in the table.
           TDataBase.db.execSQL("delete from ItemCategories"); //delete old cats
           for (int i = 0; i < categoies.length(); i++) {
               JSONObject category = categoies.getJSONObject(i);
               String s = "Insert into ItemCategories (id, Code, ParentId, Name) values (?,?,?,?)";
               SQLiteStatement insertStmt = TDataBase.db.compileStatement(s);
               insertStmt.bindString(1, category.getString("Ref"));
               insertStmt.bindLong(2, category.getInt("Code"));
               if(category.isNull("parentid"))
                   insertStmt.bindNull(3);
               else
                   insertStmt.bindString(3, category.getString("parentid"));
               insertStmt.bindString(4, category.getString("name"));
               insertStmt.execute();
               insertStmt.close();
           }
       }
        catch (JSONException e) {
           Log.e("SAVE_CATEGORIES_TO_DB",e.getMessage());
       }

    }

}
