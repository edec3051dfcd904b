/*
 * Keeps a local table of server top-ups in step with server replies. ProcessServerAnswer stores
 * pending top-ups, deletes those the server allows, and returns id and status pairs to report
 * back. LoadTopUpsWithStat fills the shared TopUps list with rows of one status, filtered by the
 * customer id, UID and last id given at construction. GetPendingAmount and getProcessedTopUps each
 * reload that list, so LastId reflects whichever load ran last. Status 0 is pending and 2 is on
 * the tag, and SetTopUpsUpdated sets status 2.
 */
package au.com.lanvidex.posterminal;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ServerTopUps {
    private ArrayList<ServerTopUp> TopUps;
    private String _UID;
    private int _LastTopupID;
    private int _CustomerId;

    /**
     * Returns rows for a display table, headed by a label row. An empty searchStr lists every
     * top-up; otherwise it lists those whose UID contains the text.
     */
    static ArrayList<HashMap<String,Object>> GetPendingTopUps(String searchStr) {
        ArrayList<HashMap<String,Object>> table = new ArrayList<>();
        String sqlQuery = "Select * from TopUpsFromServer";
        String[] args = null;
        if (!"".equals(searchStr)) {
            sqlQuery=sqlQuery+" where UID like ?";
            args=new String[]{"%"+searchStr+"%"};
        }
        sqlQuery=sqlQuery+" order by SereverTopUpID ASC";
        Cursor c = TDataBase.db.rawQuery(sqlQuery, args);
        HashMap<String,Object> map;
        // header row
        map = new HashMap<>();
        map.put("id", "id");
        map.put("TopupAmount", "sum");
        map.put("UID", "UID");
        map.put("CustID", "CustID");
        map.put("Status", "Stat");
        table.add(map);
        // Columns are read by position from select *, so they follow the table's column order: id,
        // amount, UID, customer id, status. An empty result leaves only the header row.
        if (c.getCount() > 0) {
            c.moveToFirst();
            do {
                map = new HashMap<>();
                map.put("id", c.getInt(0));
                map.put("TopupAmount", c.getDouble(1));
                map.put("UID", c.getString(2));
                map.put("CustID", c.getInt(3));
                String stat;
                switch (c.getInt(4)) {
                    case 0:
                        stat = "Pending";
                        break;
                    case 1:
                        stat = "-";
                        break;
                    case 2:
                        stat = "on tag";
                        break;
                    default:
                        stat = "unk";
                }
                map.put("Status", stat);
                table.add(map);
            } while (c.moveToNext());
        }
        c.close();
        return table;
    }

    ServerTopUps(String UID,int LastTopUpId,int CustomerId) {
       _UID = UID;
       _LastTopupID = LastTopUpId;
       _CustomerId= CustomerId;
       TopUps = new ArrayList<>();
    }

    ServerTopUps() {
        TopUps = new ArrayList<>();
        _UID = null;
        _LastTopupID = -1;
        _CustomerId = -1;
    }

    /**
     * Reports whether any top-up has status 2, meaning it is recorded on a tag and still to be
     * reported.
     */
    public boolean HaveSomethingToSrv() {
        Cursor c = TDataBase.db.rawQuery(
                "SELECT Status FROM TopUpsFromServer WHERE Status=2 LIMIT 1",null);
        boolean res;
        if (c.getCount()>0) res=true; else res=false;
        c.close();
        return res;
    }

    private void LoadTopUpsWithStat(int status) {
        String sql = "select * from TopUpsFromServer where "+
                " Status="+String.valueOf(status);
        String[] args = null;
        // A customer id, when set, takes precedence over the UID; with neither set, every row of
        // the given status is loaded.
        if (_CustomerId!=-1) sql=sql+" and CustomerID="+_CustomerId;
             else
        if (_UID!=null) {
            sql=sql+" and UID=?";
            args=new String[]{_UID};
        }
        // The default of -1 adds no id limit; for example, a last id of 5 loads only ids 6 and
        // above.
        if (_LastTopupID>0)
              sql=sql+" and SereverTopUpID>"+String.valueOf(_LastTopupID);
        sql=sql+" order by SereverTopUpID";
        Cursor c = TDataBase.db.rawQuery(sql, args);
        TopUps.clear();
        if (c.getCount()>0) {
            c.moveToFirst();
            do {
                ServerTopUp topUp = new ServerTopUp();
                topUp.id = c.getInt(0);
                topUp.sum = c.getDouble(1);
                topUp.UID = c.getString(2);
                topUp.CustomerID = c.getInt(3);
                topUp.status = c.getInt(4);
                TopUps.add(topUp);
            } while(c.moveToNext());
        }
        c.close();
    }

    /**
     * Sums the pending (status 0) top-ups after reloading TopUps; with none it returns 0.
     */
    public double GetPendingAmount() {
        LoadTopUpsWithStat(0);
        double res = 0;
        for (ServerTopUp topup: TopUps) res = res + topup.sum;
        return res;
    }

    public void SetTopUpsUpdated(String UID,int LastTopUp) {
        String sql = "Update TopUpsFromServer"+
         " set Status=2"+
         " where UID=?";
        // A LastTopUp of -1 marks every row for the UID; for example, 7 marks only ids up to and
        // including 7.
        if (LastTopUp!=-1)
            sql=sql+" and SereverTopUpID<="+String.valueOf(LastTopUp);
        TDataBase.db.execSQL(sql, new Object[]{UID});
    }

    public void  DeleteLocalTopUp(int id) {
        TDataBase.db.execSQL("delete from TopUpsFromServer where SereverTopUpID="+String.valueOf(id));
    }

    public ArrayList<MyTopUpsInfoToSrv> getProcessedTopUps() {
        LoadTopUpsWithStat(2);
        ArrayList<MyTopUpsInfoToSrv> result = new ArrayList<>();
        for (ServerTopUp topup: TopUps) {
            MyTopUpsInfoToSrv tmp = new MyTopUpsInfoToSrv();
            tmp.status = topup.status;
            tmp.id=topup.id;
            result.add(tmp);
        }
        return result;
    }

    /**
     * Gives the highest id from the most recent load, or 0 when that load found nothing.
     */
    int LastId() {
        int result = 0;
        for (ServerTopUp topup: TopUps)
            if (result<topup.id) result = topup.id;
        return result;
    }

    ArrayList<MyTopUpsInfoToSrv> ProcessServerAnswer(JSONObject res) {
      ArrayList<MyTopUpsInfoToSrv> result = new ArrayList<>();
      // A null reply yields an empty list. A JSONException stops processing, but rows already
      // saved or deleted stay changed and are still returned.
      if (res!=null) try {
        if (res.has("PendingTopups")) {
          JSONArray PendingTopups = res.getJSONArray("PendingTopups");
          for (int i = 0; i < PendingTopups.length(); i++) {
            ServerTopUp topup = new ServerTopUp();
            JSONObject obj = PendingTopups.getJSONObject(i);
            topup.id = obj.getInt("id");
            topup.sum = obj.getDouble("sum");
            topup.status = obj.getInt("status");
            topup.UID = obj.getString("UID");
            topup.CustomerID = obj.getInt("CustomerID");
            topup.SaveToDB();
            MyTopUpsInfoToSrv tmp = new MyTopUpsInfoToSrv();
            tmp.id = topup.id;
            tmp.status = topup.status;
            result.add(tmp);
          }
        }
        if (res.has("CanDelete")) {
          JSONArray toDel = res.getJSONArray("CanDelete");
          for (int i = 0; i < toDel.length(); i++) {
            int id = toDel.getInt(i);
            DeleteLocalTopUp(id);
            MyTopUpsInfoToSrv tmp = new MyTopUpsInfoToSrv();
            tmp.id = id;
            // Deleted ids are reported with status 2.
            tmp.status = 2;
            result.add(tmp);
            }
        }
       } catch(JSONException e) {
        e.printStackTrace();
       }
     return result;
  }
}
