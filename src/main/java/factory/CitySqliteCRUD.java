package factory;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the caregiver's city in the city table of "city.db", version 1. Until a city is stored,
 * query() gives Shanghai, the city the app serves.
 */
public class CitySqliteCRUD {
    SQLiteOpenHelper helper;

    public CitySqliteCRUD(Context context) {
        helper = new SQLiteOpenHelper(context, "city.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table city(_id integer primary key autoincrement,citycode text,cityName text,lng text,lat text)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * The stored city (the newest row), or Shanghai when none is stored.
     */
    public CityInfo query() {
        CityInfo info = new CityInfo();
        info.setCitycode("310100");
        info.setCityName("上海市");
        info.setLng("121.473701");
        info.setLat("31.230416");
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.query("city", new String[]{"citycode", "cityName", "lng", "lat"},
                null, null, null, null, "_id desc", "1");
        if (c.moveToFirst()) {
            info.setCitycode(c.getString(0));
            info.setCityName(c.getString(1));
            info.setLng(c.getString(2));
            info.setLat(c.getString(3));
        }
        c.close();
        db.close();
        return info;
    }
}
