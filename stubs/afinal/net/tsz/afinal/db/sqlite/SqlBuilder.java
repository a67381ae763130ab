/*
 * Stand-in for afinal's SqlBuilder (the afinal library is not served here): the SQL of an entity
 * class's table. A table is named after the class ('.' made '_'); an int id (or _id) field is the
 * autoincrement key; the other String, number and boolean fields with a getter and a setter are columns.
 */
package net.tsz.afinal.db.sqlite;

import net.tsz.afinal.db.table.KeyValue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class SqlBuilder {

	public static String getTableName(Class<?> clazz) {
		return clazz.getName().replace('.', '_');
	}

	public static Field getIdField(Class<?> clazz) {
		for (Field f : fields(clazz)) {
			if (f.getName().equals("id") || f.getName().equals("_id")) {
				return f;
			}
		}
		return null;
	}

	/** The column fields, key first. */
	public static List<Field> getColumns(Class<?> clazz) {
		List<Field> columns = new ArrayList<Field>();
		Field id = getIdField(clazz);
		if (id != null) {
			columns.add(id);
		}
		for (Field f : fields(clazz)) {
			if ((id == null || !f.getName().equals(id.getName())) && isSimple(f.getType()) && hasAccessors(clazz, f)) {
				columns.add(f);
			}
		}
		return columns;
	}

	public static String getCreatTableSQL(Class<?> clazz) {
		StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(getTableName(clazz)).append(" (");
		Field id = getIdField(clazz);
		boolean first = true;
		for (Field f : getColumns(clazz)) {
			if (!first) {
				sb.append(", ");
			}
			first = false;
			sb.append('"').append(f.getName()).append('"');
			if (id != null && f.getName().equals(id.getName())) {
				sb.append(" INTEGER PRIMARY KEY AUTOINCREMENT");
			}
		}
		return sb.append(")").toString();
	}

	public static String buildDeleteSql(Class<?> clazz, String where) {
		String sql = "DELETE FROM " + getTableName(clazz);
		return where == null || where.trim().length() == 0 ? sql : sql + " WHERE " + where;
	}

	public static List<KeyValue> getSaveKeyValueListByEntity(Object entity) {
		List<KeyValue> list = new ArrayList<KeyValue>();
		Field id = getIdField(entity.getClass());
		for (Field f : getColumns(entity.getClass())) {
			Object value = get(entity, f);
			if (value == null || (id != null && f.getName().equals(id.getName()) && value instanceof Number)) {
				continue;
			}
			list.add(new KeyValue(f.getName(), value instanceof Boolean ? (((Boolean) value) ? 1 : 0) : value));
		}
		return list;
	}

	public static SqlInfo buildInsertSql(Object entity) {
		List<KeyValue> kvs = getSaveKeyValueListByEntity(entity);
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (KeyValue kv : kvs) {
			if (names.length() > 0) {
				names.append(',');
				marks.append(',');
			}
			names.append(kv.getKey());
			marks.append('?');
		}
		SqlInfo info = new SqlInfo("INSERT INTO " + getTableName(entity.getClass()) + " (" + names + ") VALUES (" + marks + ")");
		for (KeyValue kv : kvs) {
			info.getBindArgs().add(kv.getValue());
		}
		return info;
	}

	static Object get(Object entity, Field f) {
		try {
			f.setAccessible(true);
			return f.get(entity);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static List<Field> fields(Class<?> clazz) {
		List<Field> list = new ArrayList<Field>();
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
					list.add(f);
				}
			}
		}
		return list;
	}

	private static boolean isSimple(Class<?> t) {
		return t.isPrimitive() || t == String.class || Number.class.isAssignableFrom(t) || t == Boolean.class;
	}

	private static boolean hasAccessors(Class<?> clazz, Field f) {
		String cap = Character.toUpperCase(f.getName().charAt(0)) + f.getName().substring(1);
		boolean getter = false;
		boolean setter = false;
		for (java.lang.reflect.Method m : clazz.getMethods()) {
			String n = m.getName();
			if (n.equals("get" + cap) || n.equals("is" + cap) || (n.equals(f.getName()) && m.getParameterTypes().length == 0)) {
				getter = true;
			} else if (n.equals("set" + cap) && m.getParameterTypes().length == 1) {
				setter = true;
			}
		}
		return getter && setter;
	}
}
