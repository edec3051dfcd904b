/*
 * Stores images linked to a tag id. An object built from a bitmap takes the current event id.
 * SavetoDB writes it as a JPEG to the app's private files and inserts a Pictures row holding that
 * file name. An object built from a Cursor reads the row back and loads the file's bytes into
 * asByteArray, which bitmap() decodes on each call. bm is set only by the bitmap constructor, so
 * only such an object can be saved.
 */
package au.com.lanvidex.posterminal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class tPicture {

    public int id;
    public String UID;
    public int EventID;

    private Bitmap bm;

    public boolean Synced;
    public String fileName;
    public Date TimeStamp;
    public byte[] asByteArray;

    public int ShareOnFacebook;
    public String email;
    public String phone;

    /**
     * Returns null when no bytes were loaded, for example when the file could not be opened.
     */
    public Bitmap bitmap()
    {
        if (asByteArray!=null && asByteArray.length>0) {
            return BitmapFactory.decodeByteArray(asByteArray, 0, asByteArray.length);
        }
        else
            return null;
    }

    public  tPicture(String UID, Bitmap bm)
    {
       this.UID = UID;
       this.EventID = UserData.getInstance().CurrentEventID;
       this.bm = bm;
    }

    /**
     * Columns by position: 0 id, 1 tag, 2 event, 3 synced flag, 4 file name, 5 time stamp, 6 share
     * flag, 7 email, 8 phone.
     */
    public tPicture(Cursor cursor)
    {
        id = cursor.getInt(0);
        UID = cursor.getString(1);
        EventID = cursor.getInt(2);
        Synced = cursor.getInt(3) == 1;
        fileName = cursor.getString(4);

        ShareOnFacebook = cursor.getInt(6);
        email = cursor.getString(7);
        phone = cursor.getString(8);

        // The whole file is read into an array sized to its length; if the file can't be opened,
        // asByteArray stays null.
        try {
            Context context = POSApplication.getInstance().getAppcontext();
            File file = new File(context.getFilesDir(), fileName);
            FileInputStream in = new FileInputStream(file);
            asByteArray = new byte[(int) file.length()];
            in.read(asByteArray);
            in.close();
        } catch (IOException e) {
           e.printStackTrace();
        }

        TimeStamp = tMisc.DateFromString(cursor.getString(5));
    }

    /**
     * Marks the row with the given id, not this object's id field.
     */
    public void SetSynced(int id)
    {
        TDataBase.db.execSQL("Update Pictures set Synced=1 where id="+String.valueOf(id));
    }

    /**
     * Compresses at JPEG quality 100 and writes the file before inserting the row, so the row only
     * points at a file already written. Returns false on IOException. email and phone must be
     * non-null, since bindString rejects null.
     */
    public boolean SavetoDB(boolean ShareToFacebook, String phone, String email)
    {
       try {
           ByteArrayOutputStream bos = new ByteArrayOutputStream();
           bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
           byte[] bArray = bos.toByteArray();

           String sql = "Insert into Pictures(TAGID, EventID, Synced, FileName, TimeStamp, ShareOnFacebook, email, phone) values(?,?,?,?,?,?,?,?)";
           SQLiteStatement insertStmt = TDataBase.db.compileStatement(sql);
           insertStmt.clearBindings();
           if (UID != null)
               insertStmt.bindString(1, UID);
           else
               insertStmt.bindNull(1);

           Context context = POSApplication.getInstance().getAppcontext();
           // For example, UID "A1" and event 7 give "<stamp>_A17.jpg", the stamp to the millisecond.
           // A null UID appears as "null".
           String fileName = tMisc.TimeStamp("yyyy-MM-dd-HH-mm-ss-SSS") + "_" + UID + String.valueOf(EventID) + ".jpg";
           FileOutputStream outputStream;

           outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
           outputStream.write(bArray);
           outputStream.close();

           insertStmt.bindLong(2, EventID);
           // New pictures start unsynced.
           insertStmt.bindLong(3, 0);
           insertStmt.bindString(4, fileName);
           insertStmt.bindString(5, tMisc.TimeStamp(""));
           insertStmt.bindLong(6, ShareToFacebook ? 1 : 0);
           insertStmt.bindString(7, email);
           insertStmt.bindString(8, phone);

           insertStmt.execute();
           insertStmt.close();
           return true;
       }
       catch (IOException e)
       {
          e.printStackTrace();
          return false;
       }
    }
}
