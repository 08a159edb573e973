package wseemann.media.sensacion961.libs;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import wseemann.media.sensacion961.Models.Audios;

/**
 * The app's one database; open() must run before the models use db.
 */
public class Database extends SQLiteOpenHelper {

    /**
     * Shared by every caller and kept for the life of the process; only the first open() sets it.
     */
    public static SQLiteDatabase db;

    private Database(Context context) {
        // The application context keeps the helper from holding an activity.
        super(context.getApplicationContext(), "radio.db", null, 1);
    }

    public static void open(Context context) {
        Database helper = new Database(context);
        // Later calls reuse the open connection, even when the helper made here is a new one.
        if (db == null) {
            db = helper.getWritableDatabase();
        }
        // Audios.Borrar drops the table, so it is made again when missing.
        helper.onCreate(db);
    }

    public static long insert(String table, ContentValues values) {
        return db.insert(table, null, values);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Audios.table + " (id INTEGER PRIMARY KEY AUTOINCREMENT, fecha TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // With version 1 there is nothing to migrate; only a missing table is created.
        onCreate(db);
    }
}
