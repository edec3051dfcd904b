/*
 * Loads rows of the Pictures table into tPicture objects and maintains their Synced flag,
 * including deleting synced rows together with their files under the app's files directory.
 */
package au.com.lanvidex.posterminal;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;

public class tPictures {
    int count;
    ArrayList<tPicture>  pictures;
    tPictures(){

    }
    /**
     * Builds the query from its arguments, oldest TimeStamp first; with NotSyncedOlny true and
     * limit 5 it reads up to five rows whose Synced is 0, while a limit of 0 or below means no
     * limit.
     */
    tPictures(boolean NotSyncedOlny, int limit){
        String SQL="select * from Pictures ";
        if (NotSyncedOlny) SQL=SQL+"where Synced=0 ";
        SQL=SQL+" order by TimeStamp ";
        if (limit>0) SQL=SQL+"limit "+String.valueOf(limit);
        Cursor cursor = TDataBase.db.rawQuery(SQL, null);
        count=cursor.getCount();
        pictures=new ArrayList<tPicture>();
        if (count>0) {
            cursor.moveToFirst();
            do
            {
                tPicture  pict=new tPicture(cursor);
                pictures.add(pict);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
    }

    void unSync() {
        TDataBase.db.execSQL("update Pictures set Synced=0");
    }

    /**
     * Each file path comes from column 4 and resolves against the app's files directory; count
     * becomes the number of synced rows while pictures is left empty.
     */
    void ClearSynced(){
        String SQL="select * from Pictures where Synced=1 ";
        Cursor cursor = TDataBase.db.rawQuery(SQL, null);
        count=cursor.getCount();
        pictures=new ArrayList<tPicture>();
        boolean ok=true;
        Context cntxt = POSApplication.getInstance().getAppcontext();
        if (count>0) {
            cursor.moveToFirst();
            do {
                String FilePath=cursor.getString(4);
                File file = new File (cntxt.getFilesDir(), FilePath);
                // File.delete also returns false for a file that is already gone, so one missing
                // file keeps every synced row in the table.
                if (!file.delete()) ok =false;
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (ok) TDataBase.db.execSQL("delete from Pictures where Synced=1");
    }

}
