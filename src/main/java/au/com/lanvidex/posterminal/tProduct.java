/*
 * Holds one row of the Items table as a product, loading it by id or from a cursor, deleting it
 * only when TCart.GetSalesCount(true) returns 0, and inserting or updating it by id.
 */
package au.com.lanvidex.posterminal;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class tProduct {
    public String productid;
    public int Code;
    public String Name;
    public Double Price;
    public Bitmap picture;
    public String Barcode;
    public byte[] img_bytes;
    public Integer keycode;
    public String parent;
    public Integer display_on_main_screen;
    public tCategory category;


    public tProduct() {

    }

    /**
     * Reads by fixed column position and skips column 4; it fills neither img_bytes nor parent, so
     * a product loaded this way needs both set before SaveToDB, which writes parent to CategoryID.
     */
    public void load_from_cursor(Cursor cursor){
        this.productid = cursor.getString(0);
        this.Code = cursor.getInt(1);
        this.Name = cursor.getString(2);
        this.Price = cursor.getDouble(3);
        this.Barcode = cursor.getString(5);
        this.keycode = cursor.getInt(6);
        this.display_on_main_screen = cursor.getInt(8);

        if (cursor.isNull(9)){
            this.category = null;
        }else{
            this.category = new tCategory(cursor.getString(9));
        }


        byte[] pict;
        pict = cursor.getBlob(7);
        // A null or empty blob leaves picture null; otherwise the bytes are decoded into a Bitmap.
        if (pict!=null && pict.length>0) {
            this.picture = BitmapFactory.decodeByteArray(pict, 0, pict.length);
        }else {
            this.picture = null;
        }

    }

    /**
     * With no matching row, every field keeps its default, productid included.
     */
    public tProduct(String id) {
        String SQL = "Select * from Items where id=?";
        Cursor cursor = TDataBase.db.rawQuery(SQL, new String[]{id});
        int cnt = cursor.getCount();
        if (cnt > 0) {
            cursor.moveToFirst();
            load_from_cursor(cursor);
        }
        cursor.close();
    }

    public boolean delete(){
        if (TCart.GetSalesCount(true)==0) {
            String SQL = "delete from Items where id=?";
            TDataBase.db.execSQL(SQL, new String[]{this.productid});
            return true;
        }else{
            return false;
        }
    }

    /**
     * bindString and bindBlob reject null, so Name, Barcode and img_bytes must be set, and Price,
     * keycode and display_on_main_screen non-null for unboxing. A null parent is stored as NULL.
     */
    public void SaveToDB(){

        String SQL;
        SQL="Select count(*) from  Items where id=?";
        Cursor cursor = TDataBase.db.rawQuery(SQL, new String[]{productid});
        cursor.moveToFirst();
        // count(*) always returns one row, so moveToFirst cannot land on an empty cursor; a count
        // of zero means the id is new.
        boolean isnew=(cursor.getInt(0)==0);
        cursor.close();

        SQLiteStatement stmt;
        // index of the first bound column after the optional leading id
        int i = 1;

        if (isnew) {
            stmt = TDataBase.db.compileStatement("Insert into Items " +
                    "(id, Code, Name, Price, Qty, " +
                    "Barcode, keycode, Image, display_on_main_screen, " +
                    "CategoryID) values " +
                    "(?,?,?,?,?," +
                    "?,?,?,?," +
                    "?)");
            stmt.bindString(1,productid);
            // Moves the field bindings past the id placeholder, so on insert Code binds to 2 and
            // CategoryID to 10.
            i = 2;
        } else {
            stmt = TDataBase.db.compileStatement(
                    "Update Items Set " +
                    "Code=?, Name=?, Price=?, Qty=?, " +
                    "Barcode=?, keycode=?, Image=?, display_on_main_screen=?, " +
                    "CategoryID=? " +
                    "where id=?");
            // i is still 1 here, so i+9 binds productid to 10, the where placeholder after the
            // nine set columns.
            stmt.bindString(i+9,productid);
        }

        stmt.bindLong(i,Code);
        stmt.bindString(i+1,Name);
        stmt.bindDouble(i+2,Price);
        // Qty is always written as 0, so saving an existing product also resets its stored
        // quantity.
        stmt.bindLong(i+3,0);//Qty
        stmt.bindString(i+4,Barcode);
        stmt.bindLong(i+5,keycode);
        stmt.bindBlob(i+6,img_bytes);
        stmt.bindLong(i+7,display_on_main_screen);
        if (parent == null) stmt.bindNull(i+8);
        else stmt.bindString(i+8,parent);
        stmt.execute();
    }
}
