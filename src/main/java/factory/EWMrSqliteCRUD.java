package factory;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the QR-code ("EWM") marks in the ewmr table of "ewmr.db", version 1.
 */
public class EWMrSqliteCRUD {
    SQLiteOpenHelper helper;

    public EWMrSqliteCRUD(Context context) {
        helper = new SQLiteOpenHelper(context, "ewmr.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table ewmr(_id integer primary key autoincrement,ewmr text)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Deletes the rows holding this mark; true when any was deleted.
     */
    public boolean delete(String ewmr) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int n = db.delete("ewmr", "ewmr=?", new String[]{ewmr});
        db.close();
        return n > 0;
    }
}
