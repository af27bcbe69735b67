/*
 * Opens the SQLite file that holds the wallet's passes, and creates the passes table the first
 * time the file is opened.
 */
package re.notifica.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The library's SQLite database, holding the passes in the wallet.
 */
public class NotificareDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "passbook.db";
    /**
     * onUpgrade does nothing, so raising this value on its own leaves an existing table unchanged.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Selects one row by serial number; the serial is bound as the only argument.
     */
    public static final String UPDATE_PASSES_WHERE_CLAUSE = "serial_number = ?";

    /**
     * The serial number is UNIQUE, so a second insert with the same serial is refused; dates are
     * stored as INTEGER timestamps.
     */
    private static final String CREATE_PASSES_TABLE = "CREATE TABLE passes ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "serial_number TEXT NOT NULL UNIQUE, "
            + "pass_json TEXT NOT NULL, "
            + "pass_type TEXT, "
            + "voided INTEGER, "
            + "relevance_date_timestamp INTEGER, "
            + "expiration_date_timestamp INTEGER, "
            + "max_distance REAL, "
            + "grouping_identifier TEXT, "
            + "last_updated_timestamp INTEGER)";

    public NotificareDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_PASSES_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
