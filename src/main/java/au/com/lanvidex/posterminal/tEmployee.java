/*
 * Maps an Employees row to an object by column position (tag, ref, two permission flags, image
 * blob, names, PIN) and saves it with insert or replace, so a row that clashes on a unique key is
 * replaced.
 */
package au.com.lanvidex.posterminal;

import android.database.Cursor;

public class tEmployee {
    public String tagUID;
    public String ref;
    public int can_topup_tags;
    public int can_wipe_tags;
    byte [] image;
    public String FirstName;
    public String LastName;
    public String PIN;

    public tEmployee(Cursor cursor)
    {
        tagUID = cursor.getString(0);
        ref = cursor.getString(1);
        can_topup_tags = cursor.getInt(2);
        can_wipe_tags = cursor.getInt(3);
        image = cursor.getBlob(4);
        FirstName = cursor.getString(5);
        LastName = cursor.getString(6);
        PIN = cursor.getString(7);
    }

    public tEmployee(){

    }

    /**
     * Columns are named here, so this order need not match the positions the Cursor constructor
     * reads.
     */
    public void save() {
        TDataBase.db.execSQL("insert or replace into Employees (RFID_TAG, Ref, CanAddMoney, CanWipeTag, FirstName, LastName, Image, PIN) values (?,?,?,?,?,?,?,?)",
                new Object[]{this.tagUID, this.ref, this.can_topup_tags, this.can_wipe_tags, this.FirstName, this.LastName, this.image, this.PIN});
    }
}
