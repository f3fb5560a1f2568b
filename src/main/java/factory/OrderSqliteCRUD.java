/*
 * Keeps order records in the "ecaerorder" table of "ecaerorder.db", opened through an
 * OrderSqliteHelper at version 2, with TaskInfo as the row object. Orders are written with an
 * order id, a paramedicId and a start time. They can be read back as the lowest-_id row, looked up
 * by schedule date, or deleted by paramedicId. Column names are literal strings here, while the
 * _id name comes from RoomIng.serveMetaData.
 */
package factory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class OrderSqliteCRUD {
    OrderSqliteHelper helper;

    public OrderSqliteCRUD(Context context) {
        helper = new OrderSqliteHelper(context, "ecaerorder.db", 2);
    }

    public void insert(TaskInfo task) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("orderid", task.getOrderid());
        values.put("paramedicId", task.getParamedicId());
        // The task's start time goes into scheduledate, which TJquery later matches on.
        values.put("scheduledate", task.getStarttime());
        db.insert("ecaerorder", RoomIng.serveMetaData._ID, values);
        //释放资源
        db.close();
    }

    /**
     * Rows come in descending _id order and each one overwrites the last, so the task ends with
     * the scheduledate and orderid of the lowest _id. paramedicId is selected but not copied, and
     * an empty table leaves both fields null.
     */
    public TaskInfo query() {
        TaskInfo task = new TaskInfo();
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.query("ecaerorder", new String[]{RoomIng.serveMetaData._ID, "paramedicId",
                        "orderid", "scheduledate"},
                null, null, null, null, RoomIng.serveMetaData._ID + " desc");
        if (c != null) {
            while (c.moveToNext()) {
                task.setStarttime(c.getString(c.getColumnIndex("scheduledate")));
                task.setOrderid(c.getString(c.getColumnIndex("orderid")));

            }
        }
        return task;

    }
    /**
     * Returns a TaskInfo carrying only the orderid of the first row whose scheduledate equals data
     * as a string; with no match the orderid stays null.
     */
    public TaskInfo TJquery(String data) {
        TaskInfo task = new TaskInfo();
        SQLiteDatabase db = helper.getWritableDatabase();
        String sql="select * from ecaerorder where scheduledate=?";
        Cursor cursor = db.rawQuery(sql, new String[]{data});
         if (cursor.moveToFirst()) {
             String orderid = cursor.getString(cursor.getColumnIndex("orderid"));
             task.setOrderid(orderid);

         }
        return task;
    }
    /**
     * Deletes every order whose paramedicId equals code, and returns true when at least one row
     * was removed.
     */
    public boolean delete(String code) {
        boolean isFlag = false;
        SQLiteDatabase db = helper.getWritableDatabase();
        int row = db.delete("ecaerorder", "paramedicId" + "= ?", new String[]{code});
        if (row > 0) {
            isFlag = true;
        }
        return isFlag;
    }

}
