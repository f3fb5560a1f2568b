/*
 * Manages the "ecarechar" table in "ecarechar.db" through a RoomSqliteHelper at version 2, with
 * Roominfo as the row object and Roominfo.serveMetaData for the names. insert writes five columns,
 * but query and update touch only four and leave out the paramedicId column. delete selects rows
 * by that paramedicId column alone. Each method gets its own database handle from the helper.
 */
package factory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class RoomSqliteCRUD {
    RoomSqliteHelper helper;

    public RoomSqliteCRUD(Context context) {
        helper = new RoomSqliteHelper(context, "ecarechar.db", 2);

    }

    /**
     * Writes all five Roominfo fields, paramedicId included, which is what delete later matches
     * on; null fields become SQL NULL.
     */
    public void insert(Roominfo room) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(Roominfo.serveMetaData.Long_time, room.getLongtime());
        values.put(Roominfo.serveMetaData.Long_NAME, room.getRoomname());
        values.put(Roominfo.serveMetaData.Long_ID, room.getCharId());
        values.put(Roominfo.serveMetaData.Long_Bt, room.getBeginTime());
        values.put(Roominfo.serveMetaData.Long_PARAMEICID, room.getParameicid());
        db.insert(Roominfo.serveMetaData.USER_TABLE, Roominfo.serveMetaData._ID, values);
        //释放资源
        db.close();
    }

    /**
     * The paramedicId column is not selected, so parameicid stays null in the result. Rows are
     * read in descending _id order with each overwriting the last, so the lowest _id wins. With
     * rows 4 and 7, row 7 is read first and row 4 ends up in the result. An empty table leaves
     * every field null.
     */
    public Roominfo query() {
        Roominfo room = new Roominfo();
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.query(Roominfo.serveMetaData.USER_TABLE, new String[]{Roominfo.serveMetaData._ID, Roominfo.serveMetaData.Long_time,
                        Roominfo.serveMetaData.Long_NAME, Roominfo.serveMetaData.Long_ID, Roominfo.serveMetaData.Long_Bt},
                null, null, null, null, Roominfo.serveMetaData._ID + " desc");
        if (c != null) {
            while (c.moveToNext()) {
                room.setLongtime(c.getString(c.getColumnIndex(Roominfo.serveMetaData.Long_time)));
                room.setRoomname(c.getString(c.getColumnIndex(Roominfo.serveMetaData.Long_NAME)));
                room.setCharId(c.getString(c.getColumnIndex(Roominfo.serveMetaData.Long_ID)));
                room.setBeginTime(c.getString(c.getColumnIndex(Roominfo.serveMetaData.Long_Bt)));
            }

        }
        return room;

    }

    /**
     * Rewrites name, time, charId and begin time of the row whose _id equals id, for example
     * update("3", room) for row 3. The paramedicId column keeps its value because it is not in
     * values. Null getters write SQL NULL.
     */
    public boolean update(String id,Roominfo room) {
        boolean isFlag = false;
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(Roominfo.serveMetaData.Long_NAME, room.getRoomname());
        values.put(Roominfo.serveMetaData.Long_time, room.getLongtime());
        values.put(Roominfo.serveMetaData.Long_ID, room.getCharId());
        values.put(Roominfo.serveMetaData.Long_Bt, room.getBeginTime());

        // Returns true when at least one row matched; an unknown id changes nothing and gives
        // false.
        int row = db.update(Roominfo.serveMetaData.USER_TABLE, values, Roominfo.serveMetaData._ID + "= ?", new String[]{id});
        if (row > 0) {
            isFlag = true;
        }
        return isFlag;
    }

    /**
     * Deletes every row whose paramedicId equals code, and returns true when at least one row was
     * removed.
     */
    public boolean delete(String code) {
        boolean isFlag = false;
        SQLiteDatabase db = helper.getWritableDatabase();
        int row = db.delete(Roominfo.serveMetaData.USER_TABLE, Roominfo.serveMetaData.Long_PARAMEICID + "= ?", new String[]{code});
        if (row > 0) {
            isFlag = true;
        }
        return isFlag;
    }

}
