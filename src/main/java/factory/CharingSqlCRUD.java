/*
 * Writes, reads and deletes rows of the "charing" table in "ing.db", reached through an
 * UnderwaySqlHelper built at version 2. RoomIng is the row object, and RoomIng.serveMetaData
 * supplies the table and column names. Each method asks the helper for a database on every call,
 * so no handle is kept between calls.
 */
package factory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class CharingSqlCRUD {
    UnderwaySqlHelper underwaySqlHelper;
    public CharingSqlCRUD(Context context) {
        //创建数据库
        underwaySqlHelper = new UnderwaySqlHelper(context, "ing.db", 2);

    }

    /**
     * Copies all five RoomIng fields into one new row; a null field is stored as SQL NULL.
     */
    public void insert(RoomIng Ing) {
        SQLiteDatabase db = underwaySqlHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(RoomIng.serveMetaData.Ing_time, Ing.getChartime());
        values.put(RoomIng.serveMetaData.Ing_NAME, Ing.getName());
        values.put(RoomIng.serveMetaData.Ing_ID, Ing.getCharId());
        values.put(RoomIng.serveMetaData.Ing_Tp, Ing.getTypr());
        values.put(RoomIng.serveMetaData.Ing_PARAMEICID, Ing.getParameicid());
        db.insert(RoomIng.serveMetaData.Ing_TABLE, RoomIng.serveMetaData._ID, values);
        //释放资源
        db.close();
    }

    /**
     * Rows come in descending _id order and each one overwrites the last, so the result holds the
     * row with the lowest _id. With _id 1 and 2, row 2 is read first and row 1 wins. An empty
     * table leaves every field null.
     */
    public RoomIng query() {
        RoomIng room = new RoomIng();
        SQLiteDatabase db = underwaySqlHelper.getReadableDatabase();
        Cursor c = db.query(RoomIng.serveMetaData.Ing_TABLE, new String[]{RoomIng.serveMetaData._ID, RoomIng.serveMetaData.Ing_time,
                        RoomIng.serveMetaData.Ing_NAME, RoomIng.serveMetaData.Ing_ID, RoomIng.serveMetaData.Ing_Tp, RoomIng.serveMetaData.Ing_PARAMEICID},
                null, null, null, null, RoomIng.serveMetaData._ID + " desc");
        if (c != null) {
            while (c.moveToNext()) {
                room.setChartime(c.getString(c.getColumnIndex(RoomIng.serveMetaData.Ing_time)));
                room.setName(c.getString(c.getColumnIndex(RoomIng.serveMetaData.Ing_NAME)));
                room.setCharId(c.getString(c.getColumnIndex(RoomIng.serveMetaData.Ing_ID)));
                room.setTypr(c.getString(c.getColumnIndex(RoomIng.serveMetaData.Ing_Tp)));
                room.setParameicid(c.getString(c.getColumnIndex(RoomIng.serveMetaData.Ing_PARAMEICID)));
            }

        } else {
            // Only a null cursor reaches this marker name; an empty table does not.
            room.setName("值为null");
        }
        return room;

    }

    /**
     * Deletes every row whose parameicid equals code, and returns true when at least one row was
     * removed.
     */
    public boolean delete(String code) {
        boolean isFlag = false;
        SQLiteDatabase db = underwaySqlHelper.getWritableDatabase();
        int row = db.delete(RoomIng.serveMetaData.Ing_TABLE, RoomIng.serveMetaData.Ing_PARAMEICID + "= ?", new String[]{code});
        if (row > 0) {
            isFlag = true;
        }
        return isFlag;
    }
}
