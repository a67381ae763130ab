/*
 * Stand-in for afinal's SqlInfo (the afinal library is not served here): a statement and its bind values.
 */
package net.tsz.afinal.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class SqlInfo {
	private final String sql;
	private final List<Object> bindArgs = new ArrayList<Object>();

	public SqlInfo(String sql) {
		this.sql = sql;
	}

	public String getSql() {
		return sql;
	}

	public List<Object> getBindArgs() {
		return bindArgs;
	}
}
