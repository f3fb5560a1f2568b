package factory;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database of the stored user; a new database gets the userclass table.
 */
public class ServeSqliteHelper extends SQLiteOpenHelper {

    public ServeSqliteHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The same schema as serveSqliteCRUD.creattable().
        db.execSQL("create table userclass(_id integer primary key autoincrement,userId text,userAccount text,nickName text,realName text,headImage text,age int,sex int,bindingAccount string,workYear text,levelName text,paramedicId text,idcard text,totalIntegral text,accountName text,maxWorth text,grabsingleStatus text,invitationCode text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
