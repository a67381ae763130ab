/*
 * Stand-in for afinal's KeyValue (the afinal library is not served here): a column and its value.
 */
package net.tsz.afinal.db.table;

public class KeyValue {
	private final String key;
	private final Object value;

	public KeyValue(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}
}
