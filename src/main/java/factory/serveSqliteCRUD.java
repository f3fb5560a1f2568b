/*
 * Keeps one user profile in a local SQLite table named userclass, opened through a helper on
 * "serves.db" at schema version 2. insert replaces the whole table before writing, and query and
 * queryone read it back. The update methods each rewrite a different subset of columns, matched by
 * paramedicId. droptable, creattable and tabbleIsExist manage the table itself. Every method opens
 * the database anew from the shared helper.
 */
package factory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class serveSqliteCRUD {
    ServeSqliteHelper helper;

    public serveSqliteCRUD(Context ctx) {
        this.helper = new ServeSqliteHelper(ctx, "serves.db", 2);
    }

    /**
     * Drops and re-creates the table before inserting, so after a call the table holds only this
     * one row and any earlier profile is gone.
     */
    public void insert(UserClass u) {
        SQLiteDatabase db = this.helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        droptable();
        creattable();
        cv.put("paramedicId", u.getParamedicId());
        cv.put("userAccount", u.getUserAccount());
        cv.put("nickName", u.getNickName());
        cv.put("realName", u.getRealName());
        cv.put("age", u.getAge());
        cv.put("sex", u.getSex());
        // SQLite matches column names case-insensitively, so this key lands in the bindingAccount
        // column of the schema.
        cv.put("BindingAccount", u.getBindingAccount());
        cv.put("headImage", u.getHeadImage());
        cv.put("workYear", u.getWorkYear());
        cv.put("levelName", u.getLevelName());
        cv.put("paramedicId", u.getParamedicId());
        cv.put("idcard", u.getIdcard());
        cv.put("totalIntegral", u.getTotalIntegral());
        cv.put("accountName", u.getAccountName());
        cv.put("maxWorth", u.getMaxWorth());
        cv.put("grabsingleStatus", u.getGrabsingleStatus());
        cv.put("invitationCode", u.getInvitationCode());
        db.insert("userclass", "_id", cv);
        db.close();
    }

    public UserClass query() {
        UserClass user = new UserClass();
        SQLiteDatabase db = this.helper.getReadableDatabase();
        Cursor c = db.query("userclass", new String[]{"paramedicId", "paramedicId", "userAccount", "nickName", "realName", "headImage", "age", "sex", "BindingAccount", "workYear", "levelName", "idcard", "totalIntegral", "accountName", "maxWorth", "grabsingleStatus", "invitationCode"}, null, null, null, null, "_id desc");
        if (c != null) {
            // Rows come newest first by _id, and each row overwrites the same object, so the
            // result holds the last row read, the oldest. With rows _id 1 and 2, row 2 is read,
            // then row 1 wins. On an empty table the loop never runs and the fields stay as the
            // constructor left them.
            while (c.moveToNext()) {
                user.setParamedicId(c.getString(c.getColumnIndex("paramedicId")));
                user.setUserAccount(c.getString(c.getColumnIndex("userAccount")));
                user.setRealName(c.getString(c.getColumnIndex("realName")));
                user.setNickName(c.getString(c.getColumnIndex("nickName")));
                user.setHeadImage(c.getString(c.getColumnIndex("headImage")));
                user.setAge(c.getInt(c.getColumnIndex("age")));
                user.setSex(c.getInt(c.getColumnIndex("sex")));
                user.setBindingAccount(c.getString(c.getColumnIndex("bindingAccount")));
                user.setWorkYear(c.getString(c.getColumnIndex("workYear")));
                user.setLevelName(c.getString(c.getColumnIndex("levelName")));
                user.setIdcard(c.getString(c.getColumnIndex("idcard")));
                user.setTotalIntegral(c.getString(c.getColumnIndex("totalIntegral")));
                user.setAccountName(c.getString(c.getColumnIndex("accountName")));
                user.setMaxWorth(c.getString(c.getColumnIndex("maxWorth")));
                user.setGrabsingleStatus(c.getString(c.getColumnIndex("grabsingleStatus")));
                user.setInvitationCode(c.getString(c.getColumnIndex("invitationCode")));
            }
        } else {
            user.setParamedicId("");
        }
        return user;
    }

    /**
     * Returns true only if at least one row with this paramedicId was updated.
     */
    public boolean update(UserClass u) {
        boolean isFlag = false;
        SQLiteDatabase db = this.helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("userAccount", u.getUserAccount());
        cv.put("nickName", u.getNickName());
        cv.put("headImage", u.getHeadImage());
        // Puts back the same paramedicId used in the WHERE clause, so the key of the matched row
        // does not change.
        cv.put("paramedicId", u.getParamedicId());
        if (db.update("userclass", cv, "paramedicId= ?", new String[]{u.getParamedicId()}) > 0) {
            isFlag = true;
        }
        return isFlag;
    }

    public boolean delete(String token) {
        boolean flag = false;
        // The argument is compared with the paramedicId column; the result is true only when at
        // least one row was removed.
        if (this.helper.getWritableDatabase().delete("userclass", "paramedicId= ?", new String[]{token}) > 0) {
            flag = true;
        }
        return flag;
    }

    /**
     * Unlike insert, this appends without clearing the table and fills only levelName, so every
     * other column of the new row stays NULL.
     */
    public void insertone(UserClass u) {
        SQLiteDatabase db = this.helper.getWritableDatabase();
        ContentValues vaues = new ContentValues();
        vaues.put("levelName", u.getLevelName());
        db.insert("userclass", "_id", vaues);
        db.close();
    }

    public UserClass queryone() {
        UserClass user = new UserClass();
        SQLiteDatabase db = this.helper.getReadableDatabase();
        Cursor c = db.query("userclass", new String[]{"levelName"}, null, null, null, null, "_id desc");
        if (c != null) {
            // Same overwrite pattern as query: the oldest row's levelName is what comes back.
            while (c.moveToNext()) {
                user.setLevelName(c.getString(c.getColumnIndex("levelName")));
            }
        } else {
            user.setParamedicId("");
        }
        return user;
    }

    /**
     * Rows are matched by the id argument, not by u's own paramedicId, and only realName, age and
     * sex are written.
     */
    public boolean updaterz(UserClass u, String id) {
        boolean isFlag = false;
        SQLiteDatabase db = this.helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("realName", u.getRealName());
        cv.put("age", u.getAge());
        cv.put("sex", u.getSex());
        if (db.update("userclass", cv, "paramedicId= ?", new String[]{id}) > 0) {
            isFlag = true;
        }
        return isFlag;
    }

    /**
     * Writes grabsingleStatus alone, for rows whose paramedicId equals id.
     */
    public boolean updatestaus(UserClass u, String id) {
        boolean isFlag = false;
        SQLiteDatabase db = this.helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("grabsingleStatus", u.getGrabsingleStatus());
        if (db.update("userclass", cv, "paramedicId= ?", new String[]{id}) > 0) {
            isFlag = true;
        }
        return isFlag;
    }

    public void droptable() {
        SQLiteDatabase db = this.helper.getWritableDatabase();
        String sql = "DROP TABLE IF EXISTS userclass";
        try {
            // IF EXISTS keeps this from failing when the table is absent; any other SQLException
            // is printed and not passed to the caller.
            db.execSQL(sql);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void creattable() {
        SQLiteDatabase db = this.helper.getWritableDatabase();
        String sql1 = "create table userclass(_id integer primary key autoincrement,userId text,userAccount text,nickName text,realName text,headImage text,age int,sex int,bindingAccount string,workYear text,levelName text,paramedicId text,idcard text,totalIntegral text,accountName text,maxWorth text,grabsingleStatus text,invitationCode text)";
        try {
            // A failure such as the table already existing is printed and swallowed, so callers
            // cannot tell whether the create succeeded.
            db.execSQL(sql1);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public boolean deleteall() {
        boolean flag = false;
        // Removes every row but keeps the table; it returns false when the table was already
        // empty.
        if (this.helper.getWritableDatabase().delete("userclass", null, null) > 0) {
            flag = true;
        }
        return flag;
    }

    public boolean tabbleIsExist() {
        boolean result = false;
        String tableName = "userclass";
        if (tableName == null) {
            return false;
        }
        try {
            SQLiteDatabase db = this.helper.getReadableDatabase();
            // counts matching table entries in sqlite_master
            Cursor cursor = db.rawQuery("select count(*) as c from Sqlite_master  where type ='table' and name ='" + tableName.trim() + "' ", null);
            if (cursor.moveToNext() && cursor.getInt(0) > 0) {
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }
}
