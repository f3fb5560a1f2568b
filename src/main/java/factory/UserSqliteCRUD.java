package factory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Keeps tokens in the chatroom table of "pp.db", version 2.
 */
public class UserSqliteCRUD {
    UserSqliteHelper helper;
    public UserSqliteCRUD(Context context) {
        helper = new UserSqliteHelper(context, "pp.db", 2);

    }

    //插入数据
    public void insert(User user) {
        // The user's name is stored as the token, and each call adds another row.
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("token", user.getName());
        db.insert("chatroom", "_id", values);
        //释放资源
        db.close();
    }

    /**
     * Rows come in ascending _id order and each overwrites the last, so the newest token wins. An
     * empty table leaves the name null.
     */
    public User query() {
        User user = new User();
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.query("chatroom", new String[]{"_id", "token"},
                null, null, null, null, "_id" + " asc");
        if (c != null) {
            while (c.moveToNext()) {
                user.setName(c.getString(c.getColumnIndex("token")));
            }

        } else {
            user.setName("值为null");
        }
        return user;

    }

}
