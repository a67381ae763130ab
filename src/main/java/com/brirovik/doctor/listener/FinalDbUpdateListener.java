/*
 * Adds two columns to the local patient table when FinalDb reports a schema version change. It
 * checks first, so columns that already exist are skipped on later upgrades. The old and new
 * version numbers are ignored. Any SQLException is printed and swallowed, which can leave only the
 * first column added.
 */
package com.brirovik.doctor.listener;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import net.tsz.afinal.FinalDb;

public class FinalDbUpdateListener implements FinalDb.DbUpdateListener {

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		try {

			// LIMIT 0 returns no rows but still exposes the table's column list, which
			// getColumnIndex reads below.
			Cursor cursor = db .rawQuery("SELECT * FROM com_brirovik_model_Patient LIMIT 0", null);

			// pingyin
			if (cursor != null
					&& cursor.getColumnIndex("pingyin") == -1) {// 该值不存在
				String sql = "alter table com_brirovik_model_Patient add pingyin varchar(50)";
				db.execSQL(sql);
			}

			// pingyinOrderNo
			if (cursor != null
					&& cursor.getColumnIndex("pingyinOrderNo") == -1) {// 该值不存在
				String sql = "alter table com_brirovik_model_Patient add pingyinOrderNo integer";
				db.execSQL(sql);
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}

	}
}
