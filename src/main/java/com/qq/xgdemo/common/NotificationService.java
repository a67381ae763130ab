package com.qq.xgdemo.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The push notices received and not yet looked at, kept in the app's database.
 */
public class NotificationService extends SQLiteOpenHelper {
	private NotificationService(Context context) {
		super(context, "xg_notification.db", null, 1);
	}

	public static NotificationService getInstance(Context context) {
		return new NotificationService(context.getApplicationContext());
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE notification (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, content TEXT,"
				+ " customContent TEXT, updateTime INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void save(String title, String content, String customContent) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("content", content);
		values.put("customContent", customContent);
		values.put("updateTime", System.currentTimeMillis());
		getWritableDatabase().insert("notification", null, values);
		close();
	}

	public int getCount() {
		Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM notification", null);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
			close();
		}
	}

	public void deleteAll() {
		getWritableDatabase().delete("notification", null, null);
		close();
	}
}
