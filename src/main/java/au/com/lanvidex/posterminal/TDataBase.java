/*
 * Opens the app's SQLite database through SQLiteOpenHelper and makes sure each table the
 * point-of-sale code uses exists, creating any that are missing. The constructor opens a writable
 * handle, stores it in the static db field and then runs CheckTables. Every static helper here
 * goes through that shared field, so at least one TDataBase must be constructed before any of them
 * is called. Tables are created in CheckTables rather than in onCreate or onUpgrade, which do
 * nothing, and they link through foreign-key clauses such as SalesItems to Sales and Items, and
 * Refunds to Sales.
 */
package au.com.lanvidex.posterminal;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class TDataBase extends SQLiteOpenHelper {
    private static final String TAG = "TDataBase";

    /**
     * Shared handle assigned by the constructor; it stays null until the first TDataBase is built,
     * and each later construction replaces it.
     */
    static SQLiteDatabase db;


    public static TDataBase getInstance(Activity activity) {

        // Nothing is cached: each call builds a new helper, reopens the database and reassigns db.
        return new TDataBase(activity);
    }

    /**
     * Drops the Employees table.
     */
    static void wipeDataBase() {
        db.execSQL("drop Table Employees");
    }

    /**
     * Overwrites the stored PayPal access/refresh tokens with dummy values.
     */
    static void invalidatePayPalTokens() {
        db.execSQL("Update PayPalData set access_token='q27702406pt6wjvfn2089lf1oxb4xzu1u5r', refresh_token='r3fhugghjewgfwgjerfwervfwhervfhwerf'");
    }

    /**
     * Verify if table named SpecificTable exists
     * @param SpecificTable check for this name
     * @return True if exists
     */
    private static boolean isTableExists(String SpecificTable) {
        Cursor cursor;
        // The name is placed inside quotes in the SQL text. Any sqlite_master row with that
        // tbl_name counts, and indexes carry their table's name too, so a count above zero means
        // the table is present.
        cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + SpecificTable + "'", null);
        if (cursor!=null)
        {
            if(cursor.getCount()>0)
            {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;

    }

    private static void CreateUserDataTable() {
        db.execSQL("CREATE TABLE UserData (name TEXT, cfg TEXT)");
    }


    private static void CreateEmployeesTable() {
        db.execSQL("CREATE TABLE Employees (RFID_TAG TEXT Primary Key, Ref text, CanAddMoney int, CanWipeTag int, Image BLOB, FirstName TEXT, LastName TEXT, PIN Text)");
    }

    private static void CreateItemsDataTable() {
        // The CategoryID reference points at ItemCategories, which CheckTables creates later;
        // SQLite accepts a foreign key to a table that does not exist yet because the link is only
        // checked when rows are written.
        db.execSQL("Create Table Items (id TEXT Primary Key, Code integer, Name TEXT, Price Real, Qty INT, Barcode TEXT, keycode int, " +
                "Image BLOB, display_on_main_screen int, CategoryID text,FOREIGN KEY(CategoryID) REFERENCES ItemCategories(id))");
    }

    private static void CreateTopupsFromServerTable() {
        db.execSQL("Create Table TopUpsFromServer ( SereverTopUpID INT Primary Key, TopupAmount INT, UID TEXT, CustomerID int, Status int)");
        // SereverTopUpID is already the primary key; this adds a second unique index on it, named
        // unique_id.
        db.execSQL("CREATE UNIQUE INDEX unique_id ON TopUpsFromServer(SereverTopUpID);");
    }
    private static void CreateCategoryTable() {
        db.execSQL("Create Table ItemCategories (id text Primary Key, Code int, parentid text, Name TEXT);");
    }


    private static void CreatePayPalData() {
        db.execSQL("Create Table PayPalData ( access_token TEXT, refresh_token TEXT, expires_date TEXT, IsSandbox integer)");

    }

    private static void CreateCustomersDataTable() {
        db.execSQL("Create Table Customers (TAGID text primary key not null, FirstName TEXT, LastName TEXT, Phone TEXT, EMail TEXT, DOB INTEGER," +
                " PostCode INTEGER, TicketBarcode TEXT, LastBalance REAL, Synced INTEGER, ServerID integer, LastScanned TEXT, LastKnownTopUpId integer, WriteFailure integer," +
                " FOREIGN KEY(TicketBarcode) REFERENCES TicketsData(Barcode))");
    }

    private static void CreateSalesItemsDataTable() {
        try {
            // A failure is only logged, so CheckTables goes on to create the remaining tables.
            db.execSQL("Create Table SalesItems ( SaleID TEXT, ItemID TEXT, CostPerItem Real, Qty INT, " +
                    "FOREIGN KEY(SaleID) REFERENCES Sales(SaleID), FOREIGN KEY(ItemID) REFERENCES Items(id))");
        }
        catch(Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    private static void CreateTopUpsTable() {
        try {
            db.execSQL("Create Table TopUPS ( ID INTEGER PRIMARY KEY AUTOINCREMENT, TAGID TEXT, " +
                    "TimeStamp TEXT, Amount Real, Synced INTEGER, " +
                    "PaymentType INTEGER, "+
                    " employee_id text, " +
                    " balance Real, " +
                    " FOREIGN KEY(TAGID) REFERENCES Customers(TAGID), " +
                    "FOREIGN KEY(employee_id) REFERENCES Employees(RFID_TAG))");
        }
        catch(Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    private static void CreateTicketsDataTable() {
        try {
            db.execSQL("Create Table TicketsData (Barcode TEXT primary key not null, OrderId TEXT, CustomerID integer, "
                    + " AttendeeFirstName TEXT, AttendeeLastName TEXT, AttendeeDOB TEXT, TicketType TEXT, "
                    + "CustomerEmail TEXT, CustomerMobile TEXT, CustomerSuburb TEXT, CustomerState TEXT, "
                    + "CustomerPostcode TEXT, Qty integer, "
                    + " Activated integer, "
                    + " CustomerGender TEXT)");

        }
        catch(Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    private static void CreateSalesDataTable() {
        try {

            // SaleID as INTEGER PRIMARY KEY aliases the rowid. TCart reads Sales rows by column
            // position (TAGID at 0 through balance at 8) and inserts them positionally, so
            // reordering these columns would shift every field it loads and saves.
            db.execSQL("Create Table Sales (TAGID TEXT, SaleID INTEGER primary key , TimeStamp TEXT, "
                    + "TotSumm Real, PaymentType INTEGER, "
                    + " Synced INTEGER, "
                    + " Refunded INTEGER, "
                    + " employee_id TEXT, "
                    + " balance REAL, "
                    + " FOREIGN KEY(TAGID) REFERENCES Customers(TAGID), "
                    + "FOREIGN KEY(employee_id) REFERENCES Employees(RFID_TAG))");
        }
        catch(Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    private static void CreateRefundsDataTable() {
        try {
            // TCart.RefundSale inserts into Refunds positionally, passing NULL first so
            // AUTOINCREMENT assigns refund_id, so its value list must follow this column order.
            db.execSQL("Create Table Refunds " +
                    "(refund_id INTEGER primary key AUTOINCREMENT not null, "
                    + "TAGID TEXT, "
                    + "TimeStamp TEXT, "
                    + "TotSumm Real, "
                    + "PaymentType INTEGER, "
                    + " Synced INTEGER, "
                    + " employee_id TEXT, "
                    + " balance REAL, "
                    + " sale_id INTEGER, "
                    + " FOREIGN KEY(sale_id) REFERENCES Sales(SaleID), "
                    + "FOREIGN KEY(TAGID) REFERENCES Customers(TAGID), "
                    + "FOREIGN KEY(employee_id) REFERENCES Employees(RFID_TAG))");
        }
        catch(Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Deletes all records from the SalesItems, TopUPS, Sales, Employees and Customers tables.
     */
    public static void ClearTables() {
        // SalesItems is emptied before Sales, so no item row is left pointing at a deleted sale.
        // Refunds, Items and the remaining tables keep their rows.
        db.execSQL("delete from SalesItems");
        db.execSQL("delete from TopUPS");
        db.execSQL("delete from Sales");
        db.execSQL("delete from Employees");
        db.execSQL("delete from Customers");
    }

    private static void CreatePicturesTable() {
        try {
            db.execSQL("Create Table Pictures (" +
                    "ID INTEGER PRIMARY KEY AUTOINCREMENT not null, " +
                    "TAGID text, " +
                    "EventID INT, " +
                    "Synced INT, " +
                    "FileName TEXT, " +
                    "TimeStamp TEXT," +
                    "ShareOnFacebook INT," +
                    "email TEXT," +
                    "phone TEXT," +
                    "FOREIGN KEY(TAGID) REFERENCES Customers(TAGID))");

        }
        catch(Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }


    TDataBase(Context Ctx) {
        super(Ctx, DATABASE_NAME, null, DATABASE_VERSION);
        // getWritableDatabase creates POSData.db if it is missing. The onCreate it calls does
        // nothing, so the schema comes only from CheckTables on the next line.
        db = this.getWritableDatabase();
        CheckTables();

    }

    /**
     * Each table is created only when absent. A table that already exists keeps its existing
     * columns, since nothing here alters it.
     */
    static void CheckTables() {
        if (!isTableExists("UserData")) CreateUserDataTable();
        if (!isTableExists("Items")) CreateItemsDataTable();
        if (!isTableExists("Customers"))
            CreateCustomersDataTable();
        if (!isTableExists("Sales"))
            CreateSalesDataTable();
        if (!isTableExists("SalesItems"))
            CreateSalesItemsDataTable();
        if (!isTableExists("TopUPS"))
            CreateTopUpsTable();
        if (!isTableExists("TicketsData"))
            CreateTicketsDataTable();
        if (!isTableExists("PayPalData"))
            CreatePayPalData();
        if (!isTableExists("ItemCategories"))
            CreateCategoryTable();
        if (!isTableExists("Employees"))
            CreateEmployeesTable();
        if (!isTableExists("TopUpsFromServer"))
            CreateTopupsFromServerTable();
        if (!isTableExists("Pictures"))
            CreatePicturesTable();
        if (!isTableExists("Refunds"))
            CreateRefundsDataTable();
    }


    static int GetRecordCount(String TableName) {
        // The table name is appended to the SQL unchanged. Count(*) always yields exactly one row,
        // so moveToFirst succeeds, and an empty table gives 0.
        String countQuery = "SELECT Count(*) FROM "+TableName;
        Cursor c = db.rawQuery(countQuery,null);
        c.moveToFirst();
        int cnt = c.getInt(0);
        c.close();
        return cnt;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


    }


    /**
     * With the version fixed at 1, onUpgrade is never called; schema additions rely on CheckTables
     * finding tables missing.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "POSData.db";

}
