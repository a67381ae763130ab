/*
 * Stand-in for afinal's FinalDb (the afinal library is not served here): entities kept in an SQLite
 * database, one table per class, as SqlBuilder lays them out.
 */
package net.tsz.afinal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.tsz.afinal.db.sqlite.SqlBuilder;
import net.tsz.afinal.db.sqlite.SqlInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FinalDb {

	public interface DbUpdateListener {
		void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
	}

	/** One open database per file, shared by all who ask for it. */
	private static final Map<String, FinalDb> OPEN = new HashMap<String, FinalDb>();
	private final SQLiteDatabase db;
	private final Set<Class<?>> tables = new HashSet<Class<?>>();

	private FinalDb(SQLiteDatabase db) {
		this.db = db;
	}

	public static FinalDb create(Context context) {
		return create(context, "afinal.db", false, 1, null);
	}

	/**
	 * The debug flag is ignored in this stub, while afinal logs each SQL statement when it is
	 * true.
	 */
	public static synchronized FinalDb create(Context context, String dbName, boolean debug, int version,
			DbUpdateListener listener) {
		File file = context.getDatabasePath(dbName);
		FinalDb finalDb = OPEN.get(file.getPath());
		if (finalDb == null || !finalDb.db.isOpen() || !file.exists()) {
			file.getParentFile().mkdirs();
			finalDb = new FinalDb(SQLiteDatabase.openOrCreateDatabase(file.getPath(), null));
			OPEN.put(file.getPath(), finalDb);
		}
		SQLiteDatabase db = finalDb.db;
		int old = db.getVersion();
		if (old < version) {
			// With no listener an upgrade only stores the new version here, whereas afinal drops
			// all tables when no DbUpdateListener is given.
			if (old > 0 && listener != null) {
				listener.onUpgrade(db, old, version);
			}
			db.setVersion(version);
		}
		return finalDb;
	}

	public void save(Object entity) {
		insert(entity);
	}

	public boolean saveBindId(Object entity) {
		long id = insert(entity);
		Field idField = SqlBuilder.getIdField(entity.getClass());
		if (idField == null || id < 0) {
			return id >= 0;
		}
		try {
			idField.setAccessible(true);
			if (idField.getType() == long.class || idField.getType() == Long.class) {
				idField.set(entity, id);
			} else {
				idField.set(entity, (int) id);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return true;
	}

	private long insert(Object entity) {
		checkTable(entity.getClass());
		SqlInfo info = SqlBuilder.buildInsertSql(entity);
		db.execSQL(info.getSql(), info.getBindArgs().toArray());
		Cursor c = db.rawQuery("SELECT last_insert_rowid()", null);
		try {
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	public void deleteByWhere(Class<?> clazz, String where) {
		checkTable(clazz);
		db.execSQL(SqlBuilder.buildDeleteSql(clazz, where));
	}

	public <T> List<T> findAllByWhere(Class<T> clazz, String where) {
		checkTable(clazz);
		String sql = "SELECT * FROM " + SqlBuilder.getTableName(clazz);
		if (where != null && where.trim().length() > 0) {
			sql += " WHERE " + where;
		}
		List<T> list = new ArrayList<T>();
		Cursor c = db.rawQuery(sql, null);
		try {
			List<Field> columns = SqlBuilder.getColumns(clazz);
			while (c.moveToNext()) {
				T entity = clazz.newInstance();
				for (Field f : columns) {
					int i = c.getColumnIndex(f.getName());
					if (i >= 0 && !c.isNull(i)) {
						f.setAccessible(true);
						f.set(entity, read(c, i, f.getType()));
					}
				}
				list.add(entity);
			}
		} catch (InstantiationException e) {
			throw new IllegalStateException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} finally {
			c.close();
		}
		return list;
	}

	private static Object read(Cursor c, int i, Class<?> type) {
		if (type == int.class || type == Integer.class) {
			return c.getInt(i);
		} else if (type == long.class || type == Long.class) {
			return c.getLong(i);
		} else if (type == double.class || type == Double.class) {
			return c.getDouble(i);
		} else if (type == float.class || type == Float.class) {
			return c.getFloat(i);
		} else if (type == boolean.class || type == Boolean.class) {
			return c.getInt(i) != 0;
		} else if (type == short.class || type == Short.class) {
			return c.getShort(i);
		}
		return c.getString(i);
	}

	private synchronized void checkTable(Class<?> clazz) {
		if (tables.add(clazz)) {
			db.execSQL(SqlBuilder.getCreatTableSQL(clazz));
		}
	}
}
