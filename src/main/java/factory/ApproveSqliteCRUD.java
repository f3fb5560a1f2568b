package factory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the certification wizard's progress (Approveinfo) in the one row of the approve table of
 * "approve.db", version 1. The wizard pages write it when shown; the wizard hosts read the step.
 */
public class ApproveSqliteCRUD {
	SQLiteOpenHelper helper;

	public ApproveSqliteCRUD(Context context) {
		helper = new SQLiteOpenHelper(context, "approve.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table approve(_id integer primary key autoincrement,starts text,realName text,idCard text)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * The stored progress; with nothing stored every field is null (starts null counts as the
	 * first page).
	 */
	public Approveinfo query() {
		Approveinfo info = new Approveinfo();
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.query("approve", new String[]{"starts", "realName", "idCard"},
				null, null, null, null, "_id desc", "1");
		if (c.moveToFirst()) {
			info.setStarts(c.getString(0));
			info.setRealName(c.getString(1));
			info.setIdCard(c.getString(2));
		}
		c.close();
		db.close();
		return info;
	}

	/**
	 * Replaces the stored progress with this one.
	 */
	public void update(Approveinfo info) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("starts", info.getStarts());
		cv.put("realName", info.getRealName());
		cv.put("idCard", info.getIdCard());
		db.delete("approve", null, null);
		db.insert("approve", null, cv);
		db.close();
	}
}
