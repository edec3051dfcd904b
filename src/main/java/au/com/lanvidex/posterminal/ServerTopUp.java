/*
 * Holds one top-up from the server and writes it to TopUpsFromServer, where INSERT OR REPLACE
 * overwrites any row with a conflicting key.
 */
package au.com.lanvidex.posterminal;

class ServerTopUp {
    int id;
    double sum;
    String UID;
    int CustomerID;
    int status;

    void SaveToDB() {
        TDataBase.db.execSQL("INSERT OR REPLACE INTO TopUpsFromServer" +
                "(SereverTopUpID, TopupAmount, UID, CustomerID, Status)" +
                "VALUES" +
                "(?,?,?,?,?)",
                new Object[]{id, sum, UID, CustomerID, status});
    }
 }
